/*
 * Binds a ContextEntity to an editable title and two toggle controls, writing each user edit
 * straight into the entity and then calling publisher.changeHappened. onCreateView must run first
 * because it stores the Context that focus later needs. onViewCreated then keeps the inflated view
 * that every view getter reads, so those getters return null until it runs. All icons and
 * visibility are redrawn by refresh, which runs once on view creation and again whenever onChange
 * is called.
 */
package com.evsafen.android.addedit.fields.required

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.IField
import com.evsafen.android.extensions.onTextChanged
import com.evsafen.android.models.entities.ConditionEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.logics.isActive
import com.evsafen.android.utils.Change
import kotlinx.android.synthetic.main.view_edit_context_v2.view.*

class EditContextField (private val entity: ContextEntity, private val condition: ConditionEntity, private val setFocus: Boolean, private val publisher: Change.Publisher): IField, Change.Subscriber {
    private lateinit var context: Context
    // Stays null until onViewCreated, so the getters below and refresh do nothing before then.
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View {
        context = root.context
        return inflater.inflate(R.layout.view_edit_context_v2, root, false)
    }

    fun onChangeKeyboardState(shown: Boolean) {
        editTitle?.setKeyboardShown(shown)
    }

    // views of the inflated layout
    val editTitle get() = root?.et_title
    val icStoggle get() = root?.ic_stoggle
    val icAggle   get() = root?.ic_aggle
    val hzStoggle get() = root?.hz_stoggle
    val hzAggle   get() = root?.hz_aggle

    override fun onViewCreated(view: View) {
        root = view
        refresh()
        if (entity.name.isNotEmpty()) editTitle?.setText(entity.name)
        editTitle?.onTextChanged {
            // The predicate strips leading and trailing spaces and control characters, so "
            // Home\t" is stored as "Home".
            entity.name = it.trim { c -> c <= ' ' }
            publisher.changeHappened()
        }

        hzStoggle?.setOnClickListener { onStoggleClick() }
        hzAggle?.setOnClickListener { onAggleClick() }

        if (setFocus) focus()
        onChangeKeyboardState(!setFocus)
    }

    // Tapping while manual is false switches to manual with forced on; later taps only flip
    // forced, e.g. manual=false gives manual=true and forced=true, and the next tap gives
    // forced=false.
    fun onStoggleClick() {
        if (!entity.manual) {
            entity.forced = true
            entity.manual = true
        } else entity.forced = !entity.forced
        publisher.changeHappened()
    }

    fun onAggleClick() {
        entity.manual = !entity.manual
        publisher.changeHappened()
    }

    override fun onChange() {
        refresh()
    }

    override fun refresh() {
        val mode = entity.manualMode
        val forced = entity.forced
        val manual = entity.manual

        // In manualMode the second toggle and its icon are hidden.
        hzAggle?.visibility = if (mode) View.GONE else View.VISIBLE
        icAggle?.visibility = if (mode) View.GONE else View.VISIBLE

        // The blue icons are used only while neither manualMode nor manual is set, and show as
        // active if the condition data is active; otherwise forced picks red or red disabled, e.g.
        // mode=false, manual=true, forced=false gives red disabled.
        val icon = when {
            !mode && !manual && condition.data.isActive() -> R.drawable.ic_context_blue
            !mode && !manual                              -> R.drawable.ic_context_blue_disabled
            forced                                        -> R.drawable.ic_context_red
            else                                          -> R.drawable.ic_context_red_disabled
        }

        // The "on" variant is shown when manual is false.
        val aggIcon = if (manual) R.drawable.ic_add_context else R.drawable.ic_add_context_on

        icStoggle?.setImageResource(icon)
        icAggle?.setImageResource(aggIcon)
    }

    fun focus() {
        // The soft keyboard is only requested if the title actually took focus.
        if (editTitle?.requestFocus() == true) {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showSoftInput(editTitle, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
