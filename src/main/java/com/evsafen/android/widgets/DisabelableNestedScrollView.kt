/*
 * A NestedScrollView whose scrolling can be switched off. When it is switched off, it neither
 * intercepts nor handles touch events, so it stays still and gestures go on to its children.
 */
package com.evsafen.android.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

class DisabelableNestedScrollView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : NestedScrollView(context, attrs, defStyle) {

    /**
     * When false, both touch overrides return false and skip the superclass.
     */
    var isScrollingEnabled: Boolean = true

    // The setter's form as callers write it; its JVM name differs from the property setter's.
    @JvmName("switchScrolling")
    fun setScrollingEnabled(enabled: Boolean) {
        isScrollingEnabled = enabled
    }

    /**
     * Returning false here leaves the child views to receive the gestures.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean =
            when (isScrollingEnabled) {
                true -> super.onInterceptTouchEvent(ev)
                false -> false
            }

    override fun onTouchEvent(ev: MotionEvent?): Boolean =
            when (isScrollingEnabled) {
                true -> super.onTouchEvent(ev)
                false -> false
            }
}
