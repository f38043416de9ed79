package com.evsafen.android.models;

import com.evsafen.android.date.MlTime;

import java.util.Locale;

/**
 * A time of day counted in minutes from midnight.
 */
public class TuskarrTime {

    private static final int MINUTES_IN_DAY = 24 * 60;

    private int minutes;

    /**
     * The value is stored as given; only setOffset wraps it into one day.
     */
    public TuskarrTime(int minutes) {
        this.minutes = minutes;
    }

    public static TuskarrTime now() {
        return new TuskarrTime(MlTime.Companion.now().getMinutesFromDayStart());
    }

    /**
     * Moves the time forward by the given hours and minutes, wrapping past midnight.
     */
    public void setOffset(int hours, int minutes) {
        // Adding MINUTES_IN_DAY before the second modulo keeps negative offsets in range: 30
        // minutes with -1 hour gives -30, then 1410 (23:30).
        this.minutes = ((this.minutes + hours * 60 + minutes) % MINUTES_IN_DAY + MINUTES_IN_DAY) % MINUTES_IN_DAY;
    }

    public int getMinutesCount() {
        return minutes;
    }

    /**
     * "H:MM", e.g. 570 minutes gives "9:30".
     */
    @Override
    public String toString() {
        // Hours are unpadded and minutes padded to two digits; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }
}
