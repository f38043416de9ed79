/*
 * Shows reminder records in a RecyclerView, one row per record. onBindViewHolder passes each
 * record's timestamp, entity id and reminder type to its holder. The holder looks the id up as a
 * task inside a Realm session to get a title, formats the timestamp as a date-time, and maps the
 * type to a string resource.
 */
package com.evsafen.android.settings.debug

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.R
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.date.formatString
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.reminders.ReminderRecord
import com.evsafen.android.reminders.ReminderType

class RemindersListAdapter(val items: List<ReminderRecord>) : RecyclerView.Adapter<RemindersListAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(parent.inflateLayout(R.layout.adapter_item_reminder_time, false))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(viewHolder: VH, p: Int) {
        items[p].apply {
            // Inside apply the record is the receiver, so timeStamp, entityId and reminderType are
            // read from items[p].
            viewHolder.bind(timeStamp, entityId, reminderType)
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The views are looked up once, when the holder is created, and reused on every later
         * bind.
         */
        val bkg = itemView.findViewById<View>(R.id.bkg)
        val title = itemView.findViewById<TextView>(R.id.title)
        val time = itemView.findViewById<TextView>(R.id.time)
        val type = itemView.findViewById<TextView>(R.id.type)

        fun bind(time: Long, idValue: String, typeValue: ReminderType) {
            bkg.setOnClickListener {

            }

            // Show the task title, falling back to the raw id when the task is gone
            this.title.text = withRealm {
                // withRealm returns the block's last value, so the title or the id fallback
                // becomes the text.
                val task = DataStorage.getTaskById(this, idValue)
                task?.title ?: idValue
            }
            this.time.text = MlDateTime(time).formatString(true)

            // Each of the three reminder types gets its own string resource, read through
            // getResString.
            type.text = (when (typeValue) {
                ReminderType.NOT_SET -> getResString(R.string.info_action_reminders_not_set)
                ReminderType.NO_REMINDER -> getResString(R.string.info_action_reminders_no_reminder)
                ReminderType.NOTIFICATION -> getResString(R.string.info_action_reminders_notification)
            })

        }



    }
}
