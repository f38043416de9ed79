/*
 * Maps each Condition.Type to localized text describing which devices support that condition,
 * resolved from string resources.
 */
package com.evsafen.android.models.logics

import com.evsafen.android.R
import com.evsafen.android.extensions.getResString

/**
 * Recomputed on every access; any new Condition.Type needs its own branch here, since the when has
 * no else.
 */
val Condition.Type.supportedDeviceText: String
    get() = when (this) {
        Condition.Type.TIME_RANGE -> R.string.info_text_condition_supported_time_range.getResString()
        Condition.Type.DAY_OF_THE_WEEK -> R.string.info_text_condition_supported_day_of_the_week.getResString()
        Condition.Type.EVERY_N_SECONDS -> R.string.info_text_condition_supported_every_n_seconds.getResString()
        Condition.Type.LOCATION -> R.string.info_text_condition_supported_location.getResString()
        Condition.Type.COMPOUND -> R.string.info_text_condition_supported_compound.getResString()
    }
