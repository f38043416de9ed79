package com.evsafen.android.models.logics

import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.date.formatString
import com.evsafen.android.date.getFullWeekdaysNames
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.utils.IMainSettings
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Builds the text shown for a condition: a leaf reads as itself, a compound as its nested
 * conditions joined by "and" or "or".
 */
object ConditionDescriptionGenerator : KoinComponent {

    private val settings: IMainSettings by inject()

    suspend fun generateDescription(condition: Condition): String = describe(condition)

    /**
     * Hands the description to [onReady]: at once when [immediately], otherwise from a coroutine
     * on the main thread.
     */
    fun doWithGeneratedDescription(condition: Condition, immediately: Boolean, onReady: (String) -> Unit) {
        // When immediately is set, the text is built on the caller's thread before this returns.
        if (immediately) onReady(describe(condition))
        else uiCoroutine { onReady(generateDescription(condition)) }
    }

    private fun describe(condition: Condition): String = when (condition) {
        is Condition.Compound -> {
            val separator = if (condition.operation == Condition.Compound.Operation.OR)
                R.string.info_text_or.getResString() else R.string.info_text_and.getResString()
            // Each nested condition is described recursively. A compound with no nested conditions
            // gives an empty string.
            condition.nestedConditions.joinToString(" $separator ") { describe(it) }
        }
        // the days and times as their fields show them, not the debug form of toString
        is Condition.DayOfTheWeek -> getFullWeekdaysNames().zip(condition.toBooleanList()).filter { it.second }
                .joinToString(" ${R.string.info_text_or.getResString()} ") { it.first } + inverted(condition)
        is Condition.TimeRange -> "${condition.from.formatString(settings.isTimeFormat24)} – " +
                condition.to.formatString(settings.isTimeFormat24) + inverted(condition)
        else -> condition.toString()
    }

    /**
     * The suffix carries its own leading space and is empty when the condition is not inverted.
     */
    private fun inverted(condition: Condition) =
            if (condition.inverted) " ${R.string.info_text_condition_inverted.getResString()}" else ""
}
