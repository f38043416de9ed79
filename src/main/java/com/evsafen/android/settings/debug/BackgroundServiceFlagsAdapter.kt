/*
 * Binds background-service flag log entries to list rows. Each entry fills one row with its type,
 * reason and boolean value, plus two coloured strips. One strip is coloured by type and the other
 * by value. Cells are never edited; the list is only read, by index.
 */
package com.evsafen.android.settings.debug

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.R
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.utils.BackgroundServiceFlagsLogHolder

/**
 * The adapter uses the list it is given as is and never reloads it, so changes to the log show up
 * only if this list object itself changes.
 */
class BackgroundServiceFlagsAdapter(val items: List<BackgroundServiceFlagsLogHolder.Entry>) :
	RecyclerView.Adapter<BackgroundServiceFlagsAdapter.VH>() {

	override fun getItemCount() = items.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		VH(parent.inflateLayout(R.layout.adapter_item_bs_flag, false))

	override fun onBindViewHolder(viewHolder: VH, position: Int) {
		viewHolder.bind(items[position])
	}

	/**
	 * Looks up each child view once per inflated row, so that rebound rows do not search the view
	 * tree again.
	 */
	class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val bkg: View = itemView.findViewById(R.id.bkg)
		val vType: View = itemView.findViewById(R.id.ivType)
		val type: TextView = itemView.findViewById(R.id.tvType)
		val reason: TextView = itemView.findViewById(R.id.tvReason)
		val value: TextView = itemView.findViewById(R.id.tvValue)
		val vValue: View = itemView.findViewById(R.id.ivValue)

		fun bind(entry: BackgroundServiceFlagsLogHolder.Entry) {
			// Setting even an empty listener marks the background as clickable, so it takes taps
			// without doing anything.
			bkg.setOnClickListener { }


			vType.setBackgroundColor(
				getResColor(when (entry.type) {
					BackgroundServiceFlagsLogHolder.Type.SCROLL -> R.color.autoBlue
					BackgroundServiceFlagsLogHolder.Type.MODAL, null -> R.color.taskItemAccent
				}))

			// A null type prints as "null" here.
			type.text = entry.type.toString()
			reason.text = entry.reason
			value.text = entry.value.toString()

			vValue.setBackgroundColor(
				getResColor(when (entry.value) {
					true -> R.color.weekBarHolidays
					false -> R.color.virtual_tasks
				}))


		}
	}
}
