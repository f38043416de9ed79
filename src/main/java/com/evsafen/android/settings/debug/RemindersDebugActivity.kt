/*
 * Debug screen for trying out reminder features by hand. It can show or hide the floating action
 * button. It can show a snack-bar remind for a sample task next to that button. It also opens the
 * scheduled-reminder list and log screens. The geofences button only shows a toast. The
 * fabVisibility setter keeps the button's on-screen state matched to the stored value.
 */
package com.evsafen.android.settings.debug

import android.os.Bundle
import android.widget.Button
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.reminders.IReminderManager
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.ToastUtils
import org.koin.core.KoinComponent
import org.koin.core.inject

class RemindersDebugActivity : PermissionsHandleActivity(), KoinComponent {
    /**
     * Resolved from Koin on first access, not when the activity is constructed.
     */
    val reminderManager: IReminderManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reminders_debug)

        findViewById<Button>(R.id.showFab).setOnClickListener {
            // Assigning through the setter shows or hides the button immediately.
            fabVisibility = fabVisibility.not()
        }

        findViewById<Button>(R.id.remindersSnackBarRemind).setOnClickListener {
            withRealm {
                reminderManager.showSnackBarRemind(
                    this@RemindersDebugActivity,
                    DataStorage.getAllTasks(this).find {
                        it.hideUntilDate != null
                    } ?: TaskEntity.createInitial(),
                    findViewById(R.id.fab),
                    fabVisibility
                )
            }
        }

        findViewById<Button>(R.id.remindersOpenScheduledList).setOnClickListener {
            ActivityNavigator.forActivity(this, RemindersListActivity::class.java).show()
        }

        findViewById<Button>(R.id.remindersOpenScheduledLog).setOnClickCoroutine {
            ActivityNavigator.forActivity(this, RemindersLogActivity::class.java).show()
        }

        findViewById<Button>(R.id.remindersOpenGeofences).setOnClickCoroutine {
            ToastUtils.showToast("Locations are disabled")
        }
    }

    /**
     * The initial value does not run the setter, so the button keeps its layout state until the
     * first toggle. The setter calls findViewById, so it must only be assigned after
     * setContentView.
     */
    var fabVisibility = true
        set(value) {
            field = value
            if (field) findViewById<FloatingActionButton>(R.id.fab).show()
            else findViewById<FloatingActionButton>(R.id.fab).hide()
        }
}
