/*
 * Binds one context row: an "@"-prefixed title, an active toggle and an auto toggle, plus a tap
 * area that reports the context id. bind sets the title first, then setActivation, which calls
 * setActive. setActive restyles the title through setTitleView and picks the toggle icons through
 * setButtonsIcons. The toggle handlers pass the tap to the element's ContextsSection and then
 * refresh only the accessibility descriptions. Every view is found with findViewById on each
 * access, so each one is nullable and is used through safe calls.
 */
package com.evsafen.android.contexts

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.evsafen.android.R
import com.evsafen.android.dnd.DraggableViewHolder
import com.evsafen.android.extensions.dp2px
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.models.list.ContextElement
import com.evsafen.android.sections.ContextsSection
import com.evsafen.android.tasks.holders.ISwipableHolder
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.TuskarrSwipeLayout

class ContextViewHolder(itemView: View)
    : DraggableViewHolder(itemView), ISwipableHolder {

    /**
     * The swipe container for ISwipableHolder is looked up again on every call.
     */
    override fun getSwipeLayout(): TuskarrSwipeLayout = itemView.findViewById(R.id.layout_swipe)

    companion object

    /**
     * These getters are not cached, so each read runs a fresh findViewById.
     */
    val tvTitle: TextView? get() = itemView.findViewById(R.id.tvTitle)
    val hzAuto: LinearLayout? get() = itemView.findViewById(R.id.hzAuto)
    val hzActive: LinearLayout? get() = itemView.findViewById(R.id.hzActive)
    val hzElement: LinearLayout? get() = itemView.findViewById(R.id.hzElement)
    val ivAuto: ImageView? get() = itemView.findViewById(R.id.ivAuto)
    val ivActive: ImageView? get() = itemView.findViewById(R.id.ivActive)

    fun bind(contextElement: ContextElement, onClick: (String) -> Unit) {
        // The cast requires the element's section to be a ContextsSection, or bind throws.
        val section = contextElement.section as ContextsSection
        // setTitleView later strips exactly one leading character, so the title must be set before
        // setActivation runs.
        val name = "@${contextElement.name}"
        tvTitle?.text = name

        setActivation(contextElement)
        setContentDescription(contextElement)

        // After the section handles the tap, only the content description is refreshed; the icons
        // and the title styling are not recomputed here.
        hzActive?.setOnClickCoroutine {
            section.onManualClick(contextElement)
            setContentDescription(contextElement)
        }
        hzAuto?.setOnClickCoroutine {
            section.onAutoClick(contextElement)
            setContentDescription(contextElement)
        }
        hzElement?.setOnClickCoroutine {
            onClick(contextElement.id())
        }
    }

    fun setContentDescription(element: ContextElement) {
        // The format receives isActive and the negation of isOverridden, so an active,
        // non-overridden element supplies true and true.
        val description = String.format(getResString(R.string.info_text_context_active_auto_description),
                element.isActive, !element.isOverridden)
        hzActive?.contentDescription = description
        hzAuto?.contentDescription = description
    }

    fun setActivation(element: ContextElement) {
        // A manual element is passed to setActive as auto = false.
        setActive(element.isActive, !element.isManual, element.isOverridden)
        // INVISIBLE hides the auto toggle but keeps its space, so the row layout does not shift
        // for manual contexts.
        hzAuto?.visibility = if (element.isManual) View.INVISIBLE else View.VISIBLE
    }

    /**
     * @param active - if [true] is represents that a list containing the context is
     * currently active.
     *
     * @param auto - if [true] it indicates that the list will be active only if
     * there are other active contexts.
     *
     * @param overridden - indicates if [auto] context is overridden by a list.
     *
     * Depending on [active] and [auto] flags different UI changes should be made:
     * 1. Change title font and color.
     * 2. Change active/auto buttons icons.
     */
    fun setActive(active: Boolean, auto: Boolean, overridden: Boolean) {
        setTitleView(active)
        setButtonsIcons(auto, overridden, active)
    }

    fun setTitleView(active: Boolean) {
        var topMarginPx: Int
        val text = tvTitle?.text ?: ""
        // Drops the first character, the "@" added in bind, so "@home" becomes "home"; both
        // branches below show this bare name.
        val name = text.subSequence(1, text.length).toString()
        if (active) {
            tvTitle?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            tvTitle?.setTextColor(getResColor(R.color.infoTextBase))
            // The active title gets the underline span from Utils, and SPANNABLE keeps that span
            // on the text.
            tvTitle?.setText(Utils.getUnderline(name), TextView.BufferType.SPANNABLE)
            // The top margin is -0.5dp when active and -1.5dp when inactive, converted to pixels
            // and applied below.
            topMarginPx = (-0.5).dp2px
        } else {
            tvTitle?.setTextColor(getResColor(R.color.infoTextBaseOpacity))
            tvTitle?.text = name
            topMarginPx = (-1.5).dp2px
        }
        // letterSpacing exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            tvTitle?.letterSpacing = -0.0166667f
        }
        tvTitle?.let {
            // The cast requires the parent to give MarginLayoutParams. Reassigning layoutParams
            // makes the view pick up the new margin.
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, topMarginPx, 0, 0)
            it.layoutParams = params
        }
    }

    fun setButtonsIcons(auto: Boolean, overridden: Boolean, active: Boolean) {
        // The order of the branches matters: blue appears only for auto and non-overridden
        // elements. For example, auto = true, overridden = false, active = false gives
        // ic_context_blue_disabled, while auto = true, overridden = true, active = true falls
        // through to ic_context_red.
        val activeIcon: Int = when {
            auto && !overridden && active -> R.drawable.ic_context_blue
            auto && !overridden && !active -> R.drawable.ic_context_blue_disabled
            active -> R.drawable.ic_context_red
            else -> R.drawable.ic_context_red_disabled
        }
        ivActive?.setImageResource(activeIcon)

        // The auto icon depends only on overridden.
        val autoIcon = if (overridden) R.drawable.ic_bullet_manual else R.drawable.ic_bullet_circle
        ivAuto?.setImageResource(autoIcon)
    }

    /**
     * Drag offset updates have no effect on this row.
     */
    override fun onUpdate(leftOffset: Int, topOffset: Int) {
        // do nothing
    }
}
