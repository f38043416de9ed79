/*
 * Renders reminder algorithm log entries in a RecyclerView, one row per entry. Each row's title
 * shows the entry's time, and its message lists the reminders scheduled in that entry.
 */
package com.evsafen.android.settings.debug

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.R
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.reminders.ReminderAlgorithmLogger

class RemindersLogAdapter(val items : List<ReminderAlgorithmLogger.Data>) : RecyclerView.Adapter<RemindersLogAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(parent.inflateLayout(R.layout.adapter_item_reminder_log, false))
    }

    /**
     * Each position binds its own Data entry, so the row count always equals items.size.
     */
    override fun onBindViewHolder(viewHolder: VH, position: Int) = viewHolder.bind(items[position])
    override fun getItemCount() = items.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Both text views are looked up once per holder and rewritten on each bind.
         */
        val title = itemView.findViewById<TextView>(R.id.title)
        val message = itemView.findViewById<TextView>(R.id.message)

        /**
         * Each scheduled entry is destructured into type, title and date-time and printed on its own
         * line; an empty list gives an empty message.
         */
        fun bind(data: ReminderAlgorithmLogger.Data) {
            title.text = "Scheduled at ${data.time}"
            message.text = data.scheduled.joinToString("\n") { (type, title, dateTime) -> "[$type]\t$title\t->\t$dateTime" }
        }

    }
}
