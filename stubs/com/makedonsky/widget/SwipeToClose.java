/*
 * Stand-in for com.makedonsky.widget.SwipeToClose (the SwipeToClose library, not served here),
 * written from the app's calls only: with(activity), withListener(listener), bind().
 */
package com.makedonsky.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * Lets the user close an activity by swiping its content sideways. bind() wraps the activity's
 * content in a {@link SwipeLayout}; a swipe past the threshold asks the listener's onCloseStart(),
 * then calls onClose() (without a listener: finishes the activity) or onCancel().
 */
public class SwipeToClose {
    private final Activity activity;
    @Nullable
    private SwipeLayout.OnCloseListener listener;

    private SwipeToClose(Activity activity) {
        this.activity = activity;
    }

    public static SwipeToClose with(Activity activity) {
        return new SwipeToClose(activity);
    }

    /** A null listener keeps the default: every swipe past the threshold finishes the activity. */
    public SwipeToClose withListener(@Nullable SwipeLayout.OnCloseListener listener) {
        this.listener = listener;
        return this;
    }

    /** Moves the views of android.R.id.content into a SwipeLayout filling it. Call after setContentView. */
    public void bind() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        SwipeLayout layout = new SwipeLayout(activity);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            layout.addView(child);
        }
        content.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOnCloseListener(listener != null ? listener : new SwipeLayout.OnCloseListener() {
            @Override
            public boolean onCloseStart() {
                return true;
            }

            @Override
            public void onClose() {
                activity.finish();
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
