/*
 * Extends the block element with a close callback and reports type 11. onClose hands out a click
 * listener that runs the callback when one was given, and copy keeps the same callback.
 */
package com.evsafen.android.models.list;

import android.view.View;

public class ClosableBlockElement extends BlockElement {

    public final OnClose mOnClose;

    public ClosableBlockElement(OnClose onClose) {
        mOnClose = onClose;
    }

    public View.OnClickListener onClose() {
        // A new listener object is built on each call; a null callback makes the click do nothing.
        return view -> {
            if (mOnClose != null) {
                mOnClose.run();
            }
        };
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public AbstractListElement copy() {
        // Building a ClosableBlockElement here keeps type 11 and the shared callback on the copy,
        // which BlockElement.copy would lose.
        BlockElement block = new ClosableBlockElement(mOnClose);
        block.mId = mId;
        block.mName = mName;
        return block;
    }

    public interface OnClose {
        void run();
    }
}
