/*
 * Base presenter that holds its view; resume does nothing unless a subclass overrides it.
 */
package com.evsafen.android.addedit

open class MvpPresenter<out V : IAEView>(val view: V) {

    open fun resume() {}

    open fun destroy() {
        throw NullPointerException()
    }

    open fun back() {
        throw NullPointerException()
    }
}
