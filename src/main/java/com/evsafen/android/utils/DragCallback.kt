/*
 * Runs vertical drag-and-drop reordering for a CRecyclerView as an ItemTouchHelper callback, and
 * also drives a "DraggyFab" drag, where a placeholder holder taken from the adapter is moved by
 * motion events passed in through performDraggyFab. All drag progress lives in one DndState value
 * that is replaced through copy on each change: drag type, drop zone, edge-touch flags,
 * placeholder offsets and processing flags. ItemTouchHelper frames arrive through onChildDraw,
 * while performDraggyFab and scrollRecyclerView call draw directly with a MotionEvent, which turns
 * on placeholder stepping, zone intersection and edge scrolling. setCanvas must be called before
 * performDraggyFab or scrollRecyclerView can draw anything, and clearView and cancelDraggyFab
 * return the state to NONE or CANCELLED.
 */
package com.evsafen.android.utils

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.IDragAdapter
import com.evsafen.android.boxes.BoxViewHolder
import com.evsafen.android.contexts.ContextViewHolder
import com.evsafen.android.dnd.DndCallbacks
import com.evsafen.android.dnd.DndState
import com.evsafen.android.dnd.DragType
import com.evsafen.android.dnd.DraggableViewHolder
import com.evsafen.android.dnd.DraggyFab
import com.evsafen.android.dnd.DraggyFabItemAnimator
import com.evsafen.android.dnd.DropZone
import com.evsafen.android.dnd.FabPlaceHolderViewHolder
import com.evsafen.android.extensions.anyOf
import com.evsafen.android.extensions.dp2px
import com.evsafen.android.extensions.onScrolled
import com.evsafen.android.extensions.postDelayed
import com.evsafen.android.schedules.ScheduleViewHolder
import com.evsafen.android.tasks.TaskAdapter
import com.evsafen.android.tasks.holders.BlockViewHolder
import com.evsafen.android.tasks.holders.BottomPaddingViewHolder
import com.evsafen.android.tasks.holders.TaskViewHolder
import com.evsafen.android.widgets.CRecyclerView
import com.evsafen.android.widgets.IDraggableHolder
import com.evsafen.android.widgets.NpaLinearLayoutManager
import kotlin.math.abs
import kotlin.math.sign
import timber.log.Timber

/**
 * The adapter passed in is only a starting value, because it is re-read from recyclerView when
 * selection changes, on each onChildDraw and on each performDraggyFab call.
 */
