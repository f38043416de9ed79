/*
 * Lets the user view and edit the quiet-hours settings. onCreate fills the checkbox and both time
 * labels from the injected settings, then attaches listeners that write each change back to
 * settings as soon as it is made, with no separate save or cancel step. Tapping a time opens a
 * picker seeded with the stored value. On set, the picker stores the new time and redraws that
 * label in the current 12- or 24-hour format.
 */
package com.evsafen.android.widgets.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.widget.AppCompatCheckBox

import com.evsafen.android.R
import com.evsafen.android.date.MlTime
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.fixDialogWidth
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.OnTimeSetListener

import org.koin.core.KoinComponent
import org.koin.core.inject

class QuietHoursDialog(
        val activity: Activity
) : Dialog(activity), KoinComponent {
    /**
     * Resolved lazily through Koin, so the lookup happens on first access in onCreate.
     */
    val settings: IMainSettings by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_quiet_hours)
        window?.apply { fixDialogWidth(activity) }
        findViewById<AppCompatCheckBox>(R.id.active).isChecked = settings.quietHoursActive
        findViewById<TextView>(R.id.fromTime).text = settings.quietHoursFrom.formatString(settings.isTimeFormat24)
        findViewById<TextView>(R.id.toTime).text = settings.quietHoursTo.formatString(settings.isTimeFormat24)

        // The listener is attached only after the checkbox was filled above, so loading the stored
        // value does not write it straight back to settings.
        findViewById<AppCompatCheckBox>(R.id.active).setOnCheckedChangeListener { _, isChecked ->
            settings.quietHoursActive = isChecked
        }
        findViewById<TextView>(R.id.fromTime).setOnClickListener {
            // Read when the label is clicked rather than once in onCreate, so the picker opens at
            // the latest stored time, including one set by an earlier pick.
            val currentFrom = settings.quietHoursFrom
            DialogUtils.showTimePicker(context, object : OnTimeSetListener() {
                override fun onSet(timePicker: TimePicker, time: MlTime) {
                    settings.quietHoursFrom = time
                    findViewById<TextView>(R.id.fromTime).text = time.formatString(settings.isTimeFormat24)
                }
            }, currentFrom)
        }
        findViewById<TextView>(R.id.toTime).setOnClickListener {
            val currentTo = settings.quietHoursTo
            DialogUtils.showTimePicker(context, object : OnTimeSetListener() {
                override fun onSet(timePicker: TimePicker, time: MlTime) {
                    settings.quietHoursTo = time
                    findViewById<TextView>(R.id.toTime).text = time.formatString(settings.isTimeFormat24)
                }
            }, currentTo)
        }
    }
}
