/*
 * Marker interface that bounds the view type of the add/edit presenters.
 */
package com.evsafen.android.addedit

interface IAEView
