package com.evsafen.android.addedit.fields

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.evsafen.android.R
import java.lang.ref.WeakReference

/**
 * Base for fields that share one element layout with an icon, an overflow menu icon and a content
 * slot.
 */
abstract class FieldContainer : IField {

    /**
     * Weak reference, so a field kept past its screen does not keep the Context alive.
     */
    var mContext: WeakReference<Context>? = null
    var mRoot: FieldRootLayout? = null
    private var mIcon: ImageView? = null
    var mIconOverflowMenu: ImageView? = null
    var mLayoutContent: WeakReference<LinearLayout>? = null

    override fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View {
        mContext = WeakReference(root.context)
        mRoot = root

        // attachToRoot is false because the caller adds the returned view itself.
        val containerView = inflater
            .inflate(R.layout.layout_element, root, false)

        // Subclass content is built before the slots are looked up; it is then added to
        // layoutContent.
        val child = onCreateContainer(inflater, containerView as ViewGroup)
        mIcon = containerView.findViewById(R.id.icon)
        mIconOverflowMenu = containerView.findViewById(R.id.iconOverflowMenu)
        mLayoutContent = WeakReference(containerView.findViewById(R.id.layoutContent))
        mLayoutContent?.get()?.addView(child)
        // The icon is set only after inflation; it stays empty if the layout has no icon view.
        mIcon?.setImageResource(mainIcon)

        return containerView
    }

    /**
     * No-op by default; fields that show changing data override it.
     */
    override fun refresh() {}

    /**
     * This function should be implemented by every derived class in
     * order to add their views to the root container in the parent's class.
     *
     * @param inflater  Inflater used to inflate the views
     * @param parent    The inflated element layout that hosts [this] content
     * @return the view that will be added to the content layout as a child
     */
    abstract fun onCreateContainer(inflater: LayoutInflater, parent: ViewGroup): View

    /**
     * @return The main icon resource that should be displayed by the FieldContainer.
     */
    abstract val mainIcon: Int
}
