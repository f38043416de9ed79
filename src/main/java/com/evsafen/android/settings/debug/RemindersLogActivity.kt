/*
 * Debug screen for the reminder algorithm log. onCreate sets the layout, gives the recycler view a
 * linear layout manager, and attaches an adapter built from ReminderAlgorithmLogger.getLog().
 */
package com.evsafen.android.settings.debug

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.reminders.ReminderAlgorithmLogger
import kotlinx.android.synthetic.main.activity_reminders_list.*

class RemindersLogActivity : PermissionsHandleActivity() {

    // Being lazy, the log is read once, on first access in onCreate, so entries logged afterwards
    // appear only when the activity is created again.
    val adapter by lazy {
        RemindersLogAdapter(ReminderAlgorithmLogger.getLog())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminders_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }
}
