/*
 * An edit text whose input type follows a keyboard-shown flag: multi-line text while hidden, with
 * focus dropped, and sentence-capitalised text while shown, with the selection kept.
 */
package com.evsafen.android.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class AdvancedEditText extends AppCompatEditText {
    public AdvancedEditText(Context context) {
        super(context);
    }

    public AdvancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean mKeyboardShown;

    public void setKeyboardShown(boolean keyboardShown) {
        // Repeating the current value returns early, so update does not reset the input type or
        // drop focus again.
        if (mKeyboardShown == keyboardShown) {
            return;
        }

        mKeyboardShown = keyboardShown;
        update();
    }

    public final void update() {
        if (!mKeyboardShown) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            clearFocus();
        } else {
            // The selection is read before setInputType and set back afterwards, so the cursor or
            // highlighted range stays in place.
            int start = getSelectionStart();
            int end = getSelectionEnd();

            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            setSelection(start, end);
        }
    }


}
