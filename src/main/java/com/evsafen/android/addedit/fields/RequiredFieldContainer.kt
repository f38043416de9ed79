/*
 * Base for fields that show no overflow menu: once the shared view is built, the menu icon is
 * hidden.
 */
package com.evsafen.android.addedit.fields

import android.view.LayoutInflater
import android.view.View

abstract class RequiredFieldContainer : FieldContainer() {

    override fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View {
        val parent = super.onCreateView(inflater, root)

        mIconOverflowMenu?.visibility = View.GONE

        return parent
    }
}
