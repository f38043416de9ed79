/*
 * Serves as the base RecyclerView adapter that flattens an ordered list of sections into one row
 * list, maps adapter positions back to items and sections, and re-diffs the rows when anything
 * changes. Each inserted section gets a SectionListener whose onChangeList calls updateList.
 * updateList reloads the empty-state section and runs the diff only while the update block allows
 * it. setPresenter subscribes updateList to the block's unlock event, so a refresh skipped while
 * the block was closed runs once it opens. Binding attaches swipe callbacks that share a global
 * swipe lock and the block's scroll.swipe flag, and hands opened swipes to the owning section.
 */
package com.evsafen.android

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.evsafen.android.dnd.FabPlaceHolderViewHolder
import com.evsafen.android.extensions.copy
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.MessageElement
import com.evsafen.android.models.list.TaskElement
import com.evsafen.android.presenter.FragmentPresenter
import com.evsafen.android.sections.EmptyStateSection
import com.evsafen.android.sections.ISection
import com.evsafen.android.sections.ISectionListener
import com.evsafen.android.services.IUpdateBlock
import com.evsafen.android.tasks.holders.BottomPaddingViewHolder
import com.evsafen.android.tasks.holders.CompletedTasksViewHolder
import com.evsafen.android.tasks.holders.ISwipableHolder
import com.evsafen.android.tasks.holders.LoadMoreViewHolder
import com.evsafen.android.tasks.holders.MessageViewHolder
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.Post
import com.evsafen.android.widgets.NpaLinearLayoutManager
import io.realm.Realm
import org.koin.core.KoinComponent
import timber.log.Timber

