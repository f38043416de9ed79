package com.evsafen.android.tasks.holders;

import com.evsafen.android.widgets.TuskarrSwipeLayout;

/**
 * Holder with a swipe layout that can be told how many items remain and where its top is.
 */
public interface ISwipableHolder
{
   void onUpdate(int itemsLeft, int itemTop);

   TuskarrSwipeLayout getSwipeLayout();
}
