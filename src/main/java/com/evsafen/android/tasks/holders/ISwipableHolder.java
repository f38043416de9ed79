package com.evsafen.android.tasks.holders;

import com.evsafen.android.widgets.TuskarrSwipeLayout;

/**
 * Holder with a swipe layout that is told the layout's left and top offsets as it is swiped, and
 * (0, 0) when it closes.
 */
public interface ISwipableHolder
{
   void onUpdate(int leftOffset, int topOffset);

   TuskarrSwipeLayout getSwipeLayout();
}
