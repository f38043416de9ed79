/*
 * Defines a paging control element of type 9 holding the total item count, a hidden-buttons flag
 * and two click listeners for loading more or all. copy keeps the id and shares the same
 * listeners, so a copy matches the original both as item and as content.
 */
package com.evsafen.android.models.list;

import android.view.View;

import com.evsafen.android.utils.Utils;

public class LoadMoreElement extends AbstractListElement {

    public String mId;
    public long mAllItemsCount;
    public View.OnClickListener mOnLoadMore;
    public View.OnClickListener mOnLoadAll;
    public boolean mButtonsHidden;

    public LoadMoreElement() {
        // A fresh id per element, so two separately built instances never match in areItemsTheSame
        // unless one was copied from the other.
        mId = Utils.nextId();
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public String id() {
        return mId;
    }

    public boolean isButtonsHidden() {
        return mButtonsHidden;
    }

    public void setAllItemsCount(long count) {
        mAllItemsCount = count;
    }

    /**
     * Hands back the stored listener, which is null until setOnLoadMore is called.
     */
    public View.OnClickListener onLoadMoreClick() {
        return mOnLoadMore;
    }

    public void setOnLoadMore(View.OnClickListener onLoadMore) {
        mOnLoadMore = onLoadMore;
    }

    public void setOnLoadAll(View.OnClickListener onLoadAll) {
        mOnLoadAll = onLoadAll;
    }

    @Override
    public boolean areItemsTheSame(AbstractListElement item) {
        return item instanceof LoadMoreElement
                && id().equals(item.id());
    }

    @Override
    public boolean areContentsTheSame(AbstractListElement item) {
        // equals is called on both of this element's listeners, so both must be set first; lambdas
        // do not override equals, so listeners compare by identity.
        return item instanceof LoadMoreElement
                && mButtonsHidden == ((LoadMoreElement) item).mButtonsHidden
                && mAllItemsCount == ((LoadMoreElement) item).mAllItemsCount
                && mOnLoadMore.equals(((LoadMoreElement) item).mOnLoadMore)
                && mOnLoadAll.equals(((LoadMoreElement) item).mOnLoadAll);
    }

    @Override
    public AbstractListElement copy() {
        LoadMoreElement element = new LoadMoreElement();
        element.mId = mId;
        element.mAllItemsCount = mAllItemsCount;
        element.mButtonsHidden = mButtonsHidden;
        element.mOnLoadAll = mOnLoadAll;
        element.mOnLoadMore = mOnLoadMore;
        return element;
    }
}
