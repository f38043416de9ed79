/*
 * Maps each Condition.Type to its localized title, resolved from a string resource through
 * getResString.
 */
package com.evsafen.android.models.logics

import com.evsafen.android.R
import com.evsafen.android.extensions.getResString

/**
 * Being a getter, the title is looked up again on every read; the when covers all five listed
 * types without an else branch.
 */
val Condition.Type.title: String
    get() = when (this) {
        Condition.Type.TIME_RANGE -> R.string.info_text_condition_time_range.getResString()
        Condition.Type.DAY_OF_THE_WEEK -> R.string.info_text_condition_day_of_the_week.getResString()
        Condition.Type.EVERY_N_SECONDS -> R.string.info_text_condition_every_n.getResString()
        Condition.Type.LOCATION -> R.string.info_text_condition_location.getResString()
        Condition.Type.COMPOUND -> R.string.info_text_condition_compound.getResString()
    }
