/*
 * Defines a fixed trailing spacer element of type 12 with a constant id. Every instance matches
 * every other and never reports changed content.
 */
package com.evsafen.android.models.list;

public class BottomPaddingElement extends AbstractListElement {

    @Override
    public String id() {
        return "BOTTOM_PADDING_ID";
    }

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public boolean areItemsTheSame(AbstractListElement item) {
        return item instanceof BottomPaddingElement;
    }

    @Override
    public boolean areContentsTheSame(AbstractListElement item) {
        return true;
    }

    @Override
    public AbstractListElement copy() {
        return new BottomPaddingElement();
    }
}
