/*
 * Drives one day slot of a week row: its number and name text, selected background, past, today or
 * future styling, and at most one task dot. The adapter sets the date before the type, because
 * performCountDots counts for mDate and getDayDescription reads it. setType clears the dots and
 * restyles the slot, and only today and future types draw dots again through createDots.
 * createDots uses mTaskDots if present and otherwise counts through DotsLoaderTask. drawDots
 * reduces the counts to a single dot, and paintDots sizes and spaces dots from the screen width
 * and moves the later-dots frame with a ConstraintSet.
 */
package com.evsafen.android.weekbar;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.evsafen.android.R;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.extensions.ExtensionsKt;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.utils.FontsUtils;
import com.evsafen.android.utils.Utils;

/**
 * We represent each week day in this element
 */
public class WeekBarDay {

    /**
     * Starts as an empty TaskDots, so createDots draws from it until setTaskDots or a count result
     * replaces it.
     */
    public TaskDots mTaskDots;
    public MlDate mDate;
    /**
     * The last dot added; paintDots gives a left margin only to dots added after it, and
     * drawDotsGroup resets it first.
     */
    public ImageView mPreviousDot;

    public TextView mValue;
    public TextView mName;
    public LinearLayout mDueDots;
    public LinearLayout mLaterDots;
    /**
     * The parent of the day number; it takes clicks and the selection colour for the whole slot.
     */
    public LinearLayout mParentLinearLayout;

    public WeekBarDay(ViewGroup dayLayout) {
        mValue = dayLayout.findViewById(R.id.day_value);
        mParentLinearLayout = (LinearLayout) mValue.getParent();
        mName = dayLayout.findViewById(R.id.day_name);
        mDueDots = dayLayout.findViewById(R.id.due_dots);
        ((FrameLayout) mDueDots.getParent()).setVisibility(View.GONE);
        mLaterDots = dayLayout.findViewById(R.id.later_dots);
        ((FrameLayout) mLaterDots.getParent()).setVisibility(View.GONE);
        mTaskDots = new TaskDots();
    }

    public void setTaskDots(TaskDots taskDots) {
        mTaskDots = taskDots;
    }

    public void setDate(MlDate date) {
        mDate = date;
        mValue.setText(String.valueOf(date.getDay()));
    }

    /**
     * Dims the group not emphasised by the mode to 0.38 alpha: later dots when mode is not 1, due
     * dots when it is.
     */
    public void setDotsMode(int mode) {
        if(mode != 1) {
            mDueDots.setAlpha(1.0f);
            mLaterDots.setAlpha(0.38f);
        } else {
            mLaterDots.setAlpha(1.0f);
            mDueDots.setAlpha(0.38f);
        }
    }

    public void setWeekDay(String value) {
        mName.setText(value);
    }

    public void setType(int type) {
        mDueDots.removeAllViews();
        mLaterDots.removeAllViews();
        // Size, fonts and dot views are reset on every call, so a recycled slot carries no styling
        // over from its previous date before the type below applies.
        mValue.setTextSize(24);
        mName.setTextSize(12);
        mValue.setTypeface(Typeface.create(FontsUtils.LIGHT, Typeface.NORMAL));
        mName.setTypeface(Typeface.create(FontsUtils.REGULAR, Typeface.NORMAL));
        switch (type) {
            // Past types (2 and 5) dim the text and leave the dots cleared, because they never
            // call createDots.
            case 2: // past
                mValue.setTextColor(ContextCompat.getColor(mValue.getContext(), R.color.weekBarPast));
                mName.setTextColor(ContextCompat.getColor(mName.getContext(), R.color.weekBarPast));
                mValue.setAlpha(0.25f);
                mName.setAlpha(0.25f);
                break;

            case 3: // future
                mValue.setTextColor(ContextCompat.getColor(mValue.getContext(), R.color.weekBarFuture));
                mName.setTextColor(ContextCompat.getColor(mName.getContext(), R.color.weekBarFuture));
                mValue.setAlpha(1);
                mName.setAlpha(1);
                createDots();
                break;

            case 5: // weekend, past
                mValue.setTextColor(ContextCompat.getColor(mValue.getContext(), R.color.weekBarHolidays));
                mName.setTextColor(ContextCompat.getColor(mValue.getContext(), R.color.weekBarHolidays));
                mValue.setAlpha(0.38f);
                mName.setAlpha(0.38f);
                break;

            case 6: // weekend, future
                mValue.setTextColor(ContextCompat.getColor(mValue.getContext(), R.color.weekBarHolidays));
                mName.setTextColor(ContextCompat.getColor(mName.getContext(), R.color.weekBarHolidays));
                mValue.setAlpha(1);
                mName.setAlpha(1);
                createDots();
                break;

            case 1: // today
                mValue.setTextColor(ContextCompat.getColor(mValue.getContext(), R.color.weekBarToday));
                mName.setTextColor(ContextCompat.getColor(mName.getContext(), R.color.weekBarToday));
                mValue.setAlpha(0.87f);
                mName.setAlpha(0.87f);
                mValue.setTypeface(Typeface.create(FontsUtils.REGULAR, Typeface.NORMAL));
                mName.setTypeface(Typeface.create(FontsUtils.MEDIUM, Typeface.NORMAL));
                createDots();
                break;
            case 4: // weekend, today
                mValue.setTextColor(ContextCompat.getColor(mValue.getContext(), R.color.weekBarHolidays));
                mName.setTextColor(ContextCompat.getColor(mName.getContext(), R.color.weekBarHolidays));
                mValue.setAlpha(1);
                mName.setAlpha(1);
                mValue.setTypeface(Typeface.create(FontsUtils.REGULAR, Typeface.NORMAL));
                mName.setTypeface(Typeface.create(FontsUtils.MEDIUM, Typeface.NORMAL));
                createDots();
                break;
        }
    }

