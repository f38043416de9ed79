/*
 * Binds error log entries to list rows. Each row shows the source location, the time and the
 * message of its entry. It reuses the reminder-time row layout, so the message appears in the view
 * with the id type.
 */
package com.evsafen.android.settings.debug

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.R
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.utils.LogHolder

import java.text.SimpleDateFormat
import java.util.Date

class DebugErrorLogAdapter(val items: List<LogHolder.Entry>) :
	RecyclerView.Adapter<DebugErrorLogAdapter.VH>() {

	override fun getItemCount() = items.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		VH(parent.inflateLayout(R.layout.adapter_item_reminder_time, false))

	override fun onBindViewHolder(viewHolder: VH, position: Int) {
		viewHolder.bind(items[position])
	}

	class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val bkg: View = itemView.findViewById(R.id.bkg)
		val title: TextView = itemView.findViewById(R.id.title)
		val time: TextView = itemView.findViewById(R.id.time)
		val type: TextView = itemView.findViewById(R.id.type)

		fun bind(entry: LogHolder.Entry) {
			bkg.setOnClickListener { }

			// Joins file and line, for example "Main.kt:42".
			title.text = entry.file + ":" + entry.line
			// The time is read as epoch milliseconds and formatted with the default locale and
			// time zone. An entry from 3 March at 14:05:09.123 shows as "03.03 14:05:09.123". A
			// new formatter is built for every bind.
			time.text = SimpleDateFormat("dd.MM HH:mm:ss.SSS").format(Date(entry.time))
			type.text = entry.message
		}
	}
}
