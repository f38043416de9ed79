package com.evsafen.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

public class TuskarrSwipeLayout extends SwipeLayout implements LifecycleWatcher {
    public TuskarrSwipeLayout(Context context) {
        super(context);
    }

    public TuskarrSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TuskarrSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onStart() {
        // On start, the layout is requested again, but only if the view is attached to a window.
        if (isAttachedToWindow()) {
            super.requestLayout();
        }
    }

    @Override
    public void onStop() {
    }


    /**
     * The listener added through setOnSwipeListener; only this one is removed when a new listener
     * is set.
     */
    public SwipeLayout.SwipeListener mListener;

    // Replaces the previously set listener instead of adding another one
    public void setOnSwipeListener(SwipeLayout.SwipeListener listener) {
        if (mListener != null) {
            super.removeSwipeListener(mListener);
        }
        mListener = listener;
        super.addSwipeListener(listener);
    }

    /**
     * Horizontal shift of the surface view in px, kept across layouts (which put the surface back
     * at its closed place).
     */
    private int mOffset;

    // Shifts the surface view horizontally by offset px from its closed place (positive: to the
    // right), so a subtask's row follows its swiped parent; no swipe event is sent.
    public void setOffset(int offset) {
        mOffset = offset;
        applyOffset();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyOffset();
    }

    private void applyOffset() {
        View surface = getSurfaceView();
        if (surface != null) {
            surface.offsetLeftAndRight(getPaddingLeft() + mOffset - surface.getLeft());
        }
    }



}
