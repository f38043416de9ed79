package com.evsafen.android.models;

import io.realm.RealmObject;

/**
 * Number of tasks completed in one month (month 1-12) of one year; the monthly completion quota
 * is checked against it.
 */
public class CompletedTasksCounter extends RealmObject {

    /**
     * month runs 1-12, matching MlDate's getIndex1; a row is found by month and year together.
     */
    private int month;
    private int year;
    private long count;

    public CompletedTasksCounter() {
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int value) {
        month = value;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int value) {
        year = value;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long value) {
        count = value;
    }
}
