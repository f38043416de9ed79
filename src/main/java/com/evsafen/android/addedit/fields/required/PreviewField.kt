/*
 * Previews the next five occurrences of a schedule as a column of text rows, built from a
 * RepeatTemplate and a DueTemplate. setData creates both templates from a ScheduleEntity, and
 * onViewCreated registers the field on the event bus and draws. The two @Subscribe handlers
 * replace one template on the main thread and redraw. Each draw clears the layout and then either
 * lists only repeat dates or pairs each repeat date with a shifted due date.
 */
package com.evsafen.android.addedit.fields.required

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.RequiredFieldContainer
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.MlTime
import com.evsafen.android.date.formatFullString
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.appContext
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.logics.DueTemplate
import com.evsafen.android.models.logics.repeat.RepeatTemplate
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.Utils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.core.KoinComponent
import org.koin.core.inject

class PreviewField : RequiredFieldContainer(), KoinComponent {

    private var mLayout: LinearLayout? = null

    private var mRepeatTemplate: RepeatTemplate? = null
    private var mDueTemplate: DueTemplate? = null


    override val mainIcon: Int get() {
        return R.drawable.icon_sequences
    }







    override fun onViewCreated(view: View) {

        Utils.registerEventBus(this)
        mLayout = view.findViewById(R.id.preview_main_container)
        draw()

    }

    override fun onCreateContainer(inflater: LayoutInflater, root: ViewGroup): View {
        return inflater.inflate(R.layout.layout_preview, root, false)
    }

    fun draw() {
        mLayout?.removeAllViewsInLayout()

        // A null mDueTemplate takes the second branch, which returns before adding rows, so the
        // layout stays empty.
        if (mDueTemplate?.isEmpty() == true) {
            fillOnlyHUDates()
        } else {
            fillHUAndDueDates()
        }
    }

    fun fillOnlyHUDates() {
        val repeatTemplate = mRepeatTemplate ?: return
        var dateHU = repeatTemplate.startingDate ?: return

        var time: MlTime? = null
        mRepeatTemplate?.let {
            time = it.time
        }

        // Each of the five passes finds the next matching date, then moves one day past it so the
        // next search cannot return the same date.
        for (i in 0..4) {
            dateHU = getNextDate(dateHU)

            mLayout?.addView(createTextView(dateHU, time, R.color.basicPrimary, 0.87f, true))

            dateHU = dateHU.shiftDay(1)
        }
    }

    fun fillHUAndDueDates() {
        val repeatTemplate = mRepeatTemplate ?: return
        var dateHU = repeatTemplate.startingDate ?: return

        val dueTemplate = mDueTemplate ?: return
        // A null offset counts as zero, so the due row shows the repeat date itself.
        val offset = dueTemplate.offset ?: 0

        var dateDue: MlDate? = null

        var hTime: MlTime? = null
        mRepeatTemplate?.let {
            hTime = it.time
        }
        var dTime: MlTime? = null
        mDueTemplate?.let {
            dTime = it.getTime()
        }

        for (i in 0..4) {
            dateHU = getNextDate(dateHU)

            // Offsets of 30 or more shift by whole months using offset % 29, so 30 gives one month
            // earlier. Smaller offsets are days, so 5 gives five days earlier.
            if (offset >= 30) {
                dateDue = dateHU.shiftMonth(-(offset % 29))
            } else {
                dateDue = dateHU.shiftDay(-offset)
            }

            // Each occurrence adds two rows, and only the second gets the bottom padding that
            // separates it from the next pair.
            mLayout?.addView(createTextView(dateDue, hTime, R.color.basicPrimary, 0.87f, false))
            mLayout?.addView(createTextView(dateHU, dTime, R.color.basicDue, 1.0f, true))

            dateHU = dateHU.shiftDay(1)
        }
    }

    fun setData(schedule: ScheduleEntity): PreviewField {
        // A schedule without a starting date leaves any existing templates unchanged.
        val startingMlDate = schedule.starting ?: return this

        val repeatRegularString = schedule.repeatRegular
        mRepeatTemplate = RepeatTemplate(repeatRegularString, startingMlDate)

        mDueTemplate = DueTemplate(schedule)

        return this
    }

    /**
     * The time is appended only when present and is formatted according to
     * settings.isTimeFormat24. Bottom padding is applied only when last is true.
     */
    fun createTextView(date: MlDate, time: MlTime?, colorRes: Int, alpha: Float, last: Boolean): TextView {
        val padding = getResDimen(R.dimen.rec_preview_padding).toInt()

        val stringBuilder = StringBuilder(date.formatFullString())
        if (time != null) {
            stringBuilder.append(", ").append(time.formatString(settings.isTimeFormat24))
        }

        val textView = TextView(appContext)
        textView.text = stringBuilder.toString()
        textView.setTextColor(getResColor(colorRes))
        textView.alpha = alpha
        textView.setPadding(0, 0, 0, if (last) padding else 0)

        return textView
    }

    /**
     * Returns initialDate itself when the repeat template accepts it; otherwise it steps one day
     * at a time to the first later day that checkDate accepts.
     */
    fun getNextDate(initialDate: MlDate): MlDate {
        var date = initialDate
        while (true) {
            if (mRepeatTemplate != null && mRepeatTemplate!!.checkDate(date)) {
                break
            } else {
                date = date.shiftDay(1)
            }
        }

        return date
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUpdateRepeatTemplate(updateRepeat: RepeatTemplateUpdate) {
        mRepeatTemplate = updateRepeat.sRepeatTemplate

        draw()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUpdateDueTemplate(updateDue: DueTemplateUpdate) {
        mDueTemplate = updateDue.sDueTemplate

        draw()
    }

    /**
     * Resolved lazily through Koin on first use, which happens in createTextView.
     */
    val settings: IMainSettings by inject()

    data class RepeatTemplateUpdate(internal var sRepeatTemplate: RepeatTemplate)

    data class DueTemplateUpdate(internal var sDueTemplate: DueTemplate)

    companion object
}
