/*
 * Shows the selected condition's type and inverted state, and lets the user pick another type from
 * a popup menu, toggle inversion or delete the field. All state lives in the shared AllConditions,
 * and changes are reported through the Change.Publisher. As a Change.Subscriber, the field redraws
 * itself via refresh when notified. onCreateView must run before onViewCreated: it stores the
 * context that pickConditionType casts to Activity, and the view getters return null until
 * onViewCreated sets root.
 */
package com.evsafen.android.addedit.fields.required

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.AllConditions
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.IField
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.models.logics.title
import com.evsafen.android.utils.Change
import com.evsafen.android.widgets.AnimatedImageView
import com.evsafen.android.widgets.ConditionChooseMenu

class SelectorField(
        private val allConditions: AllConditions,
        private val onDelete: () -> Unit,
        private val publisher: Change.Publisher
) : IField, Change.Subscriber {

    /**
     * Set from the parent layout in onCreateView; pickConditionType casts it to Activity.
     */
    private lateinit var context: Context
    private var root: View? = null
    /**
     * Read again on every access, so it follows whatever condition matches the current
     * selectedType.
     */
    val condition get() = allConditions.selectedCondition

    override fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View {
        return inflater
                .inflate(R.layout.view_selector_field, root, false)
                .also { this.context = root.context }
    }

    override fun onChange() { refresh() }

    /**
     * These getters search root each time and yield null before onViewCreated, so every use goes
     * through safe calls.
     */
    val invertIcon get() = root?.findViewById<AnimatedImageView>(R.id.icon)
    val invertIconHitZone get() = root?.findViewById<View>(R.id.icon_additional_clickable_zone)
    val modeText get() = root?.findViewById<TextView>(R.id.mode)
    val modeHitZone get() = root?.findViewById<View>(R.id.mode_additional_clickable_zone)
    val trashHitZone get() = root?.findViewById<View>(R.id.trash_additional_clickable_zone)

    override fun onViewCreated(view: View) {
        root = view


        refresh()

        // Sets the icon state once without animation; later toggles go through morph.
        invertIcon?.initial(
                if(!condition.inverted) AnimatedImageView.State.FIRST
                else AnimatedImageView.State.SECOND
        )

        // If in conditionType is changed during one session only type will be changed, not inverted condition state...
        modeHitZone?.setOnClickCoroutine { clickedView ->
            val type = allConditions.selectedType
            val condition = allConditions.selectedCondition


            val chosenType = pickConditionType(clickedView, type)

            // if type was changed condition should be updated to match shared (main)
            if(type != chosenType) {
                allConditions.selectedType = chosenType
                // The condition captured before the switch carries the old inversion over, so an
                // inverted condition of one type stays inverted after picking another type.
                allConditions.selectedCondition.inverted = condition.inverted

                publisher.changeHappened()
            }

            refresh()
        }

        trashHitZone?.setOnClickCoroutine { onDelete() }
    }

    suspend fun pickConditionType(view: View, defaultType: Condition.Type) : Condition.Type {
        val context = this.context as Activity


        val menu = ConditionChooseMenu(context)
        val menuResult = menu.show(view, defaultType)

        // A cancelled menu returns the default, so the caller sees no type change and skips
        // publishing.
        return when(menuResult) {
            is ConditionChooseMenu.Result.Ok -> menuResult.chosenType
            is ConditionChooseMenu.Result.Cancel -> defaultType
        }
    }

    override fun refresh() {
        // Inversion is offered only for FULL support; otherwise the icon is dimmed to half opacity
        // and clicks do nothing.
        val invertActive = condition.type.platformSupportLevel == Condition.PlatformSupportLevel.FULL
        invertIcon?.alpha = if(invertActive) 1f else 0.5f
        // The listener is set again on each refresh, capturing the invertActive value computed
        // just above.
        invertIconHitZone?.setOnClickCoroutine {
            if(invertActive) {
                invertIcon?.morph()
                condition.inverted = !condition.inverted
                publisher.changeHappened()

                refresh()
            }
        }

        val text = condition.type.title + if(condition.inverted) " ${getResString(R.string.info_text_condition_inverted)}" else ""
        modeText?.text = text
    }
}
