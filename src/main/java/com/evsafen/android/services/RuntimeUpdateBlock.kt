/*
 * Tracks which UI interactions and modal states currently block updates, and notifies subscribers
 * when that block lifts. Scroll and Modal hold boolean flags whose setters call back into
 * onChanged when a flag actually changes value. onChanged recomputes the forbidden state and, on a
 * forbidden-to-allowed transition, invokes every registered SubUnsub callback. Subscribers are
 * keyed by name, so subscribing twice under one name keeps only the latest callback.
 */
package com.evsafen.android.services

import timber.log.Timber

class RuntimeUpdateBlock: IUpdateBlock {
    override val scroll = Scroll(::onChanged)
    override val modal = Modal(::onChanged)

    /**
     * Last computed forbidden state; onChanged reads it before overwriting it so that it can
     * detect the transition.
     */
    var forbidden = false

    val subscriptions = mutableMapOf<String, SubUnsub>()

    override fun subscribeOnUnlock(subscriber: String, subscription: SubUnsub) {
        subscriptions.put(subscriber, subscription)
    }

    override fun unsubscribeFromUnlock(subscriber: String) {
        subscriptions.remove(subscriber)
    }

    // Notifies subscribers once the block switches from forbidden to allowed
    fun onChanged() {
        // Captured before the recompute. If forbidden was true and isForbidden now returns false,
        // wasForbidden stays true and subscribers fire. A change that stays forbidden, or stays
        // allowed, fires nothing.
        val wasForbidden = forbidden
        forbidden = isForbidden()

        Timber.i("UpdateBlock(modal = $modal, scroll = $scroll")

        if (isAllowed() && wasForbidden)
            subscriptions.forEach { it.value() }
    }

    class Scroll(private val onChange: () -> Unit) : IUpdateBlock.Scroll {
        override var drag = false
            set(newValue) { updateField(field, newValue) { field = it } }
        override var swipe = false
            set(newValue) { updateField(field, newValue) { field = it } }
        override var rvScroll = false
            set(newValue) { updateField(field, newValue) { field = it } }

        /**
         * field is the old value, passed in before setter runs, so the comparison still sees the
         * previous state. The setter goes first so that onChange observes the new value. For
         * example, setting drag from false to true calls onChange once, and setting it to true
         * again calls nothing.
         */
        fun updateField(field: Boolean, newVal: Boolean, setter: (Boolean) -> Unit) {
            setter(newVal)
            if (newVal != field)
                onChange()
        }

        override fun toString(): String {
            val tokens = mutableListOf<String>()

            if (drag) tokens.add("drag")
            if (swipe) tokens.add("swipe")
            if (rvScroll) tokens.add("rvScroll")

            // Lists only the active flags, for example "[ drag rvScroll ]"; with no flag set it
            // yields "[  ]".
            return tokens.joinToString(" ", "[ ", " ]")
        }
    }

    class Modal(private val onChange: () -> Unit): IUpdateBlock.Modal {
        override var mainActivityDestroyed = false
            set(newValue) { updateField(field, newValue) { field = it } }
        override var loginToRealmServer = false
            set(newValue) { updateField(field, newValue) { field = it } }
        override var closeAllRealmInstances = false
            set(newValue) { updateField(field, newValue) { field = it } }
        override var localToRemoteRealmMigration = false
            set(newValue) { updateField(field, newValue) { field = it } }
        override var signInConfirmationDialog = false
            set(newValue) { updateField(field, newValue) { field = it } }
        override var quickHideMenu = false
            set(newValue) { updateField(field, newValue) { field = it } }
        override var deletionDialog = false
            set(newValue) { updateField(field, newValue) { field = it } }
        override var addEditConfirmationDialog = false
        override var infoDialog = false
            set(newValue) { updateField(field, newValue) { field = it } }

        fun updateField(field: Boolean, newVal: Boolean, setter: (Boolean) -> Unit) {
            setter(newVal)
            if (newVal != field)
                onChange()
        }

        /**
         * Used by the log line in onChanged; names each active modal flag in declaration order.
         */
        override fun toString(): String {
            val list = mutableListOf<String>()

            if (mainActivityDestroyed) list.add("mainActivityDestroyed")
            if (loginToRealmServer) list.add("loginToRealmServer")
            if (closeAllRealmInstances) list.add("closeAllRealmInstances")
            if (localToRemoteRealmMigration) list.add("localToRemoteRealmMigration")
            if (signInConfirmationDialog) list.add("signInConfirmationDialog")
            if (quickHideMenu) list.add("quickHideMenu")
            if (deletionDialog) list.add("deletionDialog")
            if (addEditConfirmationDialog) list.add("addEditConfirmationDialog")
            if (infoDialog) list.add("infoDialog")

            return list.joinToString(" ", "[ ", " ]")
        }
    }
}
