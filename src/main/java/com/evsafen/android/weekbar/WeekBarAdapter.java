/*
 * Backs a RecyclerView of week rows: each item is a WeekBarElement of seven dates, bound into a
 * WeekBarViewHolder whose WeekBarDay slots show the day number, weekday name, selection, day type
 * and task dots. The constructor seeds seven weeks around the state's scroll date, and a current
 * element is tracked that the move methods step through. A day click stores the selected date,
 * calls mOnDateSelect and rebinds everything. Dot counts are cached per date in mDotsCache, filled
 * from count callbacks and emptied by clearDotsCache. Weeks added later go through addItem, which
 * defers the insert to a Handler.
 */
package com.evsafen.android.weekbar;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsafen.android.R;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.tasks.DayTasksFragmentState;
import com.evsafen.android.utils.DateUtils;
import com.evsafen.android.utils.IMainSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

/**
 * Provides week views for the week bar
 */
public class WeekBarAdapter extends RecyclerView.Adapter<WeekBarViewHolder> {

    public LayoutInflater mInflater;
    public MlDate mStartDate;
    public MlDate mSelectedDate;
    public OnDateSelect mOnDateSelect;
    public OnElementInserted mOnElementInserted;
    /**
     * The constructor fills this oldest week first, and adapter positions are indexes into it.
     */
    public final List<WeekBarElement> mWeekBarElements;
    public int mWeekBarColor = ResourcesExtensionsKt.getResColor(R.color.weekBarBG);
    public ViewGroup mBackgroundLayout;
    /**
     * Mode 1 picks the later-today background here and makes setDotsMode emphasise the later dots
     * on today's slot.
     */
    public int mMode;
    public WeekBarElement mCurrentElement;
    /**
     * The week holding the scroll date; rangeFromStart measures the current element's distance
     * from it.
     */
    public WeekBarElement mFirstElement;
    public Lazy<IMainSettings> mSettings = KoinJavaComponent.inject(IMainSettings.class);
    /**
     * An entry lets a bind reuse the dots instead of starting a new count for that date.
     */
    public ConcurrentHashMap<MlDate, TaskDots> mDotsCache = new ConcurrentHashMap<MlDate, TaskDots>();
    public DayTasksFragmentState mState;

    public interface OnDateSelect {
        public void run(MlDate date);
    }

    public interface OnElementInserted {
        public void run();
    }

    public WeekBarAdapter(Context context, DayTasksFragmentState state) {
        mInflater = LayoutInflater.from(context);
        mWeekBarElements = new ArrayList<WeekBarElement>();
        // The weeks are built around the scroll date, so new edge weeks are counted from it too.
        mStartDate = state.getScrollOutOfDate();
        mState = state;
        mSelectedDate = state.getDate();
        // This runs before mFirstElement and mCurrentElement are set, so both indexOf calls give
        // -1 and rangeFromStart is 1. The loop therefore builds weeks at -1, -2 and -3 from the
        // scroll date, and prepending each one leaves them ordered -3, -2, -1.
        createPreviousElements();
        mMode = state.getMode();
        setBackgroundColor(
                ResourcesExtensionsKt.getResColor(
                        mMode == 1 ? R.color.weekBarBGLaterToday : R.color.weekBarBG
                )
        );
        mFirstElement = new WeekBarElement(state.getScrollOutOfDate());
        mCurrentElement = mFirstElement;
        mWeekBarElements.add(mWeekBarElements.size(), mFirstElement);
        // The first and current element are now both at index 3, so rangeFromStart is 1 again and
        // weeks +1, +2 and +3 are appended. That gives seven weeks, with the current one at
        // position 3.
        createNextElements();
    }

    /**
     * Prepares some previous elements
     */
    public final void createPreviousElements() {
        for(int i=0; i<3; i++) {
            // Step i lies (rangeFromStart + i) weeks before the scroll date; inserting at index 0
            // keeps the list oldest-first.
            long timeStamp =
                    mState.getScrollOutOfDate().getTimeStamp() -
                            (DateUtils.getWeekInMilliseconds() * (rangeFromStart() + i));
            WeekBarElement element = new WeekBarElement(new MlDateTime(timeStamp).getMlDate());
            mWeekBarElements.add(0, element);
        }
    }

