/*
 * Shows and edits the top-level compound condition that allConditions holds. The view has a header
 * sentence with a tappable AND/OR operator and a list of underlined links, one for each nested
 * condition, with operator words between them. refresh rebuilds the header and then the container
 * from the compound each time. initClickListeners wires the operator popup and the add zone.
 * Adding or editing a condition opens ConditionAEActivity through ActivityNavigator with request
 * code 1, passing either a chosen type code or the condition as JSON.
 */
package com.evsafen.android.addedit.fields.optional.condition

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.evsafen.android.R
import com.evsafen.android.addedit.BaseAddEditActivity
import com.evsafen.android.addedit.ConditionAEActivity
import com.evsafen.android.addedit.fields.AllConditions
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.extensions.updateMargins
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.models.logics.ConditionDescriptionGenerator
import com.evsafen.android.models.logics.ConditionParser
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.Change
import com.evsafen.android.widgets.AdvancedTextView
import com.evsafen.android.widgets.ConditionChooseMenu
import com.evsafen.android.widgets.popups.AndOrPopup

/**
 * Nothing is cached here: every read of compound goes back to allConditions, so each redraw uses
 * whatever object it holds at that moment.
 */
class CompoundField(
        private val allConditions: AllConditions,
        private val publisher: Change.Publisher
) : ConditionSettingsField(R.layout.view_compound_field) {
    override val mainIcon: Int = R.drawable.ic_compound

    /**
     * Each view is looked up on first access and then cached by lazy, and every use below goes
     * through ?. so a null result is tolerated.
     */
    val conditionText: TextView? by lazy { bind<TextView>(R.id.conditionText) }
    val operatorText: TextView? by lazy { bind<TextView>(R.id.operatorText) }
    val addHitZone: View? by lazy { bind<View>(R.id.addHitZone) }
    val container: LinearLayout? by lazy { bind<LinearLayout>(R.id.compoundContainer) }

    override fun initClickListeners() {
        operatorText?.setOnClickCoroutine { view ->
            val context = this.context ?: return@setOnClickCoroutine
            val v = operatorText ?: return@setOnClickCoroutine
            // The operation is captured before the popup suspends, so picking the same operator
            // again causes no redraw and no change notification.
            val currentValue = compound.operation

            // Any result other than Success is ignored and leaves the compound unchanged.
            when (val result = AndOrPopup(context).pick(v)) {
                is AndOrPopup.Result.Success ->
                    if (result.operation != currentValue) {
                        // The compound is changed first and redrawn second, and only then is the
                        // publisher told, so listeners see the new operation already on screen.
                        compound.operation = result.operation
                        refresh()
                        publisher.changeHappened()
                    }
                else -> {}
            }
        }


        addHitZone?.setOnClickCoroutine { view -> onAddClick(view) }
    }

    override fun refresh() {
        // Returns early when there is no context, because the view builders below construct
        // widgets from it.
        if (context == null)
            return

        refreshHeader()
        refreshContainer()
    }


    val compound
        get() = allConditions.compound

    fun refreshHeader() {
        // With two or more nested conditions the operator is shown. With zero or one, the text is
        // still set but hidden, and a different header string is used.
        if (compound.nestedConditions.size > 1) {
            conditionText?.text = getResString(R.string.info_text_condition)
            operatorText?.text = operatorString
            operatorText?.visibility = View.VISIBLE
        } else {
            conditionText?.text = getResString(R.string.info_text_condition_with_semicolon)
            operatorText?.text = operatorString
            operatorText?.visibility = View.GONE
        }
    }

    val operatorString
        get() = when (compound.operation) {
            Condition.Compound.Operation.OR -> getResString(R.string.info_text_any_must_hold)
            Condition.Compound.Operation.AND -> getResString(R.string.info_text_all_must_hold)
        }


    fun refreshContainer() {
        // The empty case is built at once as an add link, since it needs no condition description.
        // The other cases run in uiCoroutine because createLinkView(Condition) suspends.
        when (compound.nestedConditions.size) {
            0 -> {
                val view = createLinkView(getResString(R.string.info_action_add_condition))
                view.setOnClickCoroutine { onAddClick(view) }
                container?.removeAllViews()
                container?.addView(view)
            }
            1 -> uiCoroutine {
                val condition = compound.nestedConditions.first()
                val view = createLinkView(condition)
                view.setOnClickCoroutine { onConditionClick(condition) }
                container?.removeAllViews()
                container?.addView(view)
            }
            else -> uiCoroutine {
                // The sort applies only to what is shown and does not reorder
                // compound.nestedConditions. For example, three conditions whose nestedOrder
                // values are 2, 0 and 1 are shown as 0, 1, 2, giving five views under OR: link,
                // or, link, or, link.
                val nestedConditions = compound.nestedConditions
                        .sortedBy { it.type.nestedOrder }
                val condition = nestedConditions.first()
                var view = createLinkView(condition)
                view.setOnClickCoroutine { onConditionClick(condition) }
                // Old content is cleared only after the first description has been produced, so it
                // stays visible while that call suspends.
                container?.removeAllViews()
                container?.addView(view)

                for (condition2 in nestedConditions.drop(1)) {
                    // The two branches differ only in the connecting word they insert before each
                    // further link.
                    when (compound.operation) {
                        Condition.Compound.Operation.OR -> {
                            val operationText = createOperatorView(getResString(R.string.info_text_or))
                            view = createLinkView(condition2)
                            view.setOnClickCoroutine { onConditionClick(condition2) }
                            container?.addView(operationText)
                            container?.addView(view)
                        }
                        Condition.Compound.Operation.AND -> {
                            val operationText = createOperatorView(getResString(R.string.info_text_and))
                            view = createLinkView(condition2)
                            view.setOnClickCoroutine { onConditionClick(condition2) }
                            container?.addView(operationText)
                            container?.addView(view)
                        }
                    }
                }
            }
        }
    }

    suspend fun createLinkView(condition: Condition): AdvancedTextView {
        // A non-blank stored description is used as it is. Otherwise a description is generated
        // from the condition.
        val description = if (condition.description.isNotBlank())
            condition.description
        else
            ConditionDescriptionGenerator.generateDescription(condition)

        return createLinkView(description)
    }

    fun createLinkView(text: String): AdvancedTextView {
        val textView = AdvancedTextView(context)
        textView.text = text
        textView.textSize = 16f
        textView.alpha = 0.87f
        textView.setUnderline(true)
        textView.setTextColor(getResColor(R.color.basicLink))
        val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        // The top margin comes from a dimension resource, and toInt drops any fractional pixel.
        lp.updateMargins(top = getResDimen(R.dimen.condition_compound_item_margin).toInt())
        textView.layoutParams = lp

        return textView
    }

    /**
     * Uses the same size and margin as a link but is dimmer, uses the primary colour, has no
     * underline and gets no click handler.
     */
    fun createOperatorView(text: String): AdvancedTextView {
        val textView = AdvancedTextView(context)
        textView.text = text
        textView.textSize = 16f
        textView.alpha = 0.54f
        textView.setTextColor(getResColor(R.color.basicPrimary))
        val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.updateMargins(top = getResDimen(R.dimen.condition_compound_item_margin).toInt())
        textView.layoutParams = lp

        return textView
    }




    suspend fun onAddClick(view: View) {
        val context = this.context ?: return

        // The context must be an Activity here, and a BaseAddEditActivity below. Otherwise the
        // cast throws ClassCastException.
        when (val result = ConditionChooseMenu(context as Activity).show(view)) {
            is ConditionChooseMenu.Result.Ok -> {
                val navigator = ActivityNavigator.forActivity(context as BaseAddEditActivity<*, *>, ConditionAEActivity::class.java)
                navigator.setParameter("ShowKeyboard", true)
                // Only the chosen type code is passed, so the editor starts a new condition of
                // that type with the keyboard shown.
                navigator.setParameter("conditionType", result.chosenType.code)
                navigator.show(1)
            }
            ConditionChooseMenu.Result.Cancel -> {}
        }
    }


    fun onConditionClick(condition: Condition) {
        val navigator = ActivityNavigator.forActivity(context as BaseAddEditActivity<*, *>, ConditionAEActivity::class.java)
        // The whole condition is sent as full JSON so the editor opens with its current values,
        // and the keyboard stays hidden when editing.
        navigator.setParameter("conditionJson", ConditionParser.toFullJson(condition))
        navigator.setParameter("ShowKeyboard", false)
        navigator.show(1)
    }


    companion object {
    }
}
