/*
 * Turns the items of the adapter's sections into RecyclerView rows and hands drag and drop to a
 * HierarchicalDndDelegate. createTuskarrViewHolder inflates a layout for each view type it knows.
 * bindTuskarrViewHolder sends the same type numbers to onBind helpers, and each helper casts
 * getItem(position) to its element class before binding it. Star, row and long-click listeners act
 * on the owning section or on mOnTaskClick. Star and row clicks look up the row's current
 * adapterPosition each time they fire, so later inserts or moves do not make them act on the wrong
 * item.
 */
package com.evsafen.android.tasks

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.AbstractTuskarrAdapter
import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.dnd.DndAdapter
import com.evsafen.android.dnd.FabPlaceHolderViewHolder
import com.evsafen.android.dnd.behaviour.HierarchicalDndBehaviour
import com.evsafen.android.dnd.delegates.DndDelegate
import com.evsafen.android.dnd.delegates.HierarchicalDndDelegate
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.CompletedTasksElement
import com.evsafen.android.models.list.EmptyStateElement
import com.evsafen.android.models.list.FabPlaceHolderElement
import com.evsafen.android.models.list.LoadMoreElement
import com.evsafen.android.models.list.MessageElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.models.list.VirtualTaskElement
import com.evsafen.android.sections.AllCompletedTasksSection
import com.evsafen.android.sections.CompletedTasksSection
import com.evsafen.android.sections.StructuralTasksSection
import com.evsafen.android.sections.TasksSection
import com.evsafen.android.tasks.holders.BlockViewHolder
import com.evsafen.android.tasks.holders.BottomPaddingViewHolder
import com.evsafen.android.tasks.holders.ClosableBlockViewHolder
import com.evsafen.android.tasks.holders.CompletedTasksViewHolder
import com.evsafen.android.tasks.holders.EmptyStateViewHolder
import com.evsafen.android.tasks.holders.LoadMoreViewHolder
import com.evsafen.android.tasks.holders.MessageViewHolder
import com.evsafen.android.tasks.holders.NoTasksViewHolder
import com.evsafen.android.tasks.holders.ParentTaskViewHolder
import com.evsafen.android.tasks.holders.SimpleTaskViewHolder

import io.realm.Realm

/**
 * realm goes straight to DndAdapter, and isForbidden is read only once, when the delegate below is
 * built.
 */
class TaskAdapter(realm: Realm, isForbidden: Boolean = false) : DndAdapter<HierarchicalDndBehaviour>(realm) {

    /**
     * The delegate gets this adapter, and its forbidden flag comes only from the constructor
     * argument.
     */
    override val dndDelegate: DndDelegate<HierarchicalDndBehaviour> = HierarchicalDndDelegate(this).apply {
        forbidden = isForbidden
    }

    /**
     * Gives the base class the string resource id for the drag placeholder's title.
     */
    override fun getPlaceHolderTitleId(): Int
        = R.string.info_text_draggy_fab_placeholder_task

    /**
     * Read only when a placeholder row is bound, so a change shows up only on rows bound after it.
     */
    var isFlat: Boolean = false

    /**
     * While this is null, taps on task rows do nothing, because both click listeners check it
     * before calling.
     */
    var mOnTaskClick: OnTaskClick? = null


    /**
     * Handed to MessageViewHolder.bind when a row is bound, so message rows bound earlier keep the
     * listener that was set at that time.
     */
    var mOnMessageClick: AbstractTuskarrAdapter.OnMessageClick? = null

    /**
     * Gets the task id, whether the element is a VirtualTaskElement, its hideUntilDate (which may
     * be null) and whether it has hidden children.
     */
    interface OnTaskClick {
        fun run(id: String, isVirtual: Boolean, date: MlDate?, hasHiddenChildren: Boolean)
    }

    interface OnReload

    /**
     * Task clicks read mOnTaskClick when they fire, so they pick up a new listener right away.
     * Message rows only get it on their next bind.
     */
    fun setListeners(onTaskClick: OnTaskClick, onMessageClick: AbstractTuskarrAdapter.OnMessageClick,
                     onReload: OnReload) {
        mOnTaskClick = onTaskClick
        mOnMessageClick = onMessageClick
    }


