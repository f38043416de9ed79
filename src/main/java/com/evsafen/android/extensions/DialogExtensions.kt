/*
 * Sets an EditText as an AlertDialog's view by placing it in an inner FrameLayout inside an outer
 * FrameLayout, with equal left and right pixel margins, and returns the builder from setView so
 * calls can be chained.
 */
package com.evsafen.android.extensions

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout

import androidx.annotation.Px
import androidx.appcompat.app.AlertDialog

fun AlertDialog.Builder.setEditText(
    editText: EditText,
    @Px leftMargin: Int
) = context.let {
    setView(
        FrameLayout(it).apply {
            addView(
                FrameLayout(it).apply {
                    addView(editText)
                    // These params belong to the inner frame, so the margins apply to it inside
                    // the outer frame.
                    layoutParams = FrameLayout.LayoutParams(
                        MATCH_PARENT, WRAP_CONTENT
                    ).apply {
                        this.leftMargin = leftMargin
                        // Using the same value on both sides keeps the field centred horizontally.
                        this.rightMargin = leftMargin
                    }
                }
            )
        }
    )
}
