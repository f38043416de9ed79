/*
 * Stand-in for com.makedonsky.widget.SwipeLayout (the SwipeToClose library, not served here),
 * written from the app's calls only: the layout SwipeToClose.bind() wraps the content in, and its
 * OnCloseListener.
 */
package com.makedonsky.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Follows a horizontal drag of its content (either direction). Released past a third of its width,
 * it asks {@link OnCloseListener#onCloseStart()}: true calls onClose(), false calls onCancel() and
 * slides the content back. A shorter drag only slides back. Mostly vertical moves and taps are left
 * to the children.
 */
public class SwipeLayout extends FrameLayout {

    public interface OnCloseListener {
        /** Asked when a swipe passes the threshold; false refuses the close. */
        boolean onCloseStart();

        void onClose();

        /** Called when onCloseStart() refused the close. */
        void onCancel();
    }

    private static final long SETTLE_MS = 150;

    private final int touchSlop;
    private OnCloseListener listener;
    private float downX;
    private float downY;
    private boolean dragging;

    public SwipeLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setOnCloseListener(OnCloseListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                if (dragging) {
                    setTranslationX(ev.getRawX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    release(ev.getRawX() - downX);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settleBack();
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void start(MotionEvent ev) {
        // Raw coordinates: the layout itself moves with the drag.
        downX = ev.getRawX();
        downY = ev.getRawY();
        dragging = false;
    }

    private void checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getRawX() - downX);
        float dy = Math.abs(ev.getRawY() - downY);
        if (!dragging && dx > touchSlop && dx > dy) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void release(float dx) {
        if (Math.abs(dx) < getWidth() / 3f) {
            settleBack();
        } else if (listener.onCloseStart()) {
            listener.onClose();
        } else {
            listener.onCancel();
            settleBack();
        }
    }

    private void settleBack() {
        animate().translationX(0).setDuration(SETTLE_MS);
    }
}
