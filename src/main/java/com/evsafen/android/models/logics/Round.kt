package com.evsafen.android.models.logics

import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Rounds to the given number of decimal places, e.g. 1.23456.round(2) gives 1.23.
 */
fun Double.round(decimals: Int): Double {
    val factor = 10.0.pow(decimals)
    // Ties go towards positive infinity: 0.5 gives 1 and -0.5 gives 0.
    return (this * factor).roundToLong() / factor
}
