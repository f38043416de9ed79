/*
 * Base class for condition-setting fields. It inflates the layout passed in by the subclass and
 * keeps the parent's context. When the view is created, it stores the view as root so bind can
 * find children, then calls refresh and then initClickListeners. Each onChange calls refresh
 * again, so a published change redraws the field. Overflow menu, content clicks and menu item
 * clicks do nothing.
 */
package com.evsafen.android.addedit.fields.optional.condition

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.appcompat.widget.PopupMenu
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.OptionalFieldContainer
import com.evsafen.android.utils.Change
import com.evsafen.android.utils.IMainSettings
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class ConditionSettingsField(
        private val layoutId: Int
) : OptionalFieldContainer(), Change.Subscriber, KoinComponent {

    /**
     * Resolved through Koin the first time it is read.
     */
    val settings: IMainSettings by inject()

    override val mainIcon: Int = R.drawable.ic_icon_settings
    override val overflowMenu : Int? = null

    /**
     * Set by onCreateContainer and null until then. Subclass pickers return early while it is
     * null.
     */
    var context : Context? = null
        private set
    private var root : View? = null

    override fun onViewCreated(view: View) {
        // root must be set before refresh runs, because subclass lazy properties call bind on
        // first use; if they ran earlier, bind would return null and the lazy property would keep
        // that null.
        root = view

        refresh()

        initClickListeners()
    }

    override fun onContentClick() {

    }

    override fun onChange() {
        refresh()
    }

    /**
     * The listener returns false, so every menu item click counts as not handled.
     */
    override fun onMenuItemClickListener() = PopupMenu.OnMenuItemClickListener { false }

    override fun onShowOverflowMenu(popupMenu: PopupMenu) {
        /* empty */
    }

    /**
     * Returns null if no view has been created yet or no child has this id.
     */
    fun <T : View> bind(@IdRes id : Int) : T?
        =  root?.findViewById<T>(id)

    abstract fun initClickListeners()

    override fun onCreateContainer(inflater: LayoutInflater, root: ViewGroup): View {
        // attachToRoot is false, so the parent only supplies layout params, and its context
        // becomes the field's context.
        return inflater.inflate(layoutId, root, false).also {
            context = root.context
        }
    }
}
