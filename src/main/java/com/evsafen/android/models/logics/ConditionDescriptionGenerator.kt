package com.evsafen.android.models.logics

import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine

/**
 * Builds the text shown for a condition: a leaf reads as itself, a compound as its nested
 * conditions joined by "and" or "or".
 */
object ConditionDescriptionGenerator {

    suspend fun generateDescription(condition: Condition): String = describe(condition)

    /**
     * Hands the description to [onReady]: at once when [immediately], otherwise from a coroutine
     * on the main thread.
     */
    fun doWithGeneratedDescription(condition: Condition, immediately: Boolean, onReady: (String) -> Unit) {
        if (immediately) onReady(describe(condition))
        else uiCoroutine { onReady(generateDescription(condition)) }
    }

    private fun describe(condition: Condition): String = when (condition) {
        is Condition.Compound -> {
            val separator = if (condition.operation == Condition.Compound.Operation.OR)
                R.string.info_text_or.getResString() else R.string.info_text_and.getResString()
            condition.nestedConditions.joinToString(" $separator ") { describe(it) }
        }
        else -> condition.toString()
    }
}
