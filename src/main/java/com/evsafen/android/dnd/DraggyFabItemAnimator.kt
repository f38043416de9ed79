package com.evsafen.android.dnd

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class DraggyFabItemAnimator(private var draggyFabVh: RecyclerView.ViewHolder?) : DefaultItemAnimator() {

    /**
     * Replaces the holder whose moves are not animated.
     */
    fun setPlaceHolder(placeHolder: RecyclerView.ViewHolder) {
        this.draggyFabVh = placeHolder
    }

    override fun animateMove(holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        // The placeholder holder never runs a move animation, so it jumps straight to its new slot
        // while other rows animate; its move is reported finished at once.
        if (holder == draggyFabVh) dispatchMoveFinished(holder)
        return holder != draggyFabVh && super.animateMove(holder, fromX, fromY, toX, toY)
    }
}