class DragCallback(
    private var adapter: IDragAdapter?,
    private val recyclerView: CRecyclerView
) : ItemTouchHelper.Callback() {

    /**
     * Set only through setCanvas, and reused for every draw that does not come from
     * ItemTouchHelper.
     */
    private var canvas: Canvas? = null
    /**
     * Holds the first non-zero item height seen after a vertical drag starts, and is passed to the
     * placeholder so its usable height stays stable.
     */
    private var draggyFabVhHeight = 0

    /**
     * Holds the adapter's placeholder holder while a DraggyFab drag is active, and is cleared when
     * a vertical drag ends in clearView.
     */
    private var draggyFabVh: RecyclerView.ViewHolder? = null
    /**
     * Kept so that scroll-driven redraws in scrollRecyclerView can reuse the last touch position.
     */
    private var lastMotionEvent: MotionEvent? = null
    private var dndState = DndState(
        draggyFab = DraggyFab(DraggyFab.State.CANCELLED, DraggyFab.Coordinate(0F, 0F), 0F, 0F, 0F, true),
        dragType = DragType.NONE,
        dropZone = DropZone.UNDEFINED,
        touchOn = DndState.TouchOn(false, false),
        previousMotionEventY = 0F,
        isFirstScroll = true
    )

    /**
     * Holds the optional start and drop listeners, which are replaced one at a time through copy
     * by the two setters.
     */
    private var callbacks = DndCallbacks(null, null)

    val blockedView get() = adapter?.blockedView

    /**
     * Saved list animator, which is non-null only while the DraggyFab animator is installed, and
     * which also acts as the flag that a swap is in progress.
     */
    private var rvAnimator: RecyclerView.ItemAnimator? = null
    private var draggyFabAnimator: DraggyFabItemAnimator? = null

    /**
     * True only while a DraggyFab drag is PERFORMED and the finger rests in an edge zone in a
     * direction the list can still scroll, so at the very top or bottom it turns false.
     */
    private fun isDraggyFabScroll() =
        dndState.let {
            val topScroll = it.touchOn.top && recyclerView.canScrollVertically(-1) // up
            val bottomScroll = it.touchOn.bottom && recyclerView.canScrollVertically(1) // down
            it.draggyFab.state == DraggyFab.State.PERFORMED && ( topScroll || bottomScroll )
        }

    /**
     * The top edge takes priority: if neither edge flag is set, the result is 1, which means
     * downward.
     */
    private fun getScrollSign() = if (dndState.touchOn.top) -1 else 1

    /**
     * Uses the top of the window's visible display frame as the status bar offset, and requires
     * realContext to be an Activity because otherwise the cast throws.
     */
    private fun getStatusBarHeight(): Float {
        val rectangle = Rect()
        val activity = recyclerView.realContext as Activity
        val window = activity.window
        window.decorView.getWindowVisibleDisplayFrame(rectangle)
        return rectangle.top.toFloat()
    }

    /**
     * startDraggyFab calls this only when rvAnimator is null, so a second start cannot overwrite
     * the saved animator with the DraggyFab one.
     */
    private fun swapRvAnimatorToDraggyFabAnimator() {
        rvAnimator = recyclerView.itemAnimator
        if (draggyFabAnimator == null) {
            draggyFabAnimator = DraggyFabItemAnimator(draggyFabVh)
        }
        recyclerView.itemAnimator = draggyFabAnimator
    }

    private fun restoreRvAnimator() {
        recyclerView.itemAnimator = rvAnimator
        rvAnimator = null
        draggyFabAnimator = null
    }

    /**
     * Swipe flags are always 0, so only up and down drags are offered, and a holder that is
     * detached (position -1) or not draggable gets no movement at all.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {

        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val needToLock = viewHolder.adapterPosition == -1 || !isDraggable(viewHolder)
        val movementFlags = if (needToLock) 0 else dragFlags
        return ItemTouchHelper.Callback.makeMovementFlags(movementFlags, 0)
    }

    /**
     * Incomplete tasks can always be dragged, and completed ones only when the adapter is a
     * TaskAdapter with forbidden set. Any other holder can be dragged only if it is a box, context
     * or schedule holder.
     */
    private fun isDraggable(holder: RecyclerView.ViewHolder) =
        if (holder is TaskViewHolder) {
            !holder.isCompleted || (adapter as? TaskAdapter)?.forbidden == true
        } else {
            holder.anyOf(
                BoxViewHolder::class,
                ContextViewHolder::class,
                ScheduleViewHolder::class
            )
        }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Re-reads the adapter because the list may have been given a new adapter since this
        // callback was built.
        adapter = recyclerView.adapter as? IDragAdapter
        adapter?.onSelectedChanged(viewHolder, actionState)
    }

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        adapter = this.recyclerView.adapter as? IDragAdapter
        // Clears the accumulated placeholder offset on each ItemTouchHelper frame, so dy from an
        // earlier DraggyFab step does not leak into normal dragging.
        dndState = dndState.copy(
            draggyFab = dndState.draggyFab.copy(
                dy = 0F
            )
        )
        draw(
            canvas = canvas,
            view = recyclerView,
            dX = dX,
            dY = dY,
            holder = viewHolder,
            actionState = actionState,
            isCurrentlyActive = isCurrentlyActive
        )
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // The list's own animator comes back even when a FAB drag ends before the 30 px threshold.
        if (rvAnimator != null) restoreRvAnimator()
        // Drags that never crossed the 30 px vertical threshold leave the state untouched and do
        // not notify the adapter or the drop listener.
        if (dndState.dragType != DragType.VERTICAL ) return


        // Resets everything except previousMotionEventY, vhY and isFirstScroll, so the adapter
        // then receives drop zone UNDEFINED and state CANCELLED.
        dndState = dndState.copy(
            draggyFab = dndState.draggyFab.copy(
                state = DraggyFab.State.CANCELLED,
                dy = 0F
            ),
            dragType = DragType.NONE,
            dropZone = DropZone.UNDEFINED,
            touchOn = DndState.TouchOn(false, false)
        )
        draggyFabVh = null
        draggyFabVhHeight = 0
        // Only the horizontal translation is reset here, and the vertical offset is left to
        // super.clearView above.
        viewHolder.itemView.translationX = 0F

        adapter?.apply {
            onVerticalDragItemDrop(viewHolder)
            onUpdateZone(viewHolder, dndState.dropZone)
            onDraggyFabEvent(dndState.draggyFab.state)
        }

        callbacks.onDrop?.invoke()
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {

        // Blocks moves before vertical mode starts, so a tiny jitter under 30 px cannot reorder
        // items.
        if (dndState.dragType != DragType.VERTICAL) return false

        val adapter = adapter
        // The dragged holder may already be detached, and in that case the placeholder's position
        // stands in for it.
        val fromPos = getPosition(viewHolder, true)
        val toPos = getPosition(target, false)
        return if (fromPos == toPos) {
            Timber.e("TaskViewHolder can't be moved with itself. Position: $fromPos")
            false
        } else if ( dndState.draggyFab.state == DraggyFab.State.PERFORMED && !dndState.draggyFab.isProcessed ) {
            Timber.w("Can't move DraggyFAB, because it isn't processed yet.")
            false
        } else if (adapter is TaskAdapter && adapter.forbidden) {
            Timber.w("Can't move item, because DND is forbidden.")
            false
        } else {
            // The adapter's own result decides only whether the zone is re-sent, and true is
            // returned whenever the swap got past the guards.
            if (adapter != null && adapter.onItemMove(fromPos, toPos)) {
                adapter.onUpdateZone(viewHolder, dndState.dropZone)
            }
            true
        }
    }

    private fun getPosition(holder: RecyclerView.ViewHolder, isCurrentHolder: Boolean): Int {
        val fabPos = adapter?.placeViewHolder?.adapterPosition
        // For example, if the dragged holder reports -1 and the placeholder sits at position 7,
        // the move starts from 7. Target holders always use their own position.
        return if (isCurrentHolder && holder.adapterPosition == -1 && fabPos != null) {
            fabPos
        } else {
            holder.adapterPosition
        }
    }

    override fun isLongPressDragEnabled() = true

    override fun isItemViewSwipeEnabled() = true

    /**
     * Ignores elapsed time and gives a fixed step in the out-of-bounds direction. For example,
     * viewSizeOutOfBounds -50 gives sign -1, so the step is -15 px, or -30 px during a DraggyFab
     * edge scroll.
     */
    override fun interpolateOutOfBoundsScroll(recyclerView: RecyclerView, viewSize: Int, viewSizeOutOfBounds: Int, totalSize: Int, msSinceStartScroll: Long): Int {
        val direction = sign(viewSizeOutOfBounds.toFloat()).toInt()

        return if (isDraggyFabScroll()) direction * 30
        else direction * 15

    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {}

    /**
     * Entry point for an external drag, to be called with each motion event, where dragStartY is
     * where the drag began and firstTouchY is the touch offset inside the dragged view.
     */
    fun performDraggyFab(recyclerView: RecyclerView, motionEvent: MotionEvent,  dragStartY: Float, firstTouchY: Float) {
        lastMotionEvent = motionEvent
        dndState = dndState.copy(
            draggyFab = dndState.draggyFab.copy(
                firstTouchY = firstTouchY
            )
        )

        // A repeated event at the same x and y is dropped before any drawing happens.
        if (!updateDraggyFabCoordinate(motionEvent.x, motionEvent.y)) return // no movement

        adapter = this.recyclerView.adapter as? IDragAdapter

        // Fetches the placeholder again when none is held, when it was detached, or when the
        // adapter now supplies a different one during a PERFORMED drag.
        if (needToInitDraggyFabVh) { initDraggyFabVh() }

        // Returns when there is no placeholder, and a placeholder that is not a
        // DraggableViewHolder makes this cast throw.
        val draggyFabVh = this.draggyFabVh as DraggableViewHolder? ?: return


        draggyFabVh.setAlpha(IDraggableHolder.Opacity.NORMAL)



        // Starts only once per drag, and not while a vertical ItemTouchHelper drag is in progress.
        if (needToStartDraggyFab) { startDraggyFab() }


        // During an edge scroll the onScrolled loop redraws instead, so drawing here as well would
        // place the holder twice.
        if (canvas != null && !isDraggyFabScroll()) {
            // Turns the touch into an offset from the holder's own position. For example,
            // dragStartY 500, holder y 300, list y 100, firstTouchY 50 and event y 60 give dY 110.
            draw(
                canvas = canvas!!,
                view = recyclerView,
                dY = dragStartY - draggyFabVh.y
                        - recyclerView.y // if RV is positioned lower than 0, it's like there are empty space above
                        - firstTouchY
                        + motionEvent.y,
                holder = draggyFabVh,
                actionState = ItemTouchHelper.ACTION_STATE_DRAG,
                isCurrentlyActive = true,
                event = motionEvent,
                relativeRawY = motionEvent.rawY - recyclerView.y
            )
        }
    }

    /**
     * Returns true only when the point differs from the stored one, and stores it in that case.
     */
    private fun updateDraggyFabCoordinate(x: Float, y: Float): Boolean {
        val coordinate = DraggyFab.Coordinate(x, y)
        val dif = coordinate != dndState.draggyFab.coordinate
        if (dif) dndState = dndState.copy(
            draggyFab = dndState.draggyFab.copy(
                coordinate = coordinate
            )
        )
        return dif
    }

    private inline val needToInitDraggyFabVh get() =
        draggyFabVh == null
            || draggyFabVh?.adapterPosition == -1
            || dndState.draggyFab.state == DraggyFab.State.PERFORMED && draggyFabVh != adapter?.placeViewHolder

    private fun initDraggyFabVh() {
        Timber.e("FVH: Init DraggyFAB view holder")

        draggyFabVh = adapter?.placeViewHolder
        // The animator is created here or during the swap, whichever comes first, and it receives
        // the current placeholder.
        if (draggyFabAnimator == null)  draggyFabAnimator = DraggyFabItemAnimator(draggyFabVh)
        draggyFabVh?.let { draggyFabAnimator!!.setPlaceHolder(it) }
    }

    private inline val needToStartDraggyFab get() =
        dndState.draggyFab.state != DraggyFab.State.PERFORMED && dndState.dragType == DragType.NONE

    /**
     * isProcessed is set to false so that the next draw places the dragged item once, through
     * processDraggyFab, before any moves are accepted.
     */
    private fun startDraggyFab() {
        dndState = dndState.copy(
            draggyFab = dndState.draggyFab.copy(
                state = DraggyFab.State.PERFORMED,
                isProcessed = false
            )
        )
        adapter?.onDraggyFabEvent(dndState.draggyFab.state)
        if (rvAnimator == null) swapRvAnimatorToDraggyFabAnimator()
        Timber.d("Started")
    }

    fun cancelDraggyFab() {
        // Repeated cancels do nothing, so the adapter hears CANCELLED only once.
        if (dndState.draggyFab.state == DraggyFab.State.CANCELLED) return

        draggyFabVh = adapter?.placeViewHolder
        dndState = dndState.copy(
            draggyFab = dndState.draggyFab.copy(
                state = DraggyFab.State.CANCELLED,
                isProcessed = true
            ),
            previousMotionEventY = 0F
        )
        adapter?.onDraggyFabEvent(dndState.draggyFab.state)
        draggyFabVh?.let { clearDraggyFabVh(it) }
        // Rebuilds all rows after the placeholder has been collapsed and cleared.
        resetRvAdapter(recyclerView)
        Timber.d("Cancelled")

    }

    private fun clearDraggyFabVh(holder: RecyclerView.ViewHolder) {

        // Collapses the placeholder to zero height before the shared end-of-drag cleanup runs on
        // it.
        holder.itemView.layoutParams?.height = 0
        clearView(recyclerView, holder)
    }

    /**
     * Detaching and reattaching the same adapter makes the list rebind all of its rows. The first
     * visible position is restored only when the layout manager is an NpaLinearLayoutManager.
     */
    private fun resetRvAdapter(view: RecyclerView) {
        val layoutManager = view.layoutManager as? NpaLinearLayoutManager
        val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition()
        val rvAdapter = view.adapter
        view.adapter = null
        view.adapter = rvAdapter
        if (firstVisiblePosition != null) view.scrollToPosition(firstVisiblePosition)
    }

    fun setCanvas(canvas: Canvas) {
        this.canvas = canvas
    }

    fun setOnStartDragListener(listener: (() -> Unit)?) {
        callbacks = callbacks.copy(onStartDrag = listener)
    }

    fun setOnDropListener(listener: (() -> Unit)?) {
        callbacks = callbacks.copy(onDrop = listener)
    }

    /**
     * Shared frame step for both drag kinds. A frame can end early after placing the dragged item
     * or after stepping the placeholder, and otherwise it updates the zone, adjusts dY for edge
     * scrolling and hands off to the default drawing.
     */
    fun draw(
        canvas: Canvas,
        view: RecyclerView,
        holder: RecyclerView.ViewHolder,
        dX: Float = 0F,
        dY: Float,
        event: MotionEvent? = null,
        relativeRawY: Float = 0F,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {

        // Computed once at the start, so the whole frame uses one answer even though checkScroll
        // changes the edge flags.
        val isDraggyFabScroll = isDraggyFabScroll()

        // For example, dY -29 keeps the type NONE, while dY -30 switches to VERTICAL and notifies
        // the adapter and the start listener.
        if (needToInitVerticalDrag(dY)) initVerticalDrag(holder)

        fixDraggyFabVhHeight(holder)

        val position = holder.adapterPosition

        // Runs only for the placeholder, and only while it is detached or not yet processed. A
        // successful placement ends the frame.
        if (needToProcessDraggyFab(isDraggyFabScroll, holder, position)) {
            if (processDraggyFab(view, relativeRawY)) return
        }

        // A placeholder step swaps it with a neighbour, so the rest of the frame is skipped.
        if (tryToMoveDraggyFabHolder(view, holder, event, position, dY)) {
            tryToUpdateDraggyFabVhHeight()
            return
        }

        if (allowToUpdateZone(isDraggyFabScroll, dY)) tryToUpdateZone(holder, event, dY)

        // Only event-driven draws go through edge detection, and ItemTouchHelper frames keep their
        // dY.
        val newDy = if (event != null) checkScroll(view, event, dY) else dY

        tryToUpdateDraggyFabVhHeight()

        if (holder is DraggableViewHolder) {
            if ( holder.height == 0 ) holder.updateSize()
        }


        // During a DraggyFab edge scroll the default translation is skipped, and the holder's y is
        // pinned by setDraggyFabVhYonScroll instead.
        if (!isDraggyFabScroll) {
            super.onChildDraw(canvas, view, holder, dX, newDy, actionState, isCurrentlyActive)
            return
        }
    }

    private fun needToInitVerticalDrag(dY: Float) =
        dndState.dragType == DragType.NONE && abs(dY) >= 30

    private fun initVerticalDrag(holder: RecyclerView.ViewHolder) {
        dndState = dndState.copy(dragType = DragType.VERTICAL)
        adapter?.onStartDrag(dndState.dragType, holder)

        draggyFabVhHeight = 0

        callbacks.onStartDrag?.invoke()
    }

    /**
     * Keeps the first non-zero height, so later frames with a collapsed holder do not overwrite
     * it.
     */
    private fun fixDraggyFabVhHeight(holder: RecyclerView.ViewHolder) {
        val vhHeight = holder.itemView.height
        val fixVhHeight = draggyFabVhHeight == 0 && vhHeight != 0
        if ( fixVhHeight  ) draggyFabVhHeight = vhHeight
    }

    private fun needToProcessDraggyFab(isDraggyFabScroll: Boolean, holder: RecyclerView.ViewHolder, position: Int) =
        !isDraggyFabScroll && holder == draggyFabVh && (position == -1 || !dndState.draggyFab.isProcessed)

    /**
     * Looks for the row under the right edge at the given y, moves the dragged item to that row's
     * position and marks the placeholder as processed. If no row is there, it returns false and
     * the frame goes on.
     */
    private fun processDraggyFab(view: RecyclerView, rawY: Float) : Boolean {
        view.findChildViewUnder(view.width.toFloat(), rawY)?.let {
            view.findContainingViewHolder(it)?.let { itemHolder ->
                val position = itemHolder.adapterPosition
                adapter?.moveDragItem(position)
                dndState = dndState.copy(
                    draggyFab = dndState.draggyFab.copy(
                        isProcessed = true
                    )
                )
                return true
            }
        }
        return false
    }

    private fun tryToUpdateDraggyFabVhHeight() {
        (draggyFabVh as? FabPlaceHolderViewHolder)?.updateValuableHeight(draggyFabVhHeight)
    }

    private fun allowToUpdateZone(isDraggyFabScroll: Boolean, dY: Float) =
        !isDraggyFabScroll && dndState.dragType == DragType.VERTICAL && dY != 0F

    /**
     * Returns UPPER when an ItemTouchHelper frame moves upward (dY < 0), or when an event-driven
     * frame finds the upper neighbour's bottom edge below the placeholder's y. Everything else is
     * LOWER, and the adapter is told only when the zone changes.
     */
    private fun tryToUpdateZone(holder: RecyclerView.ViewHolder, event: MotionEvent?, dY: Float) {
        val upperHolder = adapter?.getItemHolder(adapter?.getUpperHolderElementId(holder))
        val intersection = if (upperHolder != null  && draggyFabVh != null) {
            val upperHolderY = upperHolder.itemView.y
            val fabY = draggyFabVh?.itemView?.y!!
            val upperHolderBottomY = upperHolderY + upperHolder.itemView.height
            upperHolderBottomY > fabY
        } else false

        val zone = if (event == null && dY < 0 || event != null && intersection) DropZone.UPPER_ZONE else DropZone.LOWER_ZONE

        if (dndState.dropZone != zone) {
            dndState = dndState.copy(dropZone = zone)
            adapter?.onUpdateZone(holder, dndState.dropZone)
        }
    }

    /**
     * Converts the touch to list-local y and sets the edge flags from it. For example, rawY 200,
     * status bar 60 and list y 100 give 40, which marks top if SCROLL_ZONE_SIZE were 84, and on a
     * 1000 px list marks bottom only when 1000 minus y falls under the zone size.
     */
    private fun checkScroll(view: RecyclerView, event: MotionEvent, dY: Float): Float {
        val rawY = event.rawY
        val statusBarY = getStatusBarHeight()
        val computedY = rawY - statusBarY - view.y
        var newDY = dY

        dndState = dndState.copy(
            draggyFab = dndState.draggyFab.copy(
                vhY = computedY - dndState.draggyFab.firstTouchY
            ),
            touchOn = DndState.TouchOn(
                top = computedY < SCROLL_ZONE_SIZE,
                bottom = view.height - computedY < SCROLL_ZONE_SIZE
            )
        )


        // Leaving the edge-scroll state re-arms the one-time correction, so each new edge scroll
        // gets one jump.
        if (!isDraggyFabScroll() ) {
            dndState = dndState.copy(isFirstScroll = true)
        } else if (dndState.isFirstScroll) {
            newDY = fixDraggyFabTwitch()
        }

        dndState = dndState.copy(previousMotionEventY = event.y)

        return newDY
    }

    /**
     * On the first frame of an edge scroll, scrolls 30 px toward the edge and returns an offset
     * that includes it. For example, at the top with vhY 120 and dy 10, the list scrolls -30 and
     * the new dy is 100.
     */
    private fun fixDraggyFabTwitch() : Float {
        val step = 30 * getScrollSign()
        recyclerView.scrollBy(0, step)
        val newDy = dndState.draggyFab.vhY + dndState.draggyFab.dy + step
        dndState = dndState.copy(
            draggyFab = dndState.draggyFab.copy(
                dy = newDy
            ),
            isFirstScroll = false
        )
        return newDy
    }

    /**
     * The direction comes from the top edge flag or from upward finger travel since the last
     * event. Holders that are not draggable never step.
     */
    private fun tryToMoveDraggyFabHolder(view: RecyclerView, holder: RecyclerView.ViewHolder, event: MotionEvent?, position: Int, dY: Float) =
        if (dndState.draggyFab.state == DraggyFab.State.PERFORMED && event != null) {

            when {
                (holder is DraggableViewHolder) && (dndState.touchOn.top || event.y < previousY()) -> {    // move up
                    tryToMoveDraggyFabHolderUp(view, holder, position, dY)
                }

                (holder is DraggableViewHolder) -> {                                                    // move down
                    tryToMoveDraggyFabHolderDown(view, holder, position, dY)
                }

                else -> false
            }
        } else false

    /**
     * Returning 0 during an edge scroll makes the upward comparison depend in practice on the top
     * edge flag alone.
     */
    private fun previousY() = if (isDraggyFabScroll()) 0F else dndState.previousMotionEventY

    /**
     * Swaps with the row above and shifts the translation by that row's height. For example,
     * translationY -100 and an upper height of 80 give -20.
     */
    private fun tryToMoveDraggyFabHolderUp(view: RecyclerView, holder: DraggableViewHolder, position: Int, dY: Float): Boolean {
        view.findViewHolderForAdapterPosition(position - 1)?.let {
            val upperHolder =
                if ( it is BottomPaddingViewHolder ) skipBottomPaddingUpperElement(holder, it, view, position, dY)
                    ?: return false
                else it

            val upperElementHeight = when (upperHolder) {
                is DraggableViewHolder -> upperHolder.height
                is BlockViewHolder -> upperHolder.layoutBlock?.height
                else -> null
            } ?: 0

            val newY = holder.itemView.translationY + upperElementHeight

            if (canMoveUp(holder, upperHolder, upperElementHeight, dY) && onMove(view, holder, upperHolder)) {
                move(holder, newY)
                return true
            }
        }
        return false
    }

    /**
     * If moving past the padding row succeeds, the holder is shifted by its height plus dY and the
     * row two positions up becomes the target. Otherwise the padding row itself is returned.
     */
    private fun skipBottomPaddingUpperElement(holder: DraggableViewHolder, holder1: BottomPaddingViewHolder, view: RecyclerView, position: Int, dY: Float): RecyclerView.ViewHolder? {
        return if (onMove(view, holder, holder1)) {
            holder.setTranslationY(holder.height + dY)
            view.findViewHolderForAdapterPosition(position - 2)
        } else {
            holder1
        }
    }

    /**
     * Requires the finger to have travelled at least the neighbour's full height upward (height 80
     * needs dY <= -80), a non-zero height, a neighbour that is on screen, and no block row at
     * position 0.
     */
    private fun canMoveUp(holder: DraggableViewHolder, holder1: RecyclerView.ViewHolder, height: Int, dY: Float) =
        (holder1 !is BlockViewHolder || holder1.adapterPosition != 0) &&
                holder1 != holder
                && height != 0
                && dY <= -height
                && holder1.itemView.y >= 0

    private fun tryToMoveDraggyFabHolderDown(view: RecyclerView, holder: DraggableViewHolder, position: Int, dY: Float) : Boolean {
        view.findViewHolderForAdapterPosition(position + 1)?.let {
            if (it is BottomPaddingViewHolder) return false

            val nextElementHeight = when (it) {
                is DraggableViewHolder -> it.height
                is BlockViewHolder -> it.layoutBlock?.height
                else -> null
            } ?: 0

            // Subtracting the lower row's height keeps the holder under the finger after it moves
            // one slot down.
            val newY = holder.itemView.translationY - nextElementHeight

            if (canMoveDown(holder, it, nextElementHeight, dY) && onMove(view, holder, it)) {
                move(holder, newY)
                return true
            }
        }
        return false
    }

    /**
     * Downward needs strictly more travel than the height (height 80 needs dY 81), and the
     * neighbour must fit within the list height.
     */
    private fun canMoveDown(holder: DraggableViewHolder, holder1: RecyclerView.ViewHolder, height: Int, dY: Float) =
        holder1 != holder
                && height != 0
                && holder1.itemView.y + height <= recyclerView.height
                && dY > height

    /**
     * Stores the new offset in dy before translating, so later scroll steps build on it.
     */
    private fun move(holder: DraggableViewHolder, newY: Float) {
        dndState = dndState.copy(
            draggyFab = dndState.draggyFab.copy(
                dy = newY
            )
        )
        holder.setTranslationY(newY)
    }

    /**
     * Runs one edge-scroll step: scrolls 15 px toward the touched edge, adds the step to dy, pins
     * the placeholder to vhY and redraws with the last event.
     */
    fun scrollRecyclerView(dx: Int) {
        if (draggyFabVh != null && canvas != null) {
            val step = 15 * getScrollSign()
            recyclerView.scrollBy(dx, step)

            dndState = dndState.copy(
                draggyFab = dndState.draggyFab.copy(
                    dy = dndState.draggyFab.dy + step
                )
            )

            setDraggyFabVhYonScroll()

            draw(
                canvas = canvas!!,
                view = recyclerView,
                holder = draggyFabVh!!,
                actionState = ItemTouchHelper.ACTION_STATE_DRAG,
                dX = dx.toFloat(),
                dY = dndState.draggyFab.dy,
                isCurrentlyActive = true,
                event = lastMotionEvent
            )

            // Once the list cannot scroll further toward the touched edge, the placeholder is
            // pinned again after the redraw.
            if ((dndState.touchOn.top && !recyclerView.canScrollVertically(-1))
                || (dndState.touchOn.bottom && !recyclerView.canScrollVertically(1))
            ) { setDraggyFabVhYonScroll() }
        }
    }

    private fun setDraggyFabVhYonScroll() {
        draggyFabVh?.itemView?.apply {
            this ?: return
            y = dndState.draggyFab.vhY
        }
    }

    companion object {
        /**
         * Height in pixels of the top and bottom bands that start edge scrolling.
         */
        val SCROLL_ZONE_SIZE = 32.dp2px
    }

    init {
        // Each scroll either clears the placeholder offsets or, during a DraggyFab edge scroll,
        // hands the next step to postDelayed. scrollBy then fires this listener again, so
        // scrolling repeats until isDraggyFabScroll turns false.
        recyclerView.onScrolled { _, dx, dy ->

            if (dy != 0) {
                if (!isDraggyFabScroll()) {
                    dndState = dndState.copy(
                        draggyFab = dndState.draggyFab.copy(
                            vhY = 0F,
                            dy = 0F
                        )
                    )
                } else {
                    postDelayed(0, "DraggyFab scroll") { scrollRecyclerView(dx) }
                }
            }
        }
    }
}
