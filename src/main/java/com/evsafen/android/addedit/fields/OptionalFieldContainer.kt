/*
 * Base for fields the user can remove and that may offer an overflow menu. onCreateView shows or
 * hides the menu icon and its container depending on whether the subclass supplies a menu
 * resource. onViewCreated marks the field shown and wires clicks so a tap builds a fresh
 * PopupMenu, lets the subclass adjust its items, and shows it. delete detaches the field from its
 * root and clears isShown.
 */
package com.evsafen.android.addedit.fields

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.PopupMenu

import com.evsafen.android.R

abstract class OptionalFieldContainer : FieldContainer(), IOptionElement {

    /**
     * True while the field is on screen: set when its view is created, cleared by delete.
     */
    var isShown = false

    override fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View {
        val parent = super.onCreateView(inflater, root)

        // A null overflowMenu hides both the icon and its clickable container, so a field without
        // a menu shows no menu affordance.
        mIconOverflowMenu?.visibility = if (overflowMenu != null) View.VISIBLE else View.GONE

        val container = parent.findViewById<LinearLayout?>(R.id.container)
        container?.visibility = overflowMenu?.let {
            View.VISIBLE
        } ?: run {
            View.GONE
        }

        return parent
    }

    override fun onViewCreated(view: View) {
        isShown = true

        mLayoutContent?.get()?.setOnClickListener {
            onContentClick()
        }

        overflowMenu?.let { menu ->
            val container = view.findViewById<LinearLayout?>(R.id.container)
            // Taps on the wider container are forwarded to the icon, so both open the same popup.
            container?.setOnClickListener {
                mIconOverflowMenu?.performClick()
            }
            mIconOverflowMenu?.setOnClickListener {
                mContext?.get()?.let { context ->
                    PopupMenu(context, it ?: view).apply {
                        // The menu is inflated on each click, so onShowOverflowMenu can set item
                        // states from the field's current values every time it opens.
                        inflate(menu)
                        setOnMenuItemClickListener(onMenuItemClickListener())
                        onShowOverflowMenu(this)
                        show()
                    }
                }
            }
        } ?: run {
            view.findViewById<LinearLayout?>(R.id.container)?.setOnClickListener {
                // No overflow menu: clicks do nothing
            }
            mIconOverflowMenu?.setOnClickListener {
                // No overflow menu: clicks do nothing
            }
        }
    }

    override fun delete() {
        mRoot?.removeOptionElement(this)
        isShown = false
    }

    abstract fun onContentClick()

    abstract val overflowMenu: Int?
    abstract fun onShowOverflowMenu(popupMenu: PopupMenu)
    abstract fun onMenuItemClickListener(): PopupMenu.OnMenuItemClickListener
}
