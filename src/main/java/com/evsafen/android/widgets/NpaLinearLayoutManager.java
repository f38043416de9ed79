/*
 * A linear layout manager with predictive item animations turned off, whose vertical scrolling
 * stops while DialogUtils reports scrolling blocked.
 */
package com.evsafen.android.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.evsafen.android.utils.DialogUtils;

public class NpaLinearLayoutManager extends LinearLayoutManager {
    public NpaLinearLayoutManager(Context context) {
        super(context);
    }

    public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        // The block is checked on every call, so scrolling resumes when the flag clears; otherwise
        // LinearLayoutManager decides, which is false in horizontal orientation.
        return !DialogUtils.isScrollBlocked() && super.canScrollVertically();
    }
}
