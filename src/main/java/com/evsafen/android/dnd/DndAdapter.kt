/*
 * Base adapter for drag-and-drop lists that forwards drag events to a DndDelegate. While the
 * delegate uses stub elements, the adapter reads its items from the delegate instead of the stored
 * items. getItems, getItem and getItemCount all follow useDataSet, so the positions RecyclerView
 * sees match whichever list is active. Subclasses supply the delegate and a placeholder title
 * resource.
 */
package com.evsafen.android.dnd

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.AbstractTuskarrAdapter
import com.evsafen.android.IDragAdapter
import com.evsafen.android.dnd.behaviour.IDragAndDropBehaviour
import com.evsafen.android.dnd.delegates.DndDelegate
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.VirtualTaskElement
import com.evsafen.android.sections.ISection
import com.evsafen.android.tasks.DayTasksPresenter
import io.realm.Realm

abstract class DndAdapter<B : IDragAndDropBehaviour>(realm: Realm) : AbstractTuskarrAdapter(realm),
        IDragAdapter {

    abstract fun getPlaceHolderTitleId(): Int

    init {
        // Stable ids let RecyclerView keep each holder bound to the same element while items move
        // during a drag; getItemId supplies them.
        setHasStableIds(true)
    }

    abstract val dndDelegate: DndDelegate<B>

    val recyclerView: RecyclerView? get() = mRecyclerView

    val sections: List<ISection> get() = mSections

    val realm: Realm get() = mRealm

    /**
     * Смотрим является ли список со звёздочкой
     */
    val starred: Boolean
        get() = (mPresenter as? DayTasksPresenter)?.isStarred == true

    val forbidden: Boolean
        get() = dndDelegate.forbidden

    fun onFabClick() {
        mPresenter?.onActionClick()
    }

    fun onFabDrop(data: DraggyFabData) {
        mPresenter?.onActionClick(data)
    }

    fun getOriginItems(): List<AbstractListElement> {
        return super.getItems()
    }

    override fun getItemId(position: Int): Long {
        val element = getItem(position)
        // A virtual task uses its virtual instance id, so repeated instances of one task get
        // distinct ids. An invalid element hashes null, which gives 0.
        return when {
            element.isValid && element is VirtualTaskElement -> {
                element.virtualInstanceId
            }
            element.isValid -> {
                element.id()
            }
            else -> {
                null
            }
        }.hashCode().toLong()
    }

    override fun setParameters(recyclerView: RecyclerView) {
        super.setParameters(recyclerView)
        // Each time parameters are set, the delegate's state from the previous list is reset.
        dndDelegate.reset()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The delegate sees each element and holder pair before the base class binds it.
        dndDelegate.onBindVh(getItem(position), holder)
        super.onBindViewHolder(holder, position)
    }

    override fun getItems(): MutableList<AbstractListElement> {
        return if (useDataSet) {
            dndDelegate.elements
        } else {
            getOriginItems().toMutableList()
        }
    }

    override fun getItemCount(): Int {

        return getItems().size
    }

    override val placeViewHolder: RecyclerView.ViewHolder?
        get() = dndDelegate.fabVh

    val useDataSet: Boolean
        get() {
            return dndDelegate.useStubElements
        }

    override fun getItem(position: Int): AbstractListElement {
        // Out-of-range positions, and all positions when stubs are off, fall back to the base item
        // list.
        return if (useDataSet &&
                position >= 0 &&
                dndDelegate.elements.size > position) {
            dndDelegate.elements[position]
        } else {
            super.getItem(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    override val blockedView: View? get() = dndDelegate.blockedView

    override fun onStartDrag(dragType: DragType, holder: RecyclerView.ViewHolder): Boolean {
        return dndDelegate.onStartDrag(holder, dragType)
    }

    override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, position: Int) {
    }

    override fun onUpdateZone(viewHolder: RecyclerView.ViewHolder, dropZone: DropZone): Boolean {
        return dndDelegate.onUpdateZone(viewHolder, dropZone)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        return dndDelegate.onItemMove(fromPosition, toPosition)
    }

    override fun onVerticalDragItemDrop(holder: RecyclerView.ViewHolder): Boolean {
        // canBeUpdated is false only while the delegate handles the drop. The delegate is cleared
        // afterwards, whatever the drop returns.
        dndDelegate.canBeUpdated = false
        val dropped = dndDelegate.onVerticalDragItemDrop(holder)
        dndDelegate.canBeUpdated = true
        dndDelegate.clear()
        return dropped
    }

    override fun onDraggyFabEvent(event: DraggyFab.State) {
        dndDelegate.onDraggyFabEvent(event)
    }

    override fun moveDragItem(position: Int) {
        dndDelegate.moveDragItem(position)
    }

    override fun getItemHolder(elementId: String?): RecyclerView.ViewHolder? {
        return dndDelegate.getItemHolder(elementId)
    }

    override fun getUpperHolderElementId(holder: RecyclerView.ViewHolder): String? {
        return dndDelegate.getUpperHolderElementId(holder)
    }
}
