/*
 * Inflates layouts into a ViewGroup, reads styled attributes through a TypedArray that is recycled
 * after the block runs, and sizes a dialog window from the activity's width in dp.
 */
package com.evsafen.android.extensions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.LayoutRes
import kotlin.math.max

fun ViewGroup.inflateLayout(@LayoutRes layoutId: Int, attachToRoot: Boolean = true): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)!!

@SuppressLint("Recycle")
fun ViewGroup.withTypedArray(
    attrs: AttributeSet?,
    styleable: IntArray,
    block: TypedArray.() -> Unit
) {
    val typedArray = context.obtainStyledAttributes(
        attrs,
        styleable
    )
    block(typedArray)
    // Recycling runs only if block returns normally, so an exception thrown inside block skips it.
    typedArray.recycle()
}

fun View.withTypedArray(
    attrs: AttributeSet?,
    styleable: IntArray,
    block: TypedArray.() -> Unit
) {
    val typedArray = context.obtainStyledAttributes(
        attrs,
        styleable
    )
    block(typedArray)
    typedArray.recycle()
}

// Screen width minus 32dp of margin, but never narrower than 296dp.
fun Window.fixDialogWidth(activity: Activity) =
    attributes.apply {
        // Example: a 400dp-wide activity gives 368dp, while a 300dp-wide one gives max(268, 296) =
        // 296dp, before dp2px is applied.
        width = max(
            activity.dpWidth - 32,
            296f
        ).dp2px
    }.let {
        // Assigning the attributes back makes the window apply the changed width.
        attributes = it
    }
