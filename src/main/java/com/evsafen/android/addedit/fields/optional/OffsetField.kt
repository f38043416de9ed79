/*
 * Edits a schedule's due-date offset and optional due time, holding both in a DueTemplate built by
 * setData and pushing every change to the OnChangeListener through onSetTemplate. The view must be
 * created after setData, because onViewCreated reads mMode and mTemplate to pick the initial
 * offset text. A picked time flows from mTimeSetListener into the template, then into fillPreview,
 * which shows it and recomputes overlap. Overlap is posted on the event bus as an OFFSET event,
 * and events from other fields only change the warning view here.
 */
package com.evsafen.android.addedit.fields.optional

import android.app.Activity
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.widget.PopupMenu

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.addedit.fields.OptionalFieldContainer
import com.evsafen.android.addedit.fields.OverlapEvent
import com.evsafen.android.date.MlTime
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.logics.DueTemplate
import com.evsafen.android.models.logics.repeat.RepeatTemplate
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.OnTimeSetListener
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.dialogs.DateOffsetMenu

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.core.KoinComponent
import org.koin.core.inject

class OffsetField
    : OptionalFieldContainer(),
    KoinComponent {

    val settings: IMainSettings by inject()

    override val mainIcon: Int = R.drawable.image_bell
    override val overflowMenu = R.menu.menu_set_date

    interface OnChangeListener {
        fun onSetTemplate(template: DueTemplate?)
        fun onDelete()
    }

    var mSchedule: ScheduleEntity? = null
    var mTemplate: DueTemplate? = null
    // 0 makes onViewCreated force a one-day offset, 1 shows the template's own offset; delete
    // resets it to 0.
    var mMode = 0
    var mTextHideUntilDueDate: TextView? = null
    var mTextDueAt: TextView? = null
    var mTextDueAtTitle: TextView? = null
    var mTextOverlap: TextView? = null
    var mOnChangeListener: OnChangeListener? = null

    // True only when the template has no offset (null or 0), both times are set, and the
    // schedule's repeat time falls later in the day than the due time. Example: offset 0, repeat
    // at 18:00 (1080 minutes) and due at 17:00 (1020 minutes) give true. Any nonzero offset gives
    // false whatever the times, and so does a missing template, schedule or starting date.
    val isOverlap: Boolean
        get() {
            val template = mTemplate ?: return false
            val entity = mSchedule ?: return false
            val starting = entity.starting ?: return false
            val repeatTemplate =
                RepeatTemplate(
                        entity.repeatRegular,
                    starting
                )
            val time = repeatTemplate.time
            val templateTime = template.time
            return if (template.offset != null && template.offset != 0) {
                false
            } else {
                time != null && templateTime != null
                    && time.minutesFromDayStart > templateTime.minutesFromDayStart
            }
        }

    // On a choice the text is updated, the offset is stored and pushed to the listener, and
    // overlap is recomputed with the new offset; nothing happens once the context reference is
    // gone.
    fun onHideUntilDueDateClick() {
        val context = mContext?.get() ?: return
        DialogUtils.showDateOffsetMenuDialog(
            object : DateOffsetMenu.HideUntilDueDateListener {
                override fun onSet(dateOffset: Int) {
                    setTextHideUntil(dateOffset)
                    setDateOffset(dateOffset)
                    changeOverlap(isOverlap)
                }
            },
                (context as Activity).fragmentManager
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        root: FieldRootLayout
    ): View {
        // Registered here so handleUpdateOverlap receives OverlapEvents once the view exists.
        Utils.registerEventBus(this)
        return super.onCreateView(inflater, root)
    }

    override fun onCreateContainer(
        inflater: LayoutInflater,
        root: ViewGroup
    ): View {
        return inflater.inflate(
                R.layout.layout_due_date_schedule, root, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        mTextHideUntilDueDate = view.findViewById(R.id.hide_until_due_date)
        mTextDueAt = view.findViewById(R.id.task_time)
        mTextDueAtTitle = view.findViewById(R.id.timing_title_due_date)
        mTextOverlap = view.findViewById(R.id.overlap)
        mTextHideUntilDueDate?.setOnClickListener {
            onHideUntilDueDateClick()
        }
        // initViews shows the template's current offset and time first; mode 0 then overwrites the
        // offset with 1 and pushes that to the listener.
        initViews()
        when (mMode) {
            0 -> {
                setTextHideUntil(1)
                setDateOffset(1)
            }
            1 -> setHideUntilText()
        }
    }

    override fun onMenuItemClickListener(): PopupMenu.OnMenuItemClickListener {
        return PopupMenu.OnMenuItemClickListener { item ->
            val context = mContext?.get() ?: return@OnMenuItemClickListener false
            when (item.itemId) {
                R.id.menu_element_set_due_at -> {
                    // Offers 17:00 as the starting time; the choice arrives in mTimeSetListener.
                    DialogUtils.showTimePicker(context, mTimeSetListener,
                            MlTime(17, 0))
                    return@OnMenuItemClickListener false
                }
                R.id.menu_element_delete -> {
                    // Overlap is cleared and posted before delete so other fields stop showing the
                    // warning.
                    changeOverlap(false)
                    delete()
                    return@OnMenuItemClickListener false
                }
                R.id.menu_element_delete_time -> {
                    // Only the time is cleared, so the offset survives and the listener gets the
                    // same template object back.
                    mTemplate?.clearTime()
                    mOnChangeListener?.onSetTemplate(mTemplate)
                    mTextDueAt?.visibility = View.GONE
                    mTextDueAtTitle?.visibility = View.GONE
                    changeOverlap(false)
                    return@OnMenuItemClickListener false
                }
            }
            // Every branch returns false, so no click is reported as consumed.
            false
        }
    }

    override fun onShowOverflowMenu(popupMenu: PopupMenu) {
        mTemplate?.let { template ->
            val setTimeMenuItem = popupMenu.menu.getItem(0)
            setTimeMenuItem.isEnabled = template.timeIsEmpty()
            val clearTimeMenuItem = popupMenu.menu.getItem(1)
            clearTimeMenuItem.isEnabled = !template.timeIsEmpty()
        }
    }

    override fun onContentClick() {
        onHideUntilDueDateClick()
    }

    val mTimeSetListener: OnTimeSetListener = object : OnTimeSetListener() {
        override fun onSet(view: TimePicker, time: MlTime) {
            // setDueAtText then shows the new time and recomputes overlap through fillPreview.
            mTemplate?.time = time
            mOnChangeListener?.onSetTemplate(mTemplate)
            setDueAtText()
        }
    }

    override fun delete() {
        super.delete()
        // The listener sees the cleared template before onDelete is called.
        mTemplate?.clear()
        mMode = 0
        mOnChangeListener?.onSetTemplate(mTemplate)
        mOnChangeListener?.onDelete()
    }

    fun setData(schedule: ScheduleEntity,
                mode: Int
    ): OffsetField {
        val dueTemplate = DueTemplate(schedule.dueDateOffset, schedule.dueTime)
        // An empty template read from the schedule is replaced by a fresh DueTemplate().
        this.mTemplate = if (dueTemplate.isEmpty()) DueTemplate() else dueTemplate
        this.mSchedule = schedule
        this.mMode = mode
        return this
    }

    fun setOnChangeListener(
        onChangeListener: OnChangeListener
    ): OffsetField {
        this.mOnChangeListener = onChangeListener
        // Called at once so the listener starts with the current template; without a prior setData
        // it receives null.
        onChangeListener.onSetTemplate(mTemplate)
        return this
    }

    /**
     * When something changed overlap - set state in view
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUpdateOverlap(event: OverlapEvent) {
        // OFFSET events are this field's own posts from changeOverlap, so they are skipped; others
        // only update the view and are not posted again.
        if (event.type != OverlapEvent.Type.OFFSET) {
            updateOverlapView(event.value)
        }
    }

    fun setOverlap() {
        // Skipped until onViewCreated binds the overlap view, so setData alone never posts an
        // event.
        if (mTextOverlap != null) {
            changeOverlap(isOverlap)
        }
    }

    fun updateOverlapView(isOverlap: Boolean) {
        val context = mContext?.get() ?: return
        mTextOverlap?.apply {
            visibility =
                    if (isOverlap) View.VISIBLE else View.GONE
            // The click listener is replaced on every call; tapping the visible warning shows the
            // overlap alert.
            setOnClickListener {
                Utils.alert(context, R.string.warning_message_overlap)
            }
        }
    }

    /** Template set functions  */

    fun setDateOffset(offset: Int) {
        mTemplate?.setOffset(offset)
        mOnChangeListener?.onSetTemplate(mTemplate)
    }


    /**
     * Set text in field "Hide until due date"
     *
     * @param day offset of day
     */
    fun setTextHideUntil(day: Int) {
        // The resource is looked up by a name built from the day, e.g. day 1 gives
        // info.action.date.offset.1, so each offset passed in needs a matching string.
        val id = Utils.getResId("info.action.date.offset.$day", "string")
        val textHideUntil = SpannableString(getResString(id))
        textHideUntil.setSpan(UnderlineSpan(), 0, textHideUntil.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mTextHideUntilDueDate?.text = textHideUntil
    }

    fun initViews() {
        setHideUntilText()
        setDueAtText()
    }


    /** layout setting functions  */


    /**
     * Set text in field "Hide until due date"
     */
    fun setHideUntilText() {
        mTemplate?.let {
            // A null offset is shown as offset 0.
            setTextHideUntil(it.offset ?: 0)
        }
    }

    fun setDueAtText() {
        //Show "Due at" field if due time has set
        if (mTemplate == null || !mTemplate!!.timeIsEmpty()) {
            fillPreview()
        }
    }

    fun changeOverlap(isOverlap: Boolean) {
        // Posted first for other fields, then applied locally, since handleUpdateOverlap ignores
        // this field's own OFFSET events.
        Post.overlap(OverlapEvent.Type.OFFSET, isOverlap)
        updateOverlapView(isOverlap)
    }

    fun fillPreview() {
        val context = mContext?.get() ?: return
        val time = mTemplate?.time ?: return
        val dateText = time.formatString(settings.isTimeFormat24)
        mTextDueAt?.text = dateText
        // The picker reopens with the time captured when this preview was filled.
        mTextDueAt?.setOnClickCoroutine {
            DialogUtils.showTimePicker(context, mTimeSetListener, time)
        }
        mTextDueAt?.visibility = View.VISIBLE
        mTextDueAtTitle?.visibility = View.VISIBLE
        // Recomputed because a new due time can change whether the repeat time falls after it.
        setOverlap()
    }
}
