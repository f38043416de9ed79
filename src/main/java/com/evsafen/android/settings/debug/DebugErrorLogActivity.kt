/*
 * Shows the entries of the injected error log holder in a plain list. The entries are read once,
 * when the adapter is built, and are not refreshed while the screen stays open.
 */
package com.evsafen.android.settings.debug

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.utils.LogHolder

import kotlinx.android.synthetic.main.activity_debug_list.*

import org.koin.android.ext.android.inject

class DebugErrorLogActivity : PermissionsHandleActivity() {

	private val logHolder: LogHolder by inject()

	/**
	 * Lazily created in onCreate from a single read of the holder.
	 */
	private val adapter by lazy { DebugErrorLogAdapter(logHolder.get()) }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_debug_list)
		recyclerView.layoutManager = LinearLayoutManager(this)
		recyclerView.adapter = adapter

	}

}