    /**
     * Subscribes for day click
     */
    public void setOnClickListener(View.OnClickListener l) {
        mParentLinearLayout.setOnClickListener(l);
    }

    /**
     * Starts counting the task dots of this day
     */
    public void performCountDots(DotsLoaderTask.OnResult result) {
        // The result arrives through the listener, so the caller decides whether to store and draw
        // the dots.
        DotsLoaderTask task = new DotsLoaderTask();
        task.setOnResultListener(result);
        task.execute(mDate);
    }

    /**
     * Change background color for this element
     */
    public void setSelected(boolean isSelected) {
        // Unselected slots get the transparent colour, so a recycled slot drops an earlier
        // highlight.
        int color = ContextCompat.getColor(
                mParentLinearLayout.getContext(),
                isSelected ? R.color.selectedDateColor : R.color.transparent
        );
        mParentLinearLayout.setBackgroundColor(color);
    }

    /**
     * Performs dot view creating
     */
    public final void createDots() {
        // If the field is null, the counted result is stored here as well as drawn, so later calls
        // skip the count.
        if(mTaskDots != null) {
            drawDots(mTaskDots);
        } else {
            performCountDots(taskDots -> {
                mTaskDots = taskDots;
                drawDots(taskDots);
            });
        }
    }

    /**
     * Draw our dots based on TaskDots input parameter
     */
    public void drawDots(TaskDots taskDots) {
        // Due tasks take precedence: any due count draws one big dot in the later colour,
        // otherwise any normal count draws one regular dot, and with neither the due group is
        // emptied. Only mDueDots is drawn into, and the description gets these 0 or 1 values
        // rather than the counts.
        int dueDotCount = taskDots.dueDotsNow + taskDots.dueDotsLater;
        int normalDotCount = taskDots.normalDotsNow + taskDots.normalDotsLater;
        if (dueDotCount > 0) {
            drawDotsGroup(mDueDots, 0, 1, 1);
        } else if (normalDotCount > 0) {
            drawDotsGroup(mDueDots, 1, 0, 1);
        } else {
            mDueDots.removeAllViewsInLayout();
        }
    }

    public final void drawDotsGroup(final LinearLayout layout, int DotsNow, int DotsLater, int Total) {
        // Resetting mPreviousDot keeps the first new dot free of a left margin.
        mPreviousDot = null;
        layout.removeAllViewsInLayout();
        // With nothing to draw, the group stays empty and its frame keeps its current visibility.
        if (DotsNow + DotsLater <= 0) {
            return;
        }
        FrameLayout frameLayout = (FrameLayout) layout.getParent();
        frameLayout.setVisibility(View.VISIBLE);
        paintDots(layout, DotsLater, Total, R.color.rightSwipeBackground);
        paintDots(layout, DotsNow, Total, R.color.infoTextBase);
        layout.setContentDescription(getDayDescription(layout, DotsNow, DotsLater));
    }

