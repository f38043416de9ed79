/*
 * Counts task dots for one day on a background thread and hands a TaskDots to the result listener
 * on the main thread. onPreExecute registers a close-all listener with RealmManager that cancels
 * the task. doInBackground opens its own Realm under a key unique to the task instance, and
 * onPostExecute unregisters the listener before delivering the result. A past date gives an empty
 * TaskDots; today fills the now and later counts; a future day fills only the now fields.
 */
package com.evsafen.android.weekbar;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.evsafen.android.date.DateTimeConvertersKt;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.db.RealmManager;
import com.evsafen.android.sections.StructuralTasksSection;
import com.evsafen.android.sections.TasksSection;

import io.realm.Realm;

import timber.log.Timber;

public class DotsLoaderTask extends AsyncTask<MlDate, Void, TaskDots> {

    public static final String TAG = DotsLoaderTask.class.getSimpleName();

    /**
     * Cancels without interrupting the thread, so counting stops only at the isCancelled checks.
     */
    public RealmManager.OnCloseAllListener mOnCloseAllListener = () -> {
        Timber.i("DotsLoaderTask - OnCloseAllListener. Thread: %d", Thread.currentThread().getId());
        this.cancel(false);
    };

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before doInBackground, so a close-all from this point on cancels
        // the task.
        RealmManager.addOnCloseAllListener(mOnCloseAllListener);
    }

    @Override
    public TaskDots
    doInBackground(MlDate... mlDates) {
        // Only the first date is used, so execute must be given at least one.
        return countDots(mlDates[0]);
    }

    @Override
    public void onPostExecute(TaskDots result) {
        super.onPostExecute(result);

        // Removed before the listener runs. For a cancelled task onPostExecute is not called, and
        // onCancelled runs instead.
        RealmManager.removeOnCloseAllListener(mOnCloseAllListener);

        if (mResultListener != null)
            mResultListener.run(result);
    }

    @Override
    public void onCancelled() {
        Timber.i("onCancelled - try to close realms. Thread: %d", Thread.currentThread().getId());
        super.onCancelled();
    }

    public final TaskDots countDots(MlDate date) {

        // Today is tested before past, so today never gets the empty past result.
        if (date.isToday()) {
            return countToday();
        }

        if (date.isPast())
            return new TaskDots();

        return countFutureDay(date);
    }

    @NonNull
    public final TaskDots countFutureDay(MlDate date) {
        // ---------------------------------------- future -----------------------------------------

        TaskDots dotsResult = new TaskDots();

        StructuralTasksSection section =
                StructuralTasksSection.Factory.createFutureDay(
                        TasksSection.Path.Factory.all(), date,
                        false,
                        true,
                        false);

        // hashCode makes the key differ per task instance, so two tasks counting the same date
        // each close only their own Realm.
        String key = TAG + ": " + DateTimeConvertersKt.formatString(date) + " [" + String.valueOf(hashCode()) + "]";
        Realm realm = RealmManager.getInstance(key);
        try {
            section.setRealm(realm, false);

            final long normalDotsCount = section.getNormalItemsCount();
            // Counts are added to dotsResult only at the end, so a task cancelled here returns all
            // zeros rather than partial counts.
            if (isCancelled()) return dotsResult;

            final int dueDotsCount = section.getDueItemsCount();

            dotsResult.normalDotsNow += normalDotsCount;
            dotsResult.dueDotsNow += dueDotsCount;
        } finally {
            // Closed in finally, so the Realm is released even when a count throws.
            RealmManager.close(key);
        }

        // clear runs after the Realm is closed; the counts were already copied into dotsResult.
        section.clear();

        return dotsResult;
    }

    @NonNull
    public final TaskDots countToday() {

        TaskDots dotsResult = new TaskDots();

        StructuralTasksSection sectionNow =
                StructuralTasksSection.Factory.createTodayNow(
                        TasksSection.Path.Factory.all(),
                        false,
                        true,
                        false);

        StructuralTasksSection sectionLater =
                StructuralTasksSection.Factory.createTodayLater(
                        TasksSection.Path.Factory.all(),
                        false,
                        true,
                        false);

        // Both sections share the one Realm opened under this key.
        String key = TAG + ": Today [" + String.valueOf(hashCode()) + "]";
        Realm realm = RealmManager.getInstance(key);
        try
        {
            sectionNow.setRealm(realm, false);
            sectionLater.setRealm(realm, false);

            final long normalDotsNowCount = sectionNow.getNormalItemsCount();
            if (isCancelled()) return dotsResult;

            final long dueDotsNowCount = sectionNow.getDueItemsCount();
            if (isCancelled()) return dotsResult;

            final long normalDotsLaterCount = sectionLater.getNormalItemsCount();
            if (isCancelled()) return dotsResult;

            final int dueDotsLaterCount = sectionLater.getDueItemsCount();

            dotsResult.normalDotsNow += normalDotsNowCount;
            dotsResult.dueDotsNow += dueDotsNowCount;
            dotsResult.normalDotsLater += normalDotsLaterCount;
            dotsResult.dueDotsLater += dueDotsLaterCount;

        } finally {
            RealmManager.close(key);
        }

        sectionNow.clear();
        sectionLater.clear();

        return dotsResult;
    }

    public OnResult mResultListener;
    /**
     * Returns this so it can be chained before execute.
     */
    public DotsLoaderTask setOnResultListener(OnResult listener) {
        mResultListener = listener;
        return this;
    }

    public interface OnResult {
        void run(TaskDots result);
    }
}
