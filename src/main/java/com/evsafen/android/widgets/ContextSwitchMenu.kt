/*
 * Shows a popup listing the context elements of a ContextsSection, each row with a manual toggle
 * and, when the element has a condition, an auto toggle. The section reads from a Realm instance
 * fetched by REALM_TAG, and that instance is closed only once the close animation of dismiss has
 * ended. When the section yields no elements, the constructor shows an AlertDialog in place of the
 * popup, and showAt then does nothing. Otherwise showAt places the popup at the top end of the
 * screen, dims the window behind it and plays the open animation.
 */
package com.evsafen.android.widgets

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.IFragmentView
import com.evsafen.android.R
import com.evsafen.android.db.RealmManager
import com.evsafen.android.extensions.dp2px
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.extensions.setVisible
import com.evsafen.android.models.list.ContextElement
import com.evsafen.android.sections.ContextsSection
import com.evsafen.android.sections.ISection
import com.evsafen.android.sections.ISectionListener
import com.evsafen.android.contexts.ContextsFragment

import kotlinx.android.synthetic.main.adapter_item_context_switch.view.*

class ContextSwitchMenu(
        val context: Context,
        fragmentView: IFragmentView,
        onContextChanged: () -> Unit) : PopupWindow(context) {
    // Fetched by tag, so RealmManager.close(REALM_TAG) in dismiss releases this same instance.
    private val realm = RealmManager.getInstance(REALM_TAG)
    private val section: ContextsSection
    private val adapter: Adapter

    companion object {
        val REALM_TAG: String = ContextSwitchMenu::class.java.simpleName

        /**
         * Offsets from the top-end corner that showAt passes to showAtLocation, converted from dp
         * to pixels.
         */
        private val TOP_MARGIN: Int = 36.dp2px
        private val END_MARGIN: Int = 96.dp2px
    }

    init {
        // The section gets its listener and realm before contexts is first read, because the
        // adapter and the empty check both depend on it.
        section = ContextsSection()
        section.setListener(sectionListener(section))
        section.setRealm(realm)
        adapter = Adapter(contexts, onContextChanged)

        // In the empty case no content view is set, which is why showAt has to return before it
        // touches contentView.
        if (contexts.isEmpty()) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.info_text_csm_empty)
            builder.setNegativeButton(R.string.info_action_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            // Opens ContextsFragment on the main activity so the user can create contexts.
            builder.setPositiveButton(R.string.info_title_manage_contexts) { _, _ ->
                fragmentView.showFragmentOnMainActivity(
                        ContextsFragment::class.java,
                        R.id.nav_contexts)
            }
            builder.show()
        } else {
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.menu_context_switch, null, false)
            contentView = view
            contentView.findViewById<RecyclerView>(R.id.container).adapter = adapter
            // A null background changes which view dimBehind picks as the window container.
            setBackgroundDrawable(null)
            setOutsideTouchable(true)
            // With outside touches accepted and the window focusable, a tap outside the popup
            // dismisses it.
            isFocusable = true
        }
    }

    private fun sectionListener(section: ContextsSection) = object : ISectionListener {
        // Every requested class is cast from the one ContextsSection, and clazz.cast throws if
        // that section is not an instance of the class.
        override fun <V : ISection> getSection(clazz: Class<V>): V? = clazz.cast(section)

        override fun onChangeList() { updateList() }

        override fun onUpdatePresenter() { updateList() }

        // Re-reads the whole list from the section and redraws every row, since no finer change
        // information is kept.
        private fun updateList() {
            adapter.items = contexts
            adapter.notifyDataSetChanged()
        }
    }

    // Worked out again on each access: the section's items are flattened and only ContextElement
    // entries are kept.
    private val contexts: List<ContextElement>
        get() = section.highLevelItems.toFullList()
                .filterIsInstance<ContextElement>()

    // The real dismissal waits for the close animation, so the popup stays visible while it plays.
    override fun dismiss() {
        val animation: Animation = AnimationUtils.loadAnimation(context,
                                                                R.anim.context_switch_menu_close)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) = Unit

            override fun onAnimationEnd(animation: Animation?) {
                // Calls PopupWindow.dismiss directly, because calling this override again would
                // restart the animation.
                super@ContextSwitchMenu.dismiss()
                RealmManager.close(REALM_TAG)
            }

            override fun onAnimationStart(animation: Animation?) = Unit
        })
        contentView.startAnimation(animation)
    }

    fun showAt(anchor: View) {
        // Matches the constructor, which sets no content view when the list is empty.
        if (contexts.isEmpty()) return
        showAtLocation(anchor, Gravity.END or Gravity.TOP, END_MARGIN, TOP_MARGIN)
        dimBehind()

        val animation: Animation = AnimationUtils.loadAnimation(context,
                                                                R.anim.context_switch_menu_open)
        contentView.startAnimation(animation)
    }

    private fun dimBehind() {
        // The view holding the popup's window layout params depends on API level and background
        val container: View = if (background != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // In this case the popup's window root is two levels above the content view.
            contentView.parent.parent as View
        } else if (background == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            contentView
        } else {
            contentView.parent as View
        }
        // The container is the view attached to the window, so its layout params are the window's
        // WindowManager.LayoutParams.
        val p = container.layoutParams as WindowManager.LayoutParams
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.64f // Dim level. 0.0 - no dim, 1.0 - completely opaque
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Applies the new flags and dim amount to the window that is already showing, which is why
        // this runs after showAtLocation.
        wm.updateViewLayout(container, p)
    }

    // The section listener replaces items with a fresh list and then notifies the adapter.
    private class Adapter(var items: List<ContextElement>,
                          private val onContextChanged: () -> Unit) : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(parent.inflateLayout(R.layout.adapter_item_context_switch, false),
                           onContextChanged)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) =
                holder.bind(items[position], items.lastIndex == position)
    }

    private class ViewHolder(view: View,
                             private val onContextChanged: () -> Unit) : RecyclerView.ViewHolder(view) {
        val iconAggle: ImageView = view.iv_aggle
        val hitZoneAggle: View = view.hit_zone_aggle
        val textTitle: TextView = view.title
        val hitZoneTitle: View = view.hit_zone_title
        val iconStoggle: ImageView = view.iv_stoggle
        val hitZoneStoggle: View = view.hit_zone_stoggle
        val viewSeparator: View = view.view_separator

        fun bind(element: ContextElement, lastElement: Boolean) {
            textTitle.text = element.name
            update(element)
            viewSeparator.setVisible(!lastElement)
        }

        /**
         * Sets icons, alpha and click targets from the element's current state, and runs again
         * after each toggle to redraw the row in place.
         */
        fun update(element: ContextElement) {
            if (element.isOverridden) {
                iconStoggle.setImageResource(if (element.isActive) R.drawable.ic_context_red
                                             else R.drawable.ic_context_red_disabled)
                iconAggle.setImageResource(R.drawable.ic_auto_gren)
            } else {
                iconStoggle.setImageResource(if (element.isActive) R.drawable.ic_context_blue
                                             else R.drawable.ic_context_blue_disabled)
                iconAggle.setImageResource(R.drawable.ic_auto_blue)
            }

            // Inactive rows draw their title at 38% opacity.
            textTitle.alpha = if (element.isActive) 1f else 0.38f

            hitZoneStoggle.setOnClickListener { onStoggleClick(element) }
            // The title and the manual toggle's hit zone share one action, so tapping either one
            // toggles the element.
            hitZoneTitle.setOnClickListener { onStoggleClick(element) }

            if (element.condition != null) {
                iconAggle.setVisible(true)
                // For manual elements the auto toggle's click listener is cleared, and the icon is
                // hidden further down.
                if (!element.isManual) {
                    hitZoneAggle.setOnClickListener {
                        (element.section as ContextsSection).onAutoClick(element)
                        update(element)
                        onContextChanged()
                    }
                } else {
                    hitZoneAggle.setOnClickListener(null)
                }
                // Gives the auto toggle the theme's borderless ripple, but only when it can be
                // tapped.
                val value = TypedValue()
                hitZoneAggle.context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,
                                                            value,
                                                            true)
                hitZoneAggle.setBackgroundResource(value.resourceId)
            } else {
                iconAggle.setVisible(false)
                hitZoneAggle.setOnClickListener(null)
                hitZoneAggle.background = null
            }
            // Runs after the branches above, so a manual element hides its auto icon even when it
            // has a condition.
            iconAggle.visibility = if (element.isManual) View.GONE else View.VISIBLE
        }

        /**
         * The section changes the element, the row redraws from the element's new state, and the
         * caller is then told that a context changed.
         */
        fun onStoggleClick(element: ContextElement) {
            (element.section as ContextsSection).onManualClick(element)
            update(element)
            onContextChanged()
        }
    }
}
