/*
 * Holds a recurring schedule's due rule as a day offset plus an optional time of day, and turns it
 * into dates and a display string. A null offset means no due rule: dueInfo then gives an empty
 * string, and the date methods treat it as zero days. getHideUntil and getDueDate shift a given
 * date by the same offset in opposite directions. The settings are resolved lazily through Koin
 * and are read only when a time has to be formatted.
 */
package com.evsafen.android.models.logics;

import com.evsafen.android.R;
import com.evsafen.android.date.DateTimeConvertersKt;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlTime;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.models.entities.ScheduleEntity;
import com.evsafen.android.utils.IMainSettings;
import com.evsafen.android.utils.Utils;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class DueTemplate {
    /**
     * Defaults to one day for the no-argument constructor. It is boxed so that clear() can set it
     * to null.
     */
    public Integer mDaysOffset = 1;
    public MlTime mTime = null;

    /**
     * Resolved on first getValue(), so building a template does not touch the Koin container.
     */
    public Lazy<IMainSettings> mSettings = KoinJavaComponent.inject(IMainSettings.class);

    public DueTemplate() { }

    public DueTemplate(ScheduleEntity recurring) {
        this.mDaysOffset = recurring.getDueDateOffset();
        this.mTime = recurring.getDueTime();
    }

    public DueTemplate(Integer dueDateOffset, MlTime dueTime) {
        this.mDaysOffset = dueDateOffset;
        this.mTime = dueTime;
    }

    /**
     * Builds "<offset text> <time text>" from string resources. With offset 2 and no time, it
     * looks up the string resource named "info.action.date.offset.2" and returns that text plus a
     * trailing space. A time is added only when mTime is set.
     */
    public String dueInfo() {
        if (mDaysOffset == null){
            return "";
        }
        StringBuilder part = new StringBuilder();
        part.append(ResourcesExtensionsKt.getResString(Utils.getResId("info.action.date.offset."+mDaysOffset, "string")));
        part.append(" ");
        if (this.mTime == null){
            return part.toString();
        }
        // The time is shown in 24-hour or 12-hour form, depending on the user's setting.
        String timeString = DateTimeConvertersKt.formatString(mTime, this.mSettings.getValue().isTimeFormat24());
        timeString = String.format(ResourcesExtensionsKt.getResString(R.string.info_text_due_time_at), timeString);
        part.append(timeString);
        return part.toString();
    }

    public Integer getOffset() {
        return mDaysOffset;
    }
    /**
     * The int is autoboxed, so this setter can never restore the null "no offset" state; only
     * clear() does that.
     */
    public void setOffset(int offset) {
        this.mDaysOffset = offset;
    }
    public MlTime getTime() {
        return mTime;
    }
    public void setTime(MlTime dueTime) {
        this.mTime = dueTime;
    }

    /**
     * With offset 3, this gives date minus 3 days; getDueDate gives date plus 3 days. A null
     * offset returns the same day in both.
     */
    public MlDate getHideUntil(MlDate date){
        return date.shiftDay(-(mDaysOffset == null ? 0 : mDaysOffset));
    }
    public MlDate getDueDate(MlDate date){
        return date.shiftDay((mDaysOffset == null ? 0 : mDaysOffset));
    }

    public void clearTime() { this.mTime = null; }

    public boolean timeIsEmpty() { return this.mTime == null; }

    public void clear(){ this.mDaysOffset = null; this.mTime= null; }

    /**
     * True only after both parts are null, as after clear(). The default constructor's offset of 1
     * keeps a new template non-empty.
     */
    public boolean isEmpty(){
        return (this.mDaysOffset == null && this.mTime == null);
    }

    @Override
    public String toString() {
        // A cleared template prints as "null null".
        return String.format("%s %s", mDaysOffset, mTime);
    }
}
