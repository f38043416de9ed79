/*
 * Supplies the rows of a Realm-backed context list. It inflates context rows for view type 5 and
 * empty-state rows for view type 15, then binds every row by its holder class. Drag-and-drop goes
 * through a FlatDndDelegate, and a successful vertical drop refreshes the drawer's context list.
 * The context-click callback is nullable, so context rows stay unbound until setListeners supplies
 * it. The message listener is lateinit and must be set before any message row binds.
 */
package com.evsafen.android.contexts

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
import com.evsafen.android.models.list.ContextElement
import com.evsafen.android.models.list.EmptyStateElement
import com.evsafen.android.models.list.MessageElement
import com.evsafen.android.tasks.holders.BottomPaddingViewHolder
import com.evsafen.android.tasks.holders.EmptyStateViewHolder
import com.evsafen.android.tasks.holders.MessageViewHolder
import com.evsafen.android.utils.Post

import io.realm.Realm

class ContextsAdapter(realm: Realm)
    : DndAdapter<FlatDndBehaviour>(realm) {

    /**
     * The placeholder binding below reads fabElement and draggyFab from this delegate.
     */
    override val dndDelegate: DndDelegate<FlatDndBehaviour> = FlatDndDelegate(this)
    override fun getPlaceHolderTitleId(): Int = R.string.info_text_draggy_fab_placeholder_context

    /**
     * While this is null, context rows are skipped during binding.
     */
    private var mOnContextClick: (((id: String) -> Unit))? = null
    /**
     * Binding a message row before setListeners throws UninitializedPropertyAccessException.
     */
    private lateinit var mOnMessageClick: (AbstractTuskarrAdapter.OnMessageClick)

    fun setListeners(onMessageClick: (AbstractTuskarrAdapter.OnMessageClick), onContextClick: (id: String) -> Unit,
                     onReload: (id: Int) -> Unit) {
        mOnContextClick = onContextClick
        mOnMessageClick = onMessageClick
    }

    override fun createTuskarrViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        // One inflater serves both branches, and parent is passed only for layout params since
        // attachToRoot is false.
        val  inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            5 -> ContextViewHolder(inflater.inflate(R.layout.adapter_item_context, parent, false))
            // Any view type other than 5 or 15 yields null.
            15 -> EmptyStateViewHolder(
                    inflater.inflate(R.layout.adapter_item_empty_state, parent, false))
            else -> null
        }
    }

    override fun bindTuskarrViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is BottomPaddingViewHolder -> {
                // do nothing
            }
            is ContextViewHolder -> {
                val element = getItem(position) as ContextElement
                // Without a callback, bind is not called, so the title, icons and click handlers
                // of the holder are not set.
                mOnContextClick?.let {
                    viewHolder.bind(element, it)
                }
            }
            is FabPlaceHolderViewHolder -> {
                val element = dndDelegate.fabElement
                // The placeholder is bound only while the delegate holds a fab element.
                element?.let { viewHolder.bind(it, dndDelegate.draggyFab, true) }
            }
            is MessageViewHolder -> {
                val element = getItem(position) as MessageElement
                viewHolder.bind(element, mOnMessageClick)
            }
            is EmptyStateViewHolder -> {
                // The cast requires the item at this position to be an EmptyStateElement, or a
                // ClassCastException is thrown.
                val element = getItem(position) as EmptyStateElement
                viewHolder.bind(element)
            }

            else -> {
                // nothing to bind
            }
        }
    }

    override fun onVerticalDragItemDrop(holder: RecyclerView.ViewHolder): Boolean {
        // The superclass result is returned unchanged, and the drawer is refreshed only when it is
        // true.
        if (super.onVerticalDragItemDrop(holder)) {
            Post.updateDrawerContextsList()
            return true
        }
        return false
    }

}
