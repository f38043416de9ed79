/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics SDK, not
 * served here). Only the members the app calls. It keeps what it is given in memory (the collection
 * flag, the last log lines and recorded exceptions) and mirrors it to android.util.Log; nothing is
 * sent anywhere.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    /** Like the SDK's bounded log buffer: older entries are dropped first. */
    private static final int MAX_KEPT = 256;

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled = true;
    private final ArrayDeque<String> logs = new ArrayDeque<>();
    private final ArrayDeque<Throwable> exceptions = new ArrayDeque<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "enabled" : "disabled") + " (nothing is sent)");
    }

    public synchronized void log(String message) {
        keep(logs, message);
        Log.d(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        keep(exceptions, throwable);
        Log.w(TAG, "non-fatal exception recorded", throwable);
    }

    private static <T> void keep(ArrayDeque<T> kept, T item) {
        if (kept.size() == MAX_KEPT) {
            kept.removeFirst();
        }
        kept.addLast(item);
    }
}
