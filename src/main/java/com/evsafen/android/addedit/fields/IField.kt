/*
 * Field contract: build a view inside a FieldRootLayout, take a created view, refresh.
 */
package com.evsafen.android.addedit.fields

import android.view.LayoutInflater
import android.view.View

interface IField {
    fun onCreateView(inflater: LayoutInflater, root: FieldRootLayout): View
    fun onViewCreated(view: View)
    fun refresh()

    companion object
}
