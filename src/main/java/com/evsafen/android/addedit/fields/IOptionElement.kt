package com.evsafen.android.addedit.fields

/**
 * A field the user can remove from the screen (FieldRootLayout.removeOptionElement).
 */
interface IOptionElement {
    fun delete()
}