    public final void paintDots(LinearLayout layout, int DotsMax, int Total, int DotColor) {
        // The later colour is drawn with the big dot size and the now colour with the regular one.
        int dotSize = (int) ResourcesExtensionsKt.getResDimen(
                DotColor == R.color.rightSwipeBackground
                        ? R.dimen.dot_big
                        : R.dimen.dot
        );
        double margin = ExtensionsKt.getDp2px(1);
        double padding = ExtensionsKt.getDp2px(1);
        double rightBorder = ExtensionsKt.getDp2px(4);
        double leftBorder = ExtensionsKt.getDp2px(2);
        double screenWidth = Utils.getScreenWidth();
        // One seventh of the screen width, minus padding, minus borders and margins on both sides;
        // e.g. a 1080 px screen at 3 px per dp gives (1080 - 6) / 7 - 24 - 6 ≈ 123.4 px.
        double width = ((screenWidth - (2 * padding)) / 7 - (2 * rightBorder) - (2 * margin));
        // Total must be positive since it divides an int; with drawDots' Total of 1 and DotsMax of
        // 1 this gives maxDots 1 and dotCount 1, and a DotsMax of 0 draws nothing.
        int maxDots = Math.min(Total, 30);
        int dotCount = (maxDots * DotsMax / Total);
        if (dotCount == 0 && DotsMax > 0) {
            dotCount = 1;
        }
        boolean isLastDot = (DotsMax == Total);
        if (!isLastDot) {
            width = width - leftBorder; //! left margin
        }
        double innerWidth = (maxDots * dotSize);
        double realEmptyWidth = width - innerWidth;
        // Free width is shared among the gaps; with maxDots 1 on the last group the divisor is 0,
        // so a positive free width becomes infinite and the clamp below caps it at dotSize -
        // margin.
        double innerMargin = (realEmptyWidth / (maxDots - (isLastDot ? 1 : 2)));
        // The lower bound lets dots overlap but keeps at least margin of each visible; the upper
        // bound keeps gaps under one dot size.
        if (innerMargin < (-1 * dotSize + margin)) {
            innerMargin = (-1 * dotSize + margin);
        } else if (innerMargin > (dotSize - margin)) {
            innerMargin = (dotSize - margin);
        }
        int leftMargin = (int) Math.max(innerMargin, leftBorder);
        final FrameLayout laterDots = (FrameLayout) mLaterDots.getParent();
        final FrameLayout dueDots = (FrameLayout) mDueDots.getParent();
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout laterConstraintLayout = (ConstraintLayout) laterDots.getParent();
        constraintSet.clone(laterConstraintLayout);
        // Places the later-dots frame after the due-dots frame inside their shared
        // ConstraintLayout, separated by at least leftBorder.
        constraintSet.connect(laterDots.getId(), ConstraintSet.START, dueDots.getId(), ConstraintSet.END, leftMargin);
        constraintSet.applyTo(laterConstraintLayout);
        for (int i = 0; i < dotCount; i++) {
            ImageView imageView = new ImageView(ResourcesExtensionsKt.getAppContext());
            imageView.setId(View.generateViewId());
            imageView.setImageDrawable(ResourcesExtensionsKt.getResDrawable(R.drawable.weekbar_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            if (mPreviousDot != null) {
                params.setMargins((int) Math.floor(innerMargin), 0, 0, 0);
            }
            imageView.setLayoutParams(params);
            imageView.setColorFilter(ResourcesExtensionsKt.getResColor(DotColor));
            // Each dot is inserted at index 0, so the newest dot is first in the row.
            layout.addView(imageView, 0);
            mPreviousDot = imageView;
        }
    }

    public final String getDayDescription(LinearLayout layout, int DotsNow, int DotsLater) {
        String day;
        // Today distinguishes the due layout from the later one; other days use only future or
        // past, and the format receives the day label and both counts.
        if (mDate.isToday()) {
            day = ResourcesExtensionsKt.getResString(layout.equals(mDueDots) ? R.string.info_title_today : R.string.info_title_today_later);
        } else if (mDate.isFuture()) {
            day = ResourcesExtensionsKt.getResString(R.string.info_title_future_day);
        } else {
            day = ResourcesExtensionsKt.getResString(R.string.info_title_past_day);
        }
        return String.format(ResourcesExtensionsKt.getResString(R.string.info_text_weekbar_day_description), day, DotsNow, DotsLater);
    }
}
