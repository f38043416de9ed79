/*
 * Adds a date to a block element while keeping type 3 and BlockElement's name-only content
 * comparison, so a changed date alone does not count as changed content.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.date.MlDate;

public class DateBlockElement extends BlockElement {

    public MlDate mDate;

    public MlDate getDate() {
        return mDate;
    }

    public void setDate(MlDate date) {
        mDate = date;
    }

    @Override
    public AbstractListElement copy() {
        DateBlockElement block = new DateBlockElement();
        block.mId = mId;
        block.mName = mName;
        // The same MlDate reference is shared with the copy.
        block.mDate = mDate;
        return block;
    }
}
