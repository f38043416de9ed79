/*
 * Opens a condition chooser menu anchored to a button and shows what was picked as a toast. The
 * block runs inside the click coroutine, so it waits for the menu's result before showing it.
 */
package com.evsafen.android.settings.debug

import android.os.Bundle

import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.utils.ToastUtils
import com.evsafen.android.widgets.ConditionChooseMenu

import kotlinx.android.synthetic.main.activity_contexts_debug.*

import org.koin.core.KoinComponent

class ContextsDebugActivity : PermissionsHandleActivity(), KoinComponent {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_contexts_debug)

		buttonConditionChooseMenu.setOnClickCoroutine {
			val choose = ConditionChooseMenu(this)
			// The menu is anchored to the button that was tapped; null is passed as the second
			// argument.
			val result = choose.show(buttonConditionChooseMenu, null)


			// Runs only after show returns. Any result, null included, is turned into text.
			ToastUtils.showToast(result.toString())
		}


	}

}