    /**
     * Prepare some next elements
     */
    public final void createNextElements() {
        for(int i=0; i<3; i++) {
            // Step i lies (rangeFromStart + i) weeks after the scroll date, appended at the end.
            long timeStamp =
                    mState.getScrollOutOfDate().getTimeStamp() +
                            (DateUtils.getWeekInMilliseconds() * (rangeFromStart() + i));
            WeekBarElement element = new WeekBarElement(new MlDateTime(timeStamp).getMlDate());
            mWeekBarElements.add(mWeekBarElements.size(), element);
        }
    }

    /**
     * @return Current item position
     */
    public int getCurrentElementPosition() {
        // Linear search by equality; gives -1 while mCurrentElement is null or absent.
        return mWeekBarElements.indexOf(mCurrentElement);
    }

    /**
     * @return - first date at the current week element
     */
    public MlDate getCurrentElementDate() {
        // Index 0 is the week start chosen by the Sunday or Monday setting in WeekBarElement.
        return mCurrentElement.getWeek()[0];
    }

    /**
     * Moves the current element to the next week
     */
    public void moveToNextElement() {
        int posCurrent = getCurrentElementPosition();
        // At either end of the list the current element stays put; there is no wrap-around.
        if(posCurrent < mWeekBarElements.size() - 1) {
            mCurrentElement = mWeekBarElements.get(posCurrent + 1);
        }
    }

    /**
     * Moves the current element to the previous week
     */
    public void moveToPreviousElement() {
        int posCurrent = getCurrentElementPosition();
        if(posCurrent > 0) {
            mCurrentElement = mWeekBarElements.get(posCurrent - 1);
        }
    }

    public int rangeFromStart() {
        // Distance plus one; with the first element at 3 and the current at 5 this is |3 - 5| + 1
        // = 3.
        return Math.abs(mWeekBarElements.indexOf(mFirstElement) - getCurrentElementPosition()) + 1;
    }

    public void addLastElement(WeekBarElement element) {
        int size = mWeekBarElements.size();
        addItem(element, size);
    }

    /**
     * Adds week to the first place of our list
     */
    public void addFirstElement(WeekBarElement element) {
        addItem(element, 0);
    }

    /**
     * The list change, its insert notice and the callback are posted together to the Handler of
     * the calling thread, so no layout sees the list out of step with the RecyclerView;
     * mOnElementInserted must be set first or the posted run throws.
     */
    public final void addItem(WeekBarElement element, int pos) {
        new Handler().post(() -> {
            mWeekBarElements.add(pos, element);
            notifyItemInserted(pos);
            mOnElementInserted.run();
        });
    }

    /**
     * Returns the start date as a timestamp
     */
    public long getStartDate() {
        return mStartDate.getTimeStamp();
    }

    public void setSelectedDate(MlDate date) {
        // Only forwards to the callback; mSelectedDate and the bound views are left as they are,
        // and mOnDateSelect must already be set.
        mOnDateSelect.run(date);
    }

    /**
     * Inflate our view
     */
    @Override
    public WeekBarViewHolder onCreateViewHolder(ViewGroup root, int viewType) {
        return new WeekBarViewHolder(mInflater.inflate(R.layout.adapter_item_week_bar, root, false), mState);
    }

