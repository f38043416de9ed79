/*
 * Computes RecyclerView updates by comparing a stored snapshot with an incoming list, and lets
 * each element decide identity and content equality itself. calculateDiff sets the filtered new
 * list, runs DiffUtil against the current old list, dispatches the result, and then makes copies
 * of the new list the next old list, so each call compares against the previous call's input.
 */
package com.evsafen.android

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.models.list.AbstractListElement

class MlDiffUtilCallback(
        private var oldList: List<AbstractListElement> = listOf(),
        private var newList: List<AbstractListElement> = listOf()): DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }
    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].areItemsTheSame(newList[newItemPosition])
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].areContentsTheSame(newList[newItemPosition])
    }

    fun calculateDiff(newList: List<AbstractListElement>, detectMoves: Boolean, dispatchUpdatesTo: RecyclerView.Adapter<*>){
        configureNewList(newList)
        val diff = DiffUtil.calculateDiff(this, detectMoves)
        diff.dispatchUpdatesTo(dispatchUpdatesTo)
        // This runs after dispatch so the diff above still uses the previous snapshot; invalid
        // elements are dropped here exactly as in configureNewList, so both lists share the same
        // positions.
        configureOldList(newList)
    }

    fun configureNewList(newList: List<AbstractListElement>){
        this.newList = newList.filter { it.isValid() }
    }
    fun configureOldList(newList: List<AbstractListElement>){
        this.oldList = newList.filter { it.isValid() }.map { it.copy() }
    }
}
