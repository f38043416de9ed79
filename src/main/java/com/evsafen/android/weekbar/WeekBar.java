/*
 * A horizontal RecyclerView showing a strip of week elements from WeekBarAdapter, swiped one
 * element at a time. A gesture longer than 80 pixels moves the adapter's current element, stores
 * its date in the shared DayTasksFragmentState and smooth-scrolls there; when that scroll stops at
 * either end of the strip, a new week element is added on that side. initialize creates the
 * adapter, so it must run before touches, events or setBackgroundColor; it keeps the dots cache
 * across re-creation. EventBus events rebuild the strip or drop cached dots for one date or for
 * all dates.
 */
package com.evsafen.android.weekbar;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.evsafen.android.R;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.tasks.DayTasksFragmentState;
import com.evsafen.android.utils.DateUtils;
import com.evsafen.android.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class WeekBar extends RecyclerView {

    /**
     * When set, initialize uses it once in place of the passed state and then clears it.
     */
    public DayTasksFragmentState mRestoredState;
	public WeekBarAdapter.OnDateSelect mOnDateSelect;
    public boolean mTouchPressed;
    public float    mLastXPosition;
	public WeekBarAdapter mWeekBarAdapter;
	public DayTasksFragmentState mState;

    /**
     * True from a swipe or smooth scroll until the scroller stops; while it is set, initialize
     * skips its jump to the stored date.
     */
    public boolean isScrolledNow;

	// kept across adapter re-creation in initialize()
    public ConcurrentHashMap<MlDate, TaskDots> mDotsCache = new ConcurrentHashMap<>();



    /*          constructors & gui             */

	public WeekBar(Context context) {
		super(context);
	}

	public WeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered on attach and unregistered on detach, so events reach only an attached bar.
		Utils.registerEventBus(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			setElevation(ResourcesExtensionsKt.getResDimen(R.dimen.appbar_elevation));
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Utils.unregisterEventBus(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		final int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN: {

				// A pointer down also resets the baseline, so a second finger restarts the swipe
				// measurement. Returning true keeps later events of the gesture coming here.
				mLastXPosition = ev.getX();
				mTouchPressed = true;
				return true;
			}

			case MotionEvent.ACTION_MOVE: {

				// A move with no recorded down takes its own x as the baseline.
				if (!mTouchPressed) {
					mLastXPosition = ev.getX();
					mTouchPressed = true;
				}

				return super.onTouchEvent(ev);
			}

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {

				// Positive when the finger moved left. Example: down at x=300 and up at x=200
				// gives 100, which is over 80, so the bar moves to the next element; up at x=250
				// gives 50, and the bar snaps back to the current element.
				float deltaX = mLastXPosition - ev.getX();
				mTouchPressed = false;

                if (deltaX > 80) {
                   mWeekBarAdapter.moveToNextElement();
                   isScrolledNow = true;
                }
				if (deltaX < -80) {
                    mWeekBarAdapter.moveToPreviousElement();
                    isScrolledNow = true;
                }

                // The date is stored even when no element changed, so the state always holds the
                // element scrolled to.
                MlDate scrollOutOfDate = mWeekBarAdapter.getCurrentElementDate();
				mState.setScrollOutOfDate(scrollOutOfDate);

                Timber.d("Length of swipe = %s", deltaX);
				smoothScrollToPosition(mWeekBarAdapter.getCurrentElementPosition());
				break;
			}

			default:
				return super.onTouchEvent(ev);
		}

		// Only the up/cancel branch reaches here, after the snap scroll has started.
		return false;
	}

    /**
     * Smooth-scrolls only horizontally with the target aligned to the start edge, and adds edge
     * elements when the scroll stops.
     */
    public class WeekBarLayoutManager extends LinearLayoutManager {

        public WeekBarLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                           final int position) {

            isScrolledNow = true;
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    PointF vector = WeekBarLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    // horizontal scrolling only
                    return new PointF(vector.x, (0.0f));
                }

                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {

                // SNAP_TO_ANY aligns the start edge just as SNAP_TO_START does. Example: viewStart
                // 120 and boxStart 0 give -120, moving the item to the left edge.
                switch (snapPreference) {
                    case SNAP_TO_START:
                        return boxStart - viewStart;
                    case SNAP_TO_END:
                        return boxEnd - viewEnd;
                    case SNAP_TO_ANY:
                        return boxStart - viewStart;
                    default:
                        throw new IllegalArgumentException("snap preference should be one of the"
                                + " constants defined in SmoothScroller, starting"
                                + " with SNAP_");
                }
                }

                @Override
                public void onStop() {

                    // Runs once the target is reached, so new weeks are added only after the
                    // scroll settles at an end.
                    createNewItems();

                    isScrolledNow = false;
                    super.onStop();
                }

                @Override
                public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Milliseconds per pixel, fixed whatever the display density.
                    return 0.2f;
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }


    /*              logic                  */


    public void initialize(WeekBarAdapter.OnDateSelect onDateSelect, DayTasksFragmentState state)
	{
        mState = state;

		mOnDateSelect = onDateSelect;

        if (mRestoredState != null) {
            mState = mRestoredState;
            mRestoredState = null;
        }

        // The old adapter's cache is taken over before the adapter is replaced, so dots already
        // computed survive.
        if (mWeekBarAdapter != null)
            mDotsCache = mWeekBarAdapter.getDotsCache();

		mWeekBarAdapter = new WeekBarAdapter(getContext(), mState);
		// Inserting at either end shifts positions, so the bar re-scrolls to the stored date.
		mWeekBarAdapter.setOnElementInserted(() -> scrollToDate(mState.getScrollOutOfDate()));
        mWeekBarAdapter.setDotsCache(mDotsCache);

		setAdapter(mWeekBarAdapter);

		LinearLayoutManager lm = new WeekBarLayoutManager(getContext());
		setLayoutManager(lm);

		mWeekBarAdapter.setOnDateSelect(onDateSelect);

		if (!isScrolledNow)
		    scrollToDate(mState.getScrollOutOfDate());
	}

	public final void scrollToDate(MlDate date) {

		int pos = mWeekBarAdapter.getPositionByDay(date);
		// Jumps only when idle, so an ongoing swipe or fling is not interrupted; otherwise the
		// call does nothing.
		if (getScrollState() == SCROLL_STATE_IDLE)
			scrollToPosition(pos);
	}

	public void selectDate(WeekBarAdapter.OnDateSelect onDateSelect, DayTasksFragmentState state) {

		initialize(onDateSelect, state);
		// The selection is set after initialize, on the newly created adapter.
		mWeekBarAdapter.setSelectedDate(state.getDate());
	}

	@Override
	public void setBackgroundColor(int color) {
		// Forwards to the adapter instead of painting the view; initialize must have run first.
		mWeekBarAdapter.setBackgroundColor(color);
	}

	/**
	 * Grows the strip when the current element is at either end. The new date is getStartDate plus
	 * or minus one week in milliseconds times rangeFromStart. With a single element both tests
	 * hold, so one element is added on each side.
	 */
	public final void createNewItems() {

		int selected = mWeekBarAdapter.getCurrentElementPosition();

		if (selected == mWeekBarAdapter.getItemCount() - 1) {
			MlDate mlDate = new MlDateTime(mWeekBarAdapter.getStartDate() +
                    DateUtils.getWeekInMilliseconds() * mWeekBarAdapter.rangeFromStart()).getMlDate();
			mWeekBarAdapter.addLastElement(new WeekBarElement(mlDate));
		}

		if (selected == 0) {
			MlDate mlDate = new MlDateTime(mWeekBarAdapter.getStartDate() -
                    DateUtils.getWeekInMilliseconds() * mWeekBarAdapter.rangeFromStart()).getMlDate();
			mWeekBarAdapter.addFirstElement(new WeekBarElement(mlDate));
		}
	}

	public void setStarred(boolean starred) {
		mState.setStarred(starred);
	}

	public void update() {

	    // Rebuilds the adapter with the current callbacks and state, keeping the dots cache.
	    initialize(mOnDateSelect, mState);

        mWeekBarAdapter.notifyDataSetChanged();
    }

	public MlDate getScrollOutOfDate() {
		return mState.getScrollOutOfDate();
	}


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateTask(Update event) {
	    update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateTask(ClearDots event) {

	    // A null date means every date, so both the adapter cache and this map are emptied;
	    // otherwise only that date's entry is dropped.
	    mWeekBarAdapter.clearDotsCache(event.date);

        if (event.date == null) {
            mDotsCache.clear();
            return;
        }
        mDotsCache.remove(event.date);
    }


    public static class Update {}


    public static class ClearDots {
	    public MlDate date;

	    public ClearDots(MlDate date) {
	       this.date = date;
        }
    }
}