    /**
     * Binds a week element to the holder
     */
    @Override
    public void onBindViewHolder(WeekBarViewHolder viewHolder, int position) {
        WeekBarElement element = mWeekBarElements.get(position);
        if(element == null) {return;}
        ViewGroup.LayoutParams layoutParams = viewHolder.linearLayout.getLayoutParams();
        // Marking the element permanent makes isShowedBorder true, so the right border below
        // always gets the separator colour.
        element.setShowBorderPermanently(true);
        viewHolder.linearLayout.setLayoutParams(layoutParams);
        // Only the most recently bound row is kept here, so setBackgroundColor repaints that one
        // row at once; other rows take mWeekBarColor on their next bind.
        mBackgroundLayout = viewHolder.linearLayout;
        mBackgroundLayout.setBackgroundColor(mWeekBarColor);
        MlDate[] week = element.getWeek();
        String[] shortWeekdaysName = DateUtils.getShortWeekdaysName();
        for(int i = 0; i< viewHolder.daysOfTheWeek.length; i++) {
            WeekBarDay day = viewHolder.daysOfTheWeek[i];
            MlDate date = week[i];
            // Only today's slot gets its dot alphas from mMode.
            if (MlDate.Companion.today().equals(date)) {
                day.setDotsMode(mMode);
            }
            // The listener captures this slot's date; notifyDataSetChanged rebinds every row so
            // setSelected moves the highlight.
            day.setOnClickListener(v -> {
                mSelectedDate = date;
                mOnDateSelect.run(date);
                notifyDataSetChanged();
            });
            day.setDate(date);
            day.setWeekDay(shortWeekdaysName[i]);
            // A cached value is stored before setType runs, so setType's createDots draws it.
            // Otherwise a count starts, and its result is drawn and cached so later binds of this
            // date skip the count.
            if(mDotsCache.containsKey(date)) {
                day.setTaskDots(mDotsCache.get(date));
            } else {
                day.performCountDots(taskDots -> {
                    day.setTaskDots(taskDots);
                    day.drawDots(taskDots);
                    putDotsCache(date, taskDots);
                });
            }

            day.setSelected(mSelectedDate.equals(date));
            // Day types: 1/4 today, 2/5 past, 3/6 future (the latter of each pair for weekends)
            switch (MlDate.Companion.today().compareTo(week[i])) {
                case -1:
                    day.setType(isWeekend(i) ? 6 : 3);
                    break;
                case 0:
                    day.setType(isWeekend(i) ? 4 : 1);
                    break;
                case 1:
                    day.setType(isWeekend(i) ? 5 : 2);
                    break;
            }
        }
        viewHolder.rightBorder.setImageDrawable(
                element.isShowedBorder()? ResourcesExtensionsKt.getResColorDrawable(R.color.weekBarSeparator) :
                        ResourcesExtensionsKt.getResColorDrawable(R.color.commonDateColor)
        );
    }

    public void setDotsCache(ConcurrentHashMap<MlDate, TaskDots> cache) {
        mDotsCache = cache;
    }

    public ConcurrentHashMap<MlDate, TaskDots> getDotsCache() {
        return mDotsCache;
    }

    /**
     * A null date clears every entry and rebinds all rows; otherwise only the row holding that
     * date is rebound so its dots are recounted.
     */
    public void clearDotsCache(MlDate date) {
        if (date == null) {
            mDotsCache.clear();
            notifyDataSetChanged();
            return;
        }
        mDotsCache.remove(date);
        notifyItemChanged(getPositionByDay(date));
    }

    public final void putDotsCache(MlDate date, TaskDots dots) {
        mDotsCache.put(date, dots);
    }

    public final boolean isWeekend(int i) {
        // The index is the slot within the week. With a Sunday start, Sunday is 0 and Saturday 6;
        // with a Monday start, Saturday is 5 and Sunday 6. For example, a Monday start with
        // weekend SUNDAY marks only i == 6, and any other weekend setting marks no day.
        boolean weekStartsOnSunday = mSettings.getValue().isStartDayOfTheWeekSunday();
        switch (mSettings.getValue().getWeekend()) {
            case SATURDAY_AND_SUNDAY:
                return weekStartsOnSunday ? (i == 0 || i == 6) : (i == 5 || i == 6);
            case SUNDAY:
                return weekStartsOnSunday ? (i == 0) : (i == 6);
            default:
                return false;
        }
    }

    @Override
    public int getItemCount() {
        return mWeekBarElements.size();
    }

    public void setOnDateSelect(OnDateSelect onDateSelect) {
        this.mOnDateSelect = onDateSelect;
    }

    public void setOnElementInserted(OnElementInserted onElementInserted) {
        this.mOnElementInserted = onElementInserted;
    }

    /**
     * Sets a background color for our week bar
     */
    public void setBackgroundColor(int color) {
        mWeekBarColor = color;
        if(mBackgroundLayout != null) { mBackgroundLayout.setBackgroundColor(color);}
    }

    /**
     * @return - a position of the adapter item containing the given date
     */
    public int getPositionByDay(MlDate date) {
        // pos counts the weeks visited, so the first week whose seven dates contain the date gives
        // its index.
        int pos = -1;
        for(WeekBarElement element : mWeekBarElements) {
            pos++;
            MlDate[] week = element.getWeek();
            for(MlDate day : week) {
                if(day.equals(date)) {return pos;}
            }
        }
        return pos;
    }
}
