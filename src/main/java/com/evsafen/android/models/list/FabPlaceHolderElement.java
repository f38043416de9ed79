/*
 * Defines a draggable placeholder of type 16 with a constant id and no backing entity. Its own
 * mParent field hides the base field, so getParent reads only this field and not what
 * setParentElement writes.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.dnd.DraggableListElement;

import io.realm.Realm;

public class FabPlaceHolderElement extends DraggableListElement {
    /**
     * Separate from AbstractListElement.mParent; setting one leaves the other untouched.
     */
    public AbstractListElement mParent;

    @Override
    public AbstractListElement getParent() {
        return mParent;
    }

    @Override
    public String id() {
        return "TEMPORARY_ID";
    }

    @Override
    public int getType() {
        return 16;
    }

    /**
     * No entity to refresh, so this does nothing.
     */
    @Override
    public void updateEntity(Realm realm) {

    }

    @Override
    public boolean areItemsTheSame(AbstractListElement item) {
        return item instanceof FabPlaceHolderElement && id().equals(item.id());
    }

    @Override
    public boolean areContentsTheSame(AbstractListElement item) {
        return true;
    }

    @Override
    public AbstractListElement copy() {
        return new FabPlaceHolderElement();
    }
}
