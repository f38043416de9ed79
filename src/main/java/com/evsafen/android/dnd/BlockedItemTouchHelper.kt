/*
 * An ItemTouchHelper that ignores detach events for the view its DragCallback marks as blocked, so
 * that view keeps its drag state after leaving the window.
 */
package com.evsafen.android.dnd

import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import com.evsafen.android.utils.DragCallback

class BlockedItemTouchHelper(private val callback: Callback) : ItemTouchHelper(callback) {

    override fun onChildViewDetachedFromWindow(view: View) {
        (callback as? DragCallback)?.let {
            if (view == it.blockedView) return
            super.onChildViewDetachedFromWindow(view)
        }
    }
}