    /**
     * Any view type not listed here returns null. Every layout is inflated against parent with
     * attachToRoot false, so the view gets parent's LayoutParams but is not attached; RecyclerView
     * attaches it.
     */
    override fun createTuskarrViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        val inflater = LayoutInflater.from(parent.context)
        // Task rows are created with zero height; binding restores WRAP_CONTENT
        return when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.adapter_item_task, parent, false)

                // Because parent was passed to inflate, layoutParams is not null here, and it can
                // be edited and set back.
                val layoutParams = view.layoutParams
                layoutParams.height = 0
                view.layoutParams = layoutParams

                SimpleTaskViewHolder(view)
            }

            2 -> {
                val view = inflater.inflate(R.layout.adapter_item_task, parent, false)

                val layoutParams = view.layoutParams
                layoutParams.height = 0
                view.layoutParams = layoutParams

                // Uses the same layout as type 1 and differs only in the holder class.
                ParentTaskViewHolder(view)
            }
            3 -> {
                val view = inflater.inflate(R.layout.adapter_item_block, parent, false)
                BlockViewHolder(view)
            }
            // Binding for this type goes through onBindBlockViewHolder, whose cast needs
            // ClosableBlockViewHolder to be a BlockViewHolder.
            11 -> {
                val view = inflater.inflate(R.layout.adapter_item_block_closable, parent, false)
                ClosableBlockViewHolder(view)
            }
            16 -> {
                val view = inflater.inflate(R.layout.adapter_item_draggy_fab, parent, false)
                FabPlaceHolderViewHolder(view)
            }
            9 -> {
                val view = inflater.inflate(R.layout.adapter_item_load_more, parent, false)
                LoadMoreViewHolder(view)
            }

            13 -> {
                val view = inflater.inflate(R.layout.adapter_item_no_tasks, parent, false)
                NoTasksViewHolder(view)
            }

            15 -> {
                val view = inflater.inflate(R.layout.adapter_item_empty_state, parent, false)
                EmptyStateViewHolder(view)
            }

            else -> null
        }
    }

    /**
     * A BottomPaddingViewHolder is skipped whatever its type. A type that matches no branch is
     * left unbound.
     */
    override fun bindTuskarrViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BottomPaddingViewHolder) return

        when (getItemViewType(position)) {
            1 -> onBindSimpleTaskViewHolder(holder, position)
            2 -> onBindParentTaskViewHolder(holder, position)
            3, 11 -> onBindBlockViewHolder(holder, position)
            16 -> onBindFabPlaceHolder(holder, position)
            9 -> onBindLoadMoreHolder(holder, position)
            13 -> onBindNoTasksHolder(holder)
            15 -> onBindEmptyStateHolder(holder, position)
            14 -> onBindMessageHolder(holder, position)
            17 -> onBindCompletedTasks(holder, position)
        }
    }

    /**
     * The section and item are looked up from holder.adapterPosition, not from the position
     * argument, which is only passed on to the section. A null holder is ignored.
     */
    override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, position: Int) {
        holder ?: return
        getSectionForItem(holder.adapterPosition).onSelectedChanged(getItem(holder.adapterPosition), position)
    }


    /**
     * Both casts are safe casts: a holder of another class binds nothing, and an element of
     * another class reaches bind as null.
     */
    fun onBindEmptyStateHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val emptyStateHolder = holder as? EmptyStateViewHolder
        val item = getItem(position)
        val element = item as? EmptyStateElement
        emptyStateHolder?.bind(element)
    }

    fun onBindNoTasksHolder(holder: RecyclerView.ViewHolder) {
        val noTasksHolder = holder as? NoTasksViewHolder
        noTasksHolder?.bind()
    }


    /**
     * Unlike the holder, the element cast is a hard cast and throws if the item is not a
     * LoadMoreElement.
     */
    fun onBindLoadMoreHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val loadMoreHolder = holder as? LoadMoreViewHolder
        val item = getItem(position)
        val loadMoreElement = item as LoadMoreElement

        val sections = mSections
        val size = sections.size
        // True only when there are at least two sections and the second-to-last one is an
        // AllCompletedTasksSection. With sections [A, AllCompleted, B], size is 3, so index 1 is
        // checked and the result is true. With one section it is false.
        val completedTasks = when {
            size > 1 && sections[size - 2] is AllCompletedTasksSection -> true
            else -> false
        }
        loadMoreHolder?.bind(loadMoreElement, completedTasks)
    }

    fun onBindMessageHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val messageHolder = holder as? MessageViewHolder
        val item = getItem(position)
        val messageElement = item as? MessageElement
        messageHolder?.bind(messageElement, mOnMessageClick)
    }

    /**
     * Puts back the WRAP_CONTENT height on a row that was created with zero height.
     */
    fun onBindSimpleTaskViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val layoutParams = itemView.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        itemView.layoutParams = layoutParams

        val viewHolder = holder as? SimpleTaskViewHolder
        val item = getItem(position)
        val taskElement = item as TaskElement
        // A row counts as expired if its element belongs to either completed-tasks section.
        val expired = taskElement.section is CompletedTasksSection || taskElement.section is AllCompletedTasksSection
        viewHolder?.bind(taskElement, expired)


        viewHolder?.aroundStarLayout?.setOnClickListener {
            // The position is read again at click time, because the position passed in when
            // binding may be stale after inserts or moves. NO_POSITION (for example, while the row
            // is being removed) is ignored.
            val adapterPosition = viewHolder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                val item = getItem(adapterPosition)
                // The element's section must be a TasksSection, or this cast throws.
                val taskElement = item as TaskElement
                (taskElement.section as TasksSection).changeStarState(taskElement)

            }
        }

        viewHolder?.mLayoutContainer?.setOnClickListener {
            val adapterPosition = viewHolder.adapterPosition
            if (mOnTaskClick != null && adapterPosition != RecyclerView.NO_POSITION) {
                val item = getItem(adapterPosition)
                val taskElement = item as TaskElement
                val date = taskElement.hideUntilDate
                // id() must not be null here, because !! throws when it is.
                mOnTaskClick?.run(taskElement.id()!!, taskElement is VirtualTaskElement, date, taskElement.hasHiddenChildren())
            }
        }

    }


    /**
     * Binds the same way as a simple task and also adds a long-press listener that expands the
     * task.
     */
    fun onBindParentTaskViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val layoutParams = itemView.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        itemView.layoutParams = layoutParams

        val viewHolder = holder as? ParentTaskViewHolder
        val item = getItem(position)
        val taskElement = item as TaskElement
        val expired = taskElement.section is CompletedTasksSection || taskElement.section is AllCompletedTasksSection
        viewHolder?.bind(taskElement, expired)


        viewHolder?.aroundStarLayout?.setOnClickListener {
            val adapterPosition = viewHolder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                val item = getItem(adapterPosition)
                val taskElement = item as TaskElement
                (taskElement.section as TasksSection).changeStarState(taskElement)
            }
        }

        viewHolder?.mLayoutContainer?.setOnClickListener {
            val adapterPosition = viewHolder.adapterPosition
            if (mOnTaskClick != null && adapterPosition != RecyclerView.NO_POSITION) {
                val item = getItem(adapterPosition)
                val taskElement = item as TaskElement
                // As for simple tasks, the hide-until date is passed.
                val date = taskElement.hideUntilDate
                mOnTaskClick?.run(taskElement.id()!!, taskElement is VirtualTaskElement, date, taskElement.hasHiddenChildren())
            }
        }

        // This listener uses the taskElement captured when the row was bound, not the row's
        // current position. It expands only elements that are not rolled, and it reports the long
        // press as handled only in that case.
        viewHolder?.mLayoutContainer?.setOnLongClickListener { v ->
            if (!taskElement.isRolled) {
                (taskElement.section as StructuralTasksSection).changeExpandState(taskElement)
            }
            !taskElement.isRolled
        }
    }

    /**
     * Serves both type 3 and type 11. Both casts are hard casts and throw on a mismatch.
     */
    fun onBindBlockViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val blockHolder = holder as BlockViewHolder
        val item = getItem(position)
        blockHolder.bind(item as BlockElement)
    }

    /**
     * Passes the delegate's draggyFab and the current isFlat value together with the placeholder
     * element.
     */
    fun onBindFabPlaceHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val fabHolder = holder as FabPlaceHolderViewHolder
        fabHolder.bind(
                getItem(position) as FabPlaceHolderElement
                , dndDelegate.draggyFab
                , isFlat
        )
    }

    /**
     * The local holder hides the parameter of the same name. Both casts throw if the holder or the
     * item is of another class.
     */
    fun onBindCompletedTasks(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as CompletedTasksViewHolder
        holder.bind(getItem(position) as CompletedTasksElement)
    }


}
