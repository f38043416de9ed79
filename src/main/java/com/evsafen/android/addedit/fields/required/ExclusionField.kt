/*
 * Shows a schedule's maxclusion date and its exclusion dates in a row that is visible only when
 * the debug settings enable it. setData must run before onViewCreated, because it stores the
 * maxclusion and the prebuilt exclusion text that onViewCreated writes into the two text views.
 * onCreateContainer only inflates the layout.
 */
package com.evsafen.android.addedit.fields.required

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.RequiredFieldContainer
import com.evsafen.android.date.MlDate
import com.evsafen.android.date.formatFullString
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.utils.IDebugSettings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.koin.core.KoinComponent
import org.koin.core.inject

class ExclusionField : RequiredFieldContainer(), KoinComponent {
    private val debugSettings: IDebugSettings by inject()

    override val mainIcon: Int = 0

    private var mTextMaxclusion: TextView? = null
    private var mTextExclusion: TextView? = null
    private var mExclusions: String? = null
    private var mMaxclusion: MlDate? = null

    override fun onViewCreated(view: View) {
        mTextExclusion = view.findViewById(R.id.textExclusion)
        mTextMaxclusion = view.findViewById(R.id.textMaxclusion)

        val maxclusion = mMaxclusion?.formatFullString()

        // Only visibility depends on the debug flag; the texts below are filled either way.
        view.visibility = if (debugSettings.showExclusion) View.VISIBLE else View.GONE

        mTextMaxclusion?.text = String.format(R.string.info_text_maxclusion.getResString(), maxclusion)
        mTextExclusion?.text = mExclusions
    }

    override fun onCreateContainer(inflater: LayoutInflater, root: ViewGroup): View {
        return inflater.inflate(R.layout.layout_exclusion, root, false)
    }

    fun setData(entity: ScheduleEntity): ExclusionField {
        mMaxclusion = entity.maxclusion
        mExclusions = ""
        val sb = StringBuilder()
        val exclusions = entity.exclusions
        // Each date is printed as a two-digit day, a two-digit month and a four-digit year joined
        // by dots, in the formatter's default time zone.
        val dateFormat =  SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH)

        val exclusionDates = mutableListOf<MlDate>()
        val uniqueExclusions = exclusions.mapNotNull { it.date }
            .filter<MlDate> {
                    mlDate -> !exclusionDates.contains(mlDate)
            }
        val lastItem = uniqueExclusions.lastOrNull()
        uniqueExclusions.forEach {
            exclusionDates.add(it)
            sb.append(dateFormat.format(Date(it.timeStamp)))
            // The separator is skipped for the date equal to the last one, so the text has no
            // trailing newline.
            if (it != lastItem) sb.append("\n")
        }

        mExclusions = sb.toString()
        // Example: two dates give a first line reading Exclusions: followed by each date on its
        // own line, while an empty list gives the single line No exclusions.
        mExclusions = if (mExclusions.orEmpty().isNotEmpty()) "Exclusions:\n$mExclusions" else "No exclusions"

        return this
    }
}
