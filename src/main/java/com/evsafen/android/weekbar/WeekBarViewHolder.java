/*
 * Finds the row's background layout, its right border image and seven day layouts in an inflated
 * week item. Each day layout is wrapped in a WeekBarDay, which the adapter fills during binding.
 */
package com.evsafen.android.weekbar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsafen.android.R;
import com.evsafen.android.tasks.DayTasksFragmentState;

public class WeekBarViewHolder extends RecyclerView.ViewHolder {

    public ViewGroup linearLayout;
    /**
     * Slot i is bound to the element's week[i], so this order has to match the order of the dates
     * WeekBarElement builds.
     */
    public WeekBarDay[] daysOfTheWeek;
    public ImageView rightBorder;

    public WeekBarViewHolder(View itemView, DayTasksFragmentState state) {
        super(itemView);
        linearLayout = itemView.findViewById(R.id.week_upper_bar_bg);
        daysOfTheWeek = new WeekBarDay[7];
        // The ids are assigned to slots 0 through 6 in the order shown, and isWeekend relies on
        // these slot indexes.
        daysOfTheWeek[0] = new WeekBarDay(itemView.findViewById(R.id.after_tomorrow_day));
        daysOfTheWeek[1] = new WeekBarDay(itemView.findViewById(R.id.monday_day));
        daysOfTheWeek[2] = new WeekBarDay(itemView.findViewById(R.id.tuesday_day));
        daysOfTheWeek[3] = new WeekBarDay(itemView.findViewById(R.id.wednesday_day));
        daysOfTheWeek[4] = new WeekBarDay(itemView.findViewById(R.id.thursday_day));
        daysOfTheWeek[5] = new WeekBarDay(itemView.findViewById(R.id.friday_day));
        daysOfTheWeek[6] = new WeekBarDay(itemView.findViewById(R.id.sunday_day));
        rightBorder = itemView.findViewById(R.id.border_right_second);
    }
}
