package com.evsafen.android.addedit.fields

/**
 * Marker interface with no members; the shown code gives it no behaviour.
 */
interface IOptionElement {
}
