/*
 * Activity base that passes its own start and stop on to every LifecycleWatcher view in its
 * window, found by walking the tree from the decor view.
 */
package com.evsafen.android;

import android.view.View;
import android.view.ViewGroup;

import com.evsafen.android.widgets.LifecycleWatcher;

public abstract class ActivityWithWatcher extends PermissionsHandleActivity {
    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, so the activity has already started before any watcher is
        // told.
        sendLifecycleEvents(getWindow().getDecorView(), LifecycleEvent.ON_START);
    }

    @Override
    public void onStop() {
        super.onStop();
        sendLifecycleEvents(getWindow().getDecorView(), LifecycleEvent.ON_STOP);
    }

    /**
     * Walks depth-first. A view that is both a watcher and a ViewGroup is notified before its
     * children, and children are visited in index order.
     */
    public final void sendLifecycleEvents(View v, LifecycleEvent event) {
        if(v instanceof LifecycleWatcher) {
            switch (event) {
                case ON_START:
                    ((LifecycleWatcher) v).onStart();
                    break;
                case ON_STOP:
                    ((LifecycleWatcher) v).onStop();
                    break;
            }
        }
        if(v instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sendLifecycleEvents(((ViewGroup)v).getChildAt(i), event);
            }
        }
    }

    public enum LifecycleEvent {
        ON_START, ON_STOP;
    }
}
