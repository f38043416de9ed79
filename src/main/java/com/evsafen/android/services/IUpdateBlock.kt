/*
 * Combines two groups of boolean flags into one block state, Modal for dialogs and app-level
 * operations and Scroll for touch and list movement, and the whole block is forbidden when either
 * group is.
 */
package com.evsafen.android.services

interface IUpdateBlock : IBlock {

    fun subscribeOnUnlock(key: String, onUnlock: () -> Unit)
    fun unsubscribeFromUnlock(key: String)

    val modal: Modal

    interface Modal : IBlock {
        var mainActivityDestroyed: Boolean
        var loginToRealmServer: Boolean
        var closeAllRealmInstances: Boolean
        var localToRemoteRealmMigration: Boolean
        var signInConfirmationDialog: Boolean
        var quickHideMenu: Boolean
        var deletionDialog: Boolean
        /**
         * Unlike the other flags, this one is read-only through the interface, so callers cannot
         * set it here.
         */
        val addEditConfirmationDialog: Boolean
        var infoDialog: Boolean

        /**
         * One raised flag is enough to forbid, and all nine must be false for isAllowed to return
         * true.
         */
        override fun isForbidden(): Boolean =
                mainActivityDestroyed ||
                        loginToRealmServer ||
                        closeAllRealmInstances ||
                        localToRemoteRealmMigration ||
                        signInConfirmationDialog ||
                        quickHideMenu ||
                        deletionDialog ||
                        addEditConfirmationDialog ||
                        infoDialog
    }

    val scroll: Scroll

    interface Scroll : IBlock {
        var drag: Boolean
        var swipe: Boolean
        var rvScroll: Boolean

        override fun isForbidden(): Boolean = drag || swipe || rvScroll
    }

    override fun isForbidden(): Boolean = modal.isForbidden() || scroll.isForbidden()


}
