/*
 * Defines a visible-by-default "no tasks" message element of type 13 whose text comes from a
 * string resource. Identity is a generated id used by equals and hashCode. Any two instances match
 * as items, and content differs when the text or visibility differs.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.R;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.utils.HashCodeBuilder;
import com.evsafen.android.utils.Utils;

public class NoTasksElement extends AbstractListElement {

    public String mText;
    public String mId;
    public boolean mVisible;

    public NoTasksElement() {
        // Read from resources on every construction, including in copy.
        mText = ResourcesExtensionsKt.getResString(R.string.info_text_no_tasks);
        mId = Utils.nextId();
        mVisible = true;
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    public String id() {
        return mId;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares ids only; the matching hashCode below also hashes only the id.
        return obj instanceof NoTasksElement && mId.equals(((NoTasksElement) obj).id());
    }

    @Override
    public boolean areItemsTheSame(AbstractListElement item) {
        // Ignores ids, so diffing pairs any two instances and then compares text and visibility.
        return item instanceof NoTasksElement;
    }

    @Override
    public boolean areContentsTheSame(AbstractListElement item) {
        return item instanceof NoTasksElement && mText.equals(((NoTasksElement) item).mText)
                && mVisible == ((NoTasksElement) item).mVisible;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(mId);
        return builder.getHashCode();
    }

    @Override
    public AbstractListElement copy() {
        // The constructor generates a new id and reloads the text, then the id and visibility are
        // overwritten with this element's values.
        NoTasksElement emptyState = new NoTasksElement();
        emptyState.mId = mId;
        emptyState.mVisible = mVisible;
        return emptyState;
    }
}