abstract class AbstractTuskarrAdapter(mRealm: Realm)
    : AbstractRecyclerAdapter(), ITuskarrAdapter<AbstractListElement>, KoinComponent {

    var mRealm: Realm = mRealm
        private set
    private val rootScope = this.getKoin().rootScope
    var mPresenter: FragmentPresenter<*>? = null
        private set
    var mRecyclerView: RecyclerView? = null
        private set
    var mSections: MutableList<ISection> = mutableListOf()
        private set
    /**
     * A single diff helper, reused by every updateList call.
     */
    private val mlDiffUtil = MlDiffUtilCallback()
    /**
     * Resolved from the Koin root scope on first access, for example the first setPresenter call.
     */
    val updateBlock: IUpdateBlock by lazy {
        rootScope.get<IUpdateBlock>()
    }

    override fun setRealm(realm: Realm) {
        mRealm = realm
    }

    override fun setPresenter(mPresenter: FragmentPresenter<*>?) {
        this.mPresenter = mPresenter
        if (mPresenter != null)
            // The subscription key is this.toString(), so passing a null presenter later
            // unsubscribes under the same key.
            updateBlock.subscribeOnUnlock(this.toString()) {
                updateList()
            }
        else
            updateBlock.unsubscribeFromUnlock(this.toString())
    }

    open fun getItems(): List<AbstractListElement> {
        // Sections are concatenated in list order, and this order defines the positions used by
        // getItem and getSectionForItem. Hidden tasks are included here.
        return mSections.map { it.items }.flatten()
    }

    /**
     * Walks the sections while accumulating their sizes. Example: with sizes 3 and 2, position 4
     * skips the first section (to = 3, from = 3), stops at the second (to = 5), and returns index
     * 4 - (5 - 2) = 1.
     */
    open fun getItem(position: Int): AbstractListElement {
        var from = 0

        mSections.forEach { section ->
            val items = section.items
            val to = from + items.size

            if (to > position)
                return items.get(position - (to - items.size))

            from = to
        }
        // Reached when the position is at or past the total item count.
        throw IllegalArgumentException("Invalid position: $position")
    }

    override fun updateList() {
        getSectionListener().getSection(EmptyStateSection::class.java)?.reload(false)
        if (updateBlock.isAllowed()) {
            Timber.i("Update adapter list")
            // Tasks whose isVisible is false are dropped before diffing, so they get no row.
            mlDiffUtil.calculateDiff(getItems().mapNotNull { if (it is TaskElement && !it.isVisible) null else it }, true, this)
        }
    }

    open fun removeSection(section: ISection) {
        // The removed section keeps its listener, and no list update is triggered.
        mSections.remove(section)
    }

    override fun insertSection(section: ISection) {
        // The listener is set before the section becomes reachable through mSections.
        initSection(section)
        mSections.add(section)
    }

    open fun getSectionForItem(position: Int): ISection {
        // Empty sections are skipped because their to equals from. A position past the end throws
        // below.
        require(position >= 0) { "index can't be negative" }
        var from = 0
        for (i in 0 until mSections.size) {
            val section = mSections.get(i)

            val to = from + section.items.size
            if (to > position) {
                return section
            }

            from = to
        }

        throw IllegalArgumentException("Invalid position: $position")
    }

    override fun updateItem(itemId: String, type: Int) {
        Post.updateWeekBar()

        // Types 100, 102, 103 and 104 reload every section. Any other type reloads only the
        // sections holding items with this id.
        if (listOf(100,
                        102, 103,
                        104).contains(type)) {
            updateAll()
        } else {
            val elements = getItems().copy().filter { it.id() == itemId }
            for (element in elements) {
                val section = element.section
                when (type) {
                    // A child item reloads its section around its parent with true. A top-level
                    // item reloads the whole section with false.
                    101 -> {
                        section?.let {
                            element.parent?.let {
                                section.reload(it, true)
                            } ?: section.reload(false)
                        }
                    }
                    else -> return
                }
            }
            updateAll()
        }
    }

    override fun updateAll() {
        val sections = mSections.copy()
        sections.forEach { section ->
            section.reload(false)
        }
        updateList()
    }

    override fun clear() {
        // Each section is reloaded before the list is emptied. Afterwards getSection finds
        // nothing, so updateList skips the empty-state reload.
        for (section in mSections.copy()) {
            section.reload(false)
        }

        mSections.clear()

        updateList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate = { resId: Int -> LayoutInflater.from(parent.context).inflate(resId, parent, false) }
        // Row types 9, 12, 14, 16 and 17 are built here. Every other view type goes to the
        // subclass.
        return when (viewType) {
            9 -> LoadMoreViewHolder(inflate(R.layout.adapter_item_load_more))
            12 -> BottomPaddingViewHolder(inflate(R.layout.adapter_item_bottom_padding))
            14 -> MessageViewHolder(inflate(R.layout.holder_message_section))
            16 -> FabPlaceHolderViewHolder(inflate(R.layout.adapter_item_draggy_fab))
            17 -> CompletedTasksViewHolder(inflate(R.layout.adapter_item_completed_tasks))
            else -> createTuskarrViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ISwipableHolder) {
            val swipeLayout = holder.swipeLayout
            // The listener is replaced on every bind, and the position is read live from
            // adapterPosition, so a recycled holder never acts on a stale row.
            swipeLayout.setOnSwipeListener(object : SwipeLayout.SwipeListener {
                override fun onStartOpen(layout: SwipeLayout) {
                    // While another row holds the global swipe lock, this opening is closed at
                    // once. Otherwise this row takes the lock and marks scrolling as a swipe.
                    if (DialogUtils.isSwipeBlocked()) {
                        swipeLayout.close()
                    }
                    else {
                        updateBlock.scroll.swipe = true
                        DialogUtils.blockSwipe(true)
                    }
                }

                override fun onClose(layout: SwipeLayout) {
                    updateBlock.scroll.swipe = false
                    DialogUtils.blockSwipe(false)
                    val swipePosition = holder.adapterPosition
                    // A negative adapterPosition means the holder is no longer bound to a row, so
                    // the holder is not updated.
                    if (swipePosition < 0)
                        return

                    // Resets the holder's visual offset to zero after the row closes.
                    holder.onUpdate(0, 0)
                }

                override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {
                    val swipePosition = holder.adapterPosition
                    if (swipePosition < 0)
                        return

                    val element = getItem(swipePosition)
                    // A parent task drags its children with it. Each child task present in the
                    // list gets the same left offset and a row refresh.
                    if (element is TaskElement && element.childrenCount > 0) {
                        element.allChildren
                                .filterIsInstance(TaskElement::class.java)
                                .forEach {
                                    offsetChildrenLayouts(it, leftOffset)
                                }
                    }

                    holder.onUpdate(leftOffset, topOffset)
                }

                override fun onHandRelease(layout: SwipeLayout, xVelocity: Float, yVelocity: Float) {

                }

                override fun onOpen(layout: SwipeLayout) {
                    val swipePosition = holder.adapterPosition
                    if (swipePosition < 0)
                        return

                    val element = getItem(swipePosition)
                    when (layout.dragEdge) {
                        // The element must belong to a section here. A null section throws.
                        SwipeLayout.DragEdge.Left -> element.section!!.onLeftSwipe(element, layout)
                        SwipeLayout.DragEdge.Right -> element.section!!.onRightSwipe(element, layout)
                        else -> {}
                    }

                    // The flag stays set while the row is open and is cleared in onClose.
                    updateBlock.scroll.swipe = true
                }

                override fun onStartClose(layout: SwipeLayout) {

                }
            })
        }

        bindTuskarrViewHolder(holder, position)
    }

    open fun removeAllSections() {
        // Goes through removeSection so that subclass overrides of it still apply.
        mSections.copy().forEach {
            removeSection(it)
        }
    }

    fun offsetChildrenLayouts(element: TaskElement, leftOffset: Int) {
        // A child without a row in getItems keeps its old offset and is not refreshed.
        val index = getItems().indexOf(element)
        if (index == -1)
            return

        element.leftOffset = leftOffset
        notifyItemChanged(index)
    }

    open fun setParameters(recyclerView: RecyclerView) {
        mRecyclerView = recyclerView
    }

    fun initSection(section: ISection) {
        section.setListener(getSectionListener())
    }

    /**
     * Each call builds a new listener. All of them are inner objects that act on this adapter's
     * sections and presenter.
     */
    fun getSectionListener(): ISectionListener = SectionListener()

    inner class SectionListener : ISectionListener {
        override fun onChangeList() {
            Timber.v("Calling: onChangeList")
            updateList()

            Post.updateWeekBar()
        }

        override fun <V : ISection> getSection(clazz: Class<V>): V? {
            // Matches the exact runtime class only, so subclasses of clazz are not found. The
            // first match in section order wins.
            return mSections
                    .filter { it.javaClass == clazz }
                    .map { clazz.cast(it) }
                    .firstOrNull()
        }

        override fun onUpdatePresenter() {
            // The position is captured before the presenter reload and restored afterwards. When
            // nothing is fully visible the position is -1, and no scroll happens.
            val firstVisiblePosition = getFirstVisiblePosition()

            mPresenter?.reload()
            if (firstVisiblePosition != -1)
                mRecyclerView?.scrollToPosition(firstVisiblePosition)
        }
    }

    fun getFirstVisiblePosition(): Int {
        val layoutManager = mRecyclerView?.layoutManager
        return if (layoutManager is NpaLinearLayoutManager) {
            layoutManager.findFirstCompletelyVisibleItemPosition()
        } else {
            // Other layout managers report 0, so onUpdatePresenter scrolls them to the top.
            0
        }
    }

    interface OnMessageClick {
        fun run(type: MessageElement.Type, value: Boolean)
    }
}
