package com.evsafen.android.extensions

import android.app.Activity
import android.util.DisplayMetrics

val Activity.dpWidth: Float
    get() {
        val displayMetrics = DisplayMetrics()
        // Width in pixels divided by density gives dp, e.g. 1080 px at density 3.0 is 360 dp.
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val dpWidth = displayMetrics.widthPixels.toFloat()
        return dpWidth / this.resources.displayMetrics.density
    }
