/*
 * Checks RuntimeUpdateBlock. Updates are allowed only while every scroll flag and modal flag is
 * clear, and callbacks registered by key with subscribeOnUnlock run when the last set flag clears.
 * Setting a flag to false when it is already false does not run them again, and unsubscribing with
 * the same key removes the callback.
 */
package com.evsafen.android.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The update block decides when lists and BackgroundService's checkers may run.
 */
class RuntimeUpdateBlockTest {

    @Test
    fun anyModalOrScrollFlagForbidsUpdates() {
        val block = RuntimeUpdateBlock()
        // A new block has no flag set, so updates are allowed.
        assertTrue(block.isAllowed())
        block.scroll.swipe = true
        assertFalse(block.isAllowed())
        block.scroll.swipe = false
        block.modal.deletionDialog = true
        assertFalse(block.isAllowed())
    }

    @Test
    fun subscribersRunOnlyWhenTheLastFlagClears() {
        val block = RuntimeUpdateBlock()
        var unlocks = 0
        block.subscribeOnUnlock("list") { unlocks++ }
        block.scroll.drag = true
        block.modal.quickHideMenu = true
        // Drag is cleared while quickHideMenu is still set, so the block stays locked and no
        // callback runs.
        block.scroll.drag = false
        assertEquals(0, unlocks)
        block.modal.quickHideMenu = false
        assertEquals(1, unlocks)
        // Clearing an already clear flag is no change
        block.modal.quickHideMenu = false
        assertEquals(1, unlocks)
    }

    @Test
    fun unsubscribedCallbackIsNotRun() {
        val block = RuntimeUpdateBlock()
        var unlocks = 0
        block.subscribeOnUnlock("list") { unlocks++ }
        block.unsubscribeFromUnlock("list")
        block.scroll.rvScroll = true
        block.scroll.rvScroll = false
        assertEquals(0, unlocks)
    }
}
