/*
 * Holds one week row as seven consecutive dates, starting on Sunday or Monday according to
 * IMainSettings, plus a border flag. The adapter reads both through getWeek and isShowedBorder.
 */
package com.evsafen.android.weekbar;

import com.evsafen.android.date.MlDate;
import com.evsafen.android.utils.IMainSettings;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class WeekBarElement {

    public boolean mShowedBorder;
    public boolean mShowBorderPermanently;
    public MlDate[] mDays = new MlDate[7];
    public Lazy<IMainSettings> mSettings = KoinJavaComponent.inject(IMainSettings.class);

    public WeekBarElement(MlDate startDate) {
        mDays = getDates(startDate);
    }

    /**
     * Returns list of weekdays based on first day to render start week sunday or monday
     */
    public final MlDate[] getDates(MlDate date) {
        // The week start comes from the setting; seven daily shifts then fill the array, e.g. a
        // Wednesday with a Monday start gives Monday through Sunday.
        MlDate currentDateMonday = date.getCurrentWeekStart(mSettings.getValue().isStartDayOfTheWeekSunday());
        MlDate[] week = new MlDate[7];
        for (int i = 1; i <= 7; i++) {
            week[i - 1] = currentDateMonday;
            currentDateMonday = currentDateMonday.shiftDay(1);
        }
        return week;
    }

    public MlDate[] getWeek(){
        return mDays;
    }

    public boolean isShowedBorder() {
        // True once either flag is set; the adapter sets the permanent flag on every bind.
        return mShowBorderPermanently || mShowedBorder;
    }

    public void setShowBorderPermanently(boolean showBorderPermanently) {
        mShowBorderPermanently = showBorderPermanently;
    }
}
