/*
 * Supplies the rows of a Realm-backed box list. It inflates box rows for view type 6 and binds
 * each row by the kind of holder it receives: box, message, drag placeholder or bottom padding.
 * Drag-and-drop goes through a FlatDndDelegate built on this adapter. After a successful vertical
 * drop, the drawer's box list is refreshed. setListeners must run before any box or message row is
 * bound, because both listener fields are lateinit.
 */
package com.evsafen.android.boxes

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.AbstractTuskarrAdapter
import com.evsafen.android.R
import com.evsafen.android.dnd.DndAdapter
import com.evsafen.android.dnd.FabPlaceHolderViewHolder
import com.evsafen.android.dnd.behaviour.FlatDndBehaviour
import com.evsafen.android.dnd.delegates.DndDelegate
import com.evsafen.android.dnd.delegates.FlatDndDelegate
import com.evsafen.android.models.list.BoxElement
import com.evsafen.android.models.list.MessageElement
import com.evsafen.android.tasks.holders.BottomPaddingViewHolder
import com.evsafen.android.tasks.holders.MessageViewHolder
import com.evsafen.android.utils.Post

import io.realm.Realm

class BoxesAdapter(realm: Realm)
    : DndAdapter<FlatDndBehaviour>(realm) {

    /**
     * Callback that receives the id of a tapped box.
     */
    interface OnBoxClick {
        fun run(id: String)
    }

    /**
     * The delegate is built with this adapter, and binding reads its fabElement and draggyFab for
     * the placeholder row.
     */
    override val dndDelegate: DndDelegate<FlatDndBehaviour> = FlatDndDelegate(this)
    override fun getPlaceHolderTitleId(): Int = R.string.info_text_draggy_fab_placeholder_list

    /**
     * Reading either lateinit field before setListeners throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mOnBoxClick: (OnBoxClick)
    private lateinit var mOnMessageClick: (AbstractTuskarrAdapter.OnMessageClick)

    fun setListeners(onBoxClick: (OnBoxClick), onMessageClick: (AbstractTuskarrAdapter.OnMessageClick)) {
        mOnBoxClick = onBoxClick
        mOnMessageClick = onMessageClick
    }

    /**
     * Returns the superclass result unchanged, and the drawer is refreshed only when it reports a
     * completed drop.
     */
    override fun onVerticalDragItemDrop(holder: RecyclerView.ViewHolder): Boolean {
        if (super.onVerticalDragItemDrop(holder)) {
            Post.updateDrawerBoxesList()
            return true
        }
        return false
    }

    /**
     * Only view type 6 produces a holder here, and any other type yields null.
     */
    override fun createTuskarrViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return when (viewType) {
            6 -> BoxViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_item_box, parent, false))
            else -> null
        }
    }

    override fun bindTuskarrViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BottomPaddingViewHolder -> {
                // do nothing
            }
            is FabPlaceHolderViewHolder -> {
                // The placeholder is bound only while the delegate holds a fab element; otherwise
                // it is left as it was.
                val element = dndDelegate.fabElement
                element?.let { holder.bind(it, dndDelegate.draggyFab, true)}
            }
            is MessageViewHolder -> {
                // The cast requires the item at this position to be a MessageElement, or a
                // ClassCastException is thrown.
                val element = getItem(position) as MessageElement
                holder.bind(element, mOnMessageClick)
            }
            is BoxViewHolder -> {
                val element = getItem(position) as BoxElement
                holder.bind(element, mOnBoxClick)
            }
            else -> {
                // nothing to bind
            }
        }
    }
}
