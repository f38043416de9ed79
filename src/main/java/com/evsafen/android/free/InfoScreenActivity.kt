/*
 * Gate screen shown before the main screen that moves the user's data from the synced Realm into a
 * local one. On create it goes straight to MainActivity when storage already records the migration
 * or the user is signed out, and in both cases it records the migration as done. Otherwise it
 * shows a button; a tap disables the button and runs MigrationProcess. Success then opens
 * MainActivity, and an error closes this screen.
 */
package com.evsafen.android.free

import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.network.ISignInStorage
import org.koin.android.ext.android.inject

internal class InfoScreenActivity : AppCompatActivity() {

    private val applicationStorage: IAppLocalStorage by inject()
    private val signInStorage: ISignInStorage by inject()
    /**
     * Created once per activity instance, with this activity as the context MigrationProcess uses
     * to build its error dialog.
     */
    private val migrationProcess: MigrationProcess = MigrationProcess(this, applicationStorage, signInStorage)
    private val button: Button get() = findViewById(R.id.forward_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (applicationStorage.isMigratedToLocalDatabase || isDatabaseLocal()) {
            applicationStorage.isMigratedToLocalDatabase = true
            navigateToMainActivity()
            return
        }

        setContentView(R.layout.activity_info_screen)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.info_title_info_screen_title)

        configureButton(enabled = true)
    }

    /**
     * A signed-out user is treated as already using the local database, so no migration is
     * offered.
     */
    private fun isDatabaseLocal() = signInStorage.isSignedOut()

    private fun configureButton(enabled: Boolean) {
        button.isEnabled = enabled
        button.alpha = if (enabled) 1f else 0.51f

        button.setTextColor(getResColor(if (enabled) R.color.appBarBG else R.color.black))
        button.backgroundTintList = ColorStateList.valueOf(getResColor(if (enabled) R.color.enabledBackground else R.color.disabledTextColor))
        button.text = if (enabled) getResString(R.string.action_text_info_screen_button) else getResString(R.string.action_text_info_screen_button_disabled)

        button.setOnClickCoroutine {
            // A listener installed while disabled ignores taps. Calling configureButton(false)
            // below replaces the listener, so repeated taps during the migration do nothing.
            if (!enabled) return@setOnClickCoroutine

            configureButton(false)

            when (migrationProcess.run()) {
                MigrationProcess.Result.Success -> navigateToMainActivity()
                is MigrationProcess.Result.Error -> finish()
            }
        }
    }

    private fun navigateToMainActivity() {
        ActivityNavigator.forActivity(this, MainActivity::class.java)
                .show()
        // finish removes this screen, so going back from MainActivity does not return here.
        finish()
    }
}
