/*
 * Binds one schedule row of the list. It sets a priority colour and a title, then adds up to three
 * info rows to subTextLayout. These are a red due row, a blue hide-until or recurrence row, and a
 * contexts row. The text is built step by step in mFirstInfoText and mSecondInfoText, which are
 * reset for each element because holders are reused. Tapping the panel reports the schedule id,
 * and tapping the icon area only shows a warning.
 */
package com.evsafen.android.schedules;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evsafen.android.R;
import com.evsafen.android.date.DateTimeConvertersKt;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.date.MlTime;
import com.evsafen.android.dnd.DraggableViewHolder;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.models.TuskarrTime;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.TaskEntity;
import com.evsafen.android.models.list.ScheduleElement;
import com.evsafen.android.tasks.holders.ISwipableHolder;
import com.evsafen.android.utils.ScheduleUtils;
import com.evsafen.android.utils.TaskUtils;
import com.evsafen.android.utils.Utils;
import com.evsafen.android.widgets.TuskarrSwipeLayout;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class ScheduleViewHolder extends DraggableViewHolder implements ISwipableHolder {
    /**
     * Working buffers for the red and blue rows. They are rebuilt by generateRepeatLogicText and
     * generateHideUntilText.
     */
    public String mFirstInfoText = "";
    public String mSecondInfoText = "";

    @BindView(R.id.indicator) public ImageView indicator;
    @BindView(R.id.title) public TextView title;
    @BindView(R.id.subText) public TextView subText;
    @BindView(R.id.subTextLayout) public FlowLayout subTextLayout;

    @BindView(R.id.iconLayout) public LinearLayout iconLayout;

    @BindView(R.id.panel) public LinearLayout panel;
    @BindView(R.id.swipe) public TuskarrSwipeLayout swipe;

    public ScheduleViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(final ScheduleElement element, final SchedulesAdapter.OnScheduleClick itemClick){
        // The rows are appended with addView, so a reused holder must first drop the previous
        // element's rows.
        subTextLayout.removeAllViews();

        setIndicator(element.getPriority());

        setTitle(element);

        // Order matters: the due row is added before the hide-until or recurrence row, and the
        // contexts row comes last.
        setDDText(element);
        setHUText(element);

        setContexts(element);

        // A null listener makes the tap do nothing.
        this.panel.setOnClickListener(
                view -> { if (itemClick != null) itemClick.run(element.id()); });

        this.iconLayout.setOnClickListener(
                view -> Utils.alert(itemView.getContext(), R.string.warning_message_schedule_cannot_complete) );

    }

    @Override
    public void onUpdate(int leftOffset, int topOffset){

    }

    public void setIndicator(int priority){
        // Only priorities PRIORITY_NOT_SET to PRIORITY_HIGH (1 to 4) are handled; any other value
        // keeps the image and alpha left from the last bound element.
        switch (priority){
            case TaskEntity.PRIORITY_NOT_SET:
                indicator.setImageResource(R.color.priorityNone);
                indicator.setAlpha(0.38f);
                break;
            case TaskEntity.PRIORITY_LOW:
                indicator.setImageResource(R.color.priorityLow);
                indicator.setAlpha(1f);
                break;
            case TaskEntity.PRIORITY_NORMAL:
                indicator.setImageResource(R.color.priorityMedium);
                indicator.setAlpha(1f);
                break;
            case TaskEntity.PRIORITY_HIGH:
                indicator.setImageResource(R.color.priorityHigh);
                indicator.setAlpha(1f);
                break;
        }
    }

    public final void setTitle(final ScheduleElement schedule) {
        SpannableString spannableString = TaskUtils.getTitleSpannable(schedule);
        title.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Only schedules with a due date get a red row. The starting date is combined with the current
     * time of day, and the "starting" fragment appears only when that moment is still in the
     * future.
     */
    public final void setDDText(final ScheduleElement element) {
        if(element.isDueDatePresent()) {
            MlDateTime startingDateTime = new MlDateTime(element.getStarting(), MlTime.Companion.now());
            if (startingDateTime.isFuture()) {
                generateRepeatLogicText(element,true, true);
            } else {
                generateRepeatLogicText(element,true, false);
            }
        }
    }

    /**
     * With a due date, the blue row describes when the task is hidden. Without one, the blue row
     * carries the recurrence text instead.
     */
    public final void setHUText(final ScheduleElement element) {
        if (element.isDueDatePresent()) {
            generateHideUntilText(element);
        } else {
            MlDateTime startingDateTime = new MlDateTime(element.getStarting(), MlTime.Companion.now());
            if (startingDateTime.isFuture()) {
                generateRepeatLogicText(element,false, true);
            } else {
                generateRepeatLogicText(element,false, false);
            }
        }
    }

    public final void generateHideUntilText(ScheduleElement element) {
        // Holders are recycled, so drop the text of the previous element
        mSecondInfoText = "";
        // Four cases. With no offset and no recurring time there is no row. With no offset, the
        // row shows just the time plus a period. With an offset and no time, it reads "<offset>
        // before.", and with both, "<offset> before, at <time>.".
        if(element.getDueDateOffset() == null) {
            if(!"".equals(element.getRecurringTime())) {
                mSecondInfoText = element.getRecurringTime()+".";
            }
        } else {
            if ("".equals(element.getRecurringTime())) {
                mSecondInfoText = ScheduleUtils.formatOffset("%s %s", element.getDueDateOffset(), "before.");
            } else {
                mSecondInfoText = ScheduleUtils.formatOffset("%s %s %s%s", element.getDueDateOffset(), "before, at",element.getRecurringTime() , ".");
            }
        }
        if(!mSecondInfoText.equals(""))
            setBlueColor(mSecondInfoText);
    }

    public final void generateRepeatLogicText(final ScheduleElement element, final boolean isDueDate, final boolean startsInFuture){
        // Resetting from the template is required, because the fragment methods append with += and
        // would otherwise stack text from earlier binds.
        mFirstInfoText = element.getDefaultTemplate();

        setUpRecurrenceTimeFragment(element, isDueDate);
        setUpStartingDateFragment(element, startsInFuture);


        // The red row is added even when the text is empty, while the blue row is skipped when
        // empty.
        if(isDueDate) {
            setDuePrefix();
            setRedColor(mFirstInfoText);
        } else {
            if(!mFirstInfoText.equals(""))
                setBlueColor(mFirstInfoText);
        }
    }

    public final void setUpRecurrenceTimeFragment(final ScheduleElement element, final boolean isDueDate){
        if (isDueDate) {
            if (element.isDueDatePresent() && element.dueTimeIsPresent()) {
                // The due time's minutes from midnight are formatted through TuskarrTime; a null
                // time counts as 0 minutes.
                int mins =
                        element.getDueTime() == null ? 0 : element.getDueTime().getMinutesFromDayStart();
                String time = new TuskarrTime(mins).toString();
                mFirstInfoText += String.format("%s %s", ", At", time);
            }
        } else if(!"".equals(element.getRecurringTime())) {
            mFirstInfoText += String.format("%s %s", ", At", element.getRecurringTime());
        }
    }

    public final void setUpStartingDateFragment(final ScheduleElement element, final boolean showStartingDate){
        if(showStartingDate) {
            String startingDate = String.format(
                    " %s %s.",
                    ResourcesExtensionsKt.getResString(R.string.info_text_repeat_starting),
                    DateTimeConvertersKt.formatFullString(element.getStarting()));

            // The date text comes after a comma and is wrapped by Utils.getUnderline before being
            // joined into the string.
            mFirstInfoText += "," + Utils.getUnderline(startingDate);
        }
    }

    public final void setDuePrefix(){
        // Template "Every week" with a time becomes "Due Every week, At <time> ", including the
        // trailing space.
        mFirstInfoText = String.format("%s %s ", "Due", mFirstInfoText);
    }



    public final void setBlueColor(String original){
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ResourcesExtensionsKt.getResColor(R.color.infoTextBase));
        // The colour span covers the whole padded string, and the inclusive flags extend it to
        // text inserted at either end.
        SpannableString spannableString = new SpannableString(original+"                                                     ");
        spannableString.setSpan(foregroundColorSpan, 0,spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        LinearLayout fullLayout = TaskUtils.getSubLayout(itemView.getContext(), R.drawable.ic_hide_until, spannableString, false);
        subTextLayout.addView(fullLayout);
    }

    public final void setRedColor(String original){
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ResourcesExtensionsKt.getResColor(R.color.infoTextDueTo));
        SpannableString spannableString = new SpannableString(original+"                                                     ");
        spannableString.setSpan(foregroundColorSpan, 0,spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        LinearLayout fullLayout = TaskUtils.getSubLayout(itemView.getContext(), R.drawable.ic_due_to, spannableString, false);
        subTextLayout.addView(fullLayout);
    }

    public final void setContexts(ScheduleElement schedule) {
        List<ContextEntity> contexts = schedule.getContexts();
        // An empty context list adds no row.
        if (contexts.isEmpty()) {
            return;
        }

        SpannableString spannableString = TaskUtils.getContextsSpannable(contexts);
        LinearLayout fullLayout = TaskUtils.getSubLayout(itemView.getContext(), R.drawable.ic_context, spannableString, false);
        subTextLayout.addView(fullLayout);
    }

    @Override
    public TuskarrSwipeLayout getSwipeLayout() {
        return swipe;
    }
}
