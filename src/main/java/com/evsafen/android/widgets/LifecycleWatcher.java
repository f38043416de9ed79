/*
 * Start and stop callbacks for views that follow a lifecycle.
 */
package com.evsafen.android.widgets;

public interface LifecycleWatcher {
    void onStart();
    void onStop();
}
