/*
 * Lists every scheduled reminder in a RecyclerView, ordered by scheduled date. The storage is
 * looked up from Koin and the adapter is built from it, both lazily. Both are first used in
 * onCreate.
 */
package com.evsafen.android.settings.debug

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.reminders.IRemindersLocalStorage
import org.koin.android.ext.android.getKoin

class RemindersListActivity : PermissionsHandleActivity() {
    /**
     * Resolved from the Koin root scope on first access.
     */
    val remindersLocalStorage by lazy {
        getKoin().rootScope.get<IRemindersLocalStorage>()
    }
    /**
     * Built once, so the list is a snapshot taken when the screen opens. The map's lists are
     * merged into one list: for example {a:[r3,r1], b:[r2]} becomes [r3,r1,r2], which is then
     * sorted by each reminder's first component.
     */
    val adapter by lazy {
        RemindersListAdapter(
            remindersLocalStorage.getAllScheduledReminders()
                .map { it.value }
                .flatten()
                .sortedBy { (scheduledDate) -> scheduledDate }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reminders_list)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }
}
