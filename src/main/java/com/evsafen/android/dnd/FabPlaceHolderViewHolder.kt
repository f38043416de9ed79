/*
 * Placeholder row for the draggy FAB that collapses to zero height when hidden and wraps its
 * content when shown. When the apiAfter check passes, it also sets its inner layout's z to 6 while
 * shown and to 0 while hidden. updateValuableHeight and setTitle let callers size the row and set
 * its label.
 */
package com.evsafen.android.dnd

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.R
import com.evsafen.android.extensions.apiAfter

class FabPlaceHolderViewHolder(itemView: View) : DraggableViewHolder(itemView) {

    private val draggyFabText: TextView = itemView.findViewById(R.id.draggyFabText)

    override fun bind(item: DraggableListElement, isShown: Boolean, isFlat: Boolean) {
        super.bind(item, isShown, isFlat)

        itemView.layoutParams.height = if (!isShown) 0 else ViewGroup.LayoutParams.WRAP_CONTENT

        if (apiAfter(Build.VERSION_CODES.LOLLIPOP)) layout.z = if (isShown) 6f else 0f
    }

    fun updateValuableHeight(height: Int) {
        val params = itemView.layoutParams as RecyclerView.LayoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        // A height of 0 keeps the existing height instead of collapsing the row.
        if (height != 0) params.height = height
        itemView.layoutParams = params
    }

    fun setTitle(text: String) {
        draggyFabText.text = text
    }

    companion object
}
