/*
 * Small View helpers: a visible/gone toggle, partial margin updates and click listeners that run
 * suspend blocks.
 */
package com.evsafen.android.extensions

import android.view.View
import android.view.ViewGroup

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Each omitted argument defaults to the current margin, so updateMargins(top = 8) changes only the
 * top margin.
 */
fun ViewGroup.MarginLayoutParams.updateMargins(
    left:   Int = leftMargin,
    top:    Int = topMargin,
    right:  Int = rightMargin,
    bottom: Int = bottomMargin) {
    this.setMargins(left, top, right, bottom)
}

fun View.setOnClickCoroutine(block: suspend (View) -> Unit) {
    // Each click starts a fresh uiCoroutine run.
    this.setOnClickListener { uiCoroutine { block(this@setOnClickCoroutine) } }
}
