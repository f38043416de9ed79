package com.evsafen.android.addedit

/**
 * Used to determine if we are in add or edit mode.
 */
enum class AddEditState { ADD, EDIT }
