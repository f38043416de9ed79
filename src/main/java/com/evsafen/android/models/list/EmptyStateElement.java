/*
 * Defines a visible-by-default message element of type 15 whose id is its text. Any two empty
 * states match as items, and their content differs when the text or the visibility flag differs.
 */
package com.evsafen.android.models.list;

public class EmptyStateElement extends AbstractListElement {

    public String mText;
    public String mId;
    public boolean mVisible;

    public EmptyStateElement(String text) {
        // Using the text as id means two empty states with the same text share an id.
        mId = text;
        mText = text;
        mVisible = true;
    }

    @Override
    public int getType() {
        return 15;
    }

    @Override
    public String id() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    @Override
    public boolean areItemsTheSame(AbstractListElement item) {
        return item instanceof EmptyStateElement;
    }

    @Override
    public boolean areContentsTheSame(AbstractListElement item) {
        // Calls equals on this element's text, so mText must be non-null here.
        return item instanceof EmptyStateElement && mText.equals(((EmptyStateElement) item).mText)
                && mVisible == ((EmptyStateElement) item).mVisible;
    }

    @Override
    public AbstractListElement copy() {
        // The constructor sets id and visibility from the text, so both are then overwritten to
        // mirror this element.
        EmptyStateElement emptyState = new EmptyStateElement(this.mText);
        emptyState.mId = mId;
        emptyState.mVisible = mVisible;
        return emptyState;
    }
}
