/*
 * Shows the background-service flag log in a scrolling list and lets the user share it as plain
 * text. The list reads the log holder once, when the adapter is first built. The share button
 * reads it again at click time.
 */
package com.evsafen.android.settings.debug

import android.os.Bundle

import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.utils.BackgroundServiceFlagsLogHolder

import kotlinx.android.synthetic.main.activity_debug_list_export.*

import org.koin.android.ext.android.inject

class BackgroundServiceFlagsDebugActivity : PermissionsHandleActivity() {

	private val logHolder: BackgroundServiceFlagsLogHolder by inject()

	/**
	 * Built lazily on first access in onCreate, from a single snapshot of the injected holder.
	 */
	private val adapter by lazy { BackgroundServiceFlagsAdapter(logHolder.get()) }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Must come before the synthetic view references below, which resolve against this layout.
		setContentView(R.layout.activity_debug_list_export)
		recyclerView.layoutManager = LinearLayoutManager(this)
		recyclerView.adapter = adapter

		btnShare.setOnClickListener {
			// Reads the holder again, so the shared text can differ from the rows on screen. Each
			// entry becomes one line, for example "SCROLL: reason [true]".
			val text = logHolder.get().joinToString(separator = "\n") { "${it.type}: ${it.reason} [${it.value}]" }

			// Opens the system chooser with the text as a plain-text share.
			val builder = ShareCompat.IntentBuilder.from(this)
			builder.setType("text/plain")
			builder.setText(text)
			builder.startChooser()
		}

	}

}
