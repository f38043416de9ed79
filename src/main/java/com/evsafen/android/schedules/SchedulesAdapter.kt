/*
 * Feeds a drag-and-drop RecyclerView list of schedule rows, built on DndAdapter with flat drag
 * behaviour over a Realm instance. createTuskarrViewHolder turns a view type number into a holder.
 * bindTuskarrViewHolder picks the binding by the holder's class and casts the list item to the
 * element type that holder expects. Click callbacks are kept in fields set by setListeners and
 * handed to holders at bind time, so rows bound before setListeners receive null callbacks.
 */
package com.evsafen.android.schedules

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
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.EmptyStateElement
import com.evsafen.android.models.list.MessageElement
import com.evsafen.android.models.list.ScheduleElement
import com.evsafen.android.tasks.holders.BlockViewHolder
import com.evsafen.android.tasks.holders.BottomPaddingViewHolder
import com.evsafen.android.tasks.holders.EmptyStateViewHolder
import com.evsafen.android.tasks.holders.MessageViewHolder

import io.realm.Realm

class SchedulesAdapter(realm: Realm): DndAdapter<FlatDndBehaviour>(realm) {

    override fun getPlaceHolderTitleId() = R.string.info_text_draggy_fab_placeholder_shedule

    /**
     * Created during construction with this adapter, before the listener fields below are
     * initialised.
     */
    override val dndDelegate: DndDelegate<FlatDndBehaviour> = FlatDndDelegate(this)

    /**
     * Both stay null until setListeners runs.
     */
    private var mOnScheduleClick: OnScheduleClick? = null
    private var mOnMessageClick: AbstractTuskarrAdapter.OnMessageClick? = null

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
    }

    /**
     * Replaces both click listeners. Later binds use the new ones; rows already bound keep the old
     * ones until they are rebound.
     */
    fun setListeners(onScheduleClick: OnScheduleClick, onMessageClick: AbstractTuskarrAdapter.OnMessageClick, onReload: OnReload) {
        this.mOnScheduleClick = onScheduleClick
        this.mOnMessageClick = onMessageClick
    }

    interface OnReload {
        fun reload()
    }

    override fun createTuskarrViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // 15: empty state view type, 4: schedule view type
        return if (viewType == 15) {
            EmptyStateViewHolder(inflater.inflate(R.layout.adapter_item_empty_state, parent, false))
        } else {
            // Any view type other than 15 or 4 falls through to a block row.
            if (viewType == 4) {
                ScheduleViewHolder(inflater.inflate(R.layout.adapter_item_schedule, parent, false))
            } else {
                BlockViewHolder(inflater.inflate(R.layout.adapter_item_block, parent, false))
            }
        }
    }

    override fun bindTuskarrViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The first matching holder class wins. Schedule and message rows use safe casts, so a
        // mismatched item reaches bind as null, while empty-state and block rows go through the
        // hard casts below.
        when {
            holder is BottomPaddingViewHolder -> return
            holder is ScheduleViewHolder -> holder.bind(getItem(position) as? ScheduleElement, mOnScheduleClick)
            holder is BlockViewHolder -> onBindBlock(getItem(position), holder)
            // The placeholder is bound only when the delegate has a fabElement; otherwise the
            // holder is left unbound.
            holder is FabPlaceHolderViewHolder -> dndDelegate.fabElement?.let { holder.bind(it, dndDelegate.draggyFab, true) }
            holder is MessageViewHolder -> holder.bind(getItem(position) as? MessageElement, mOnMessageClick)
            holder is EmptyStateViewHolder -> onBindEmptyStateViewHolder(getItem(position), holder)
        }
    }

    /**
     * Throws if item is null or not an EmptyStateElement, or if holder is not an
     * EmptyStateViewHolder. bindTuskarrViewHolder calls it only for that holder class.
     */
    fun onBindEmptyStateViewHolder(item: AbstractListElement?, holder: RecyclerView.ViewHolder) {
        item as EmptyStateElement
        holder as EmptyStateViewHolder
        holder.bind(item)
    }

    /**
     * Follows the same hard-cast rule as the empty-state binder, for BlockElement and
     * BlockViewHolder.
     */
    fun onBindBlock(item: AbstractListElement?, holder: RecyclerView.ViewHolder) {
        item as BlockElement
        holder as BlockViewHolder
        holder.bind(item)
    }

    /**
     * Receives the id of the schedule whose row is clicked.
     */
    interface OnScheduleClick {
        fun run(id: String)
    }
}
