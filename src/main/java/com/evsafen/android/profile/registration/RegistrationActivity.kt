/*
 * Runs the account-creation screen. It reads name, email, password and retyped password, clears
 * earlier field errors and hides the keyboard, then passes the four strings to the Koin-provided
 * presenter. The presenter's results come back through the IRegistrationView callbacks. The
 * sign-in link opens EmailSignInActivity for a result, and a RESULT_OK from there ends this screen
 * the same way a finished registration does. While a request runs, onRefresh shows the spinner and
 * locks the inputs.
 */
package com.evsafen.android.profile.registration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.textfield.TextInputLayout
import com.evsafen.android.R
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.profile.MvpActivity
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.Utils

import org.koin.androidx.viewmodel.ext.android.viewModel

class RegistrationActivity :
    MvpActivity<IRegistrationView, RegistrationPresenter>(
        R.layout.activity_create_account, R.string.info_title_create_account
    ),
    IRegistrationView {

    /**
     * Resolved lazily through Koin's viewModel delegate, so the same presenter instance is used
     * for every call from this activity.
     */
    override val presenter: RegistrationPresenter by viewModel<RegistrationPresenter>()

    override val androidToolbar: Toolbar get() =
        findViewById(R.id.toolbar)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The swipe layout serves only as a progress indicator. Disabling it blocks
        // pull-to-refresh, while onRefresh can still toggle its spinner.
        findViewById<SwipeRefreshLayout?>(R.id.layout_swipe)?.isEnabled = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_SIGN_IN -> {
                // Any other result, such as a cancelled sign-in, leaves this screen open.
                if (resultCode == Activity.RESULT_OK) {
                    showToday()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Errors without a specific field, such as presenter or server messages, are shown under the
     * email field.
     */
    override fun showError(error: String?) {
        findViewById<TextInputLayout?>(R.id.input_layout_email)?.let {
            it.isErrorEnabled = true
        }
        findViewById<TextInputLayout?>(R.id.input_layout_email)?.let {
            it.error = error
        }
    }

    /**
     * Setting error text makes the message visible. viewDefaultScreen turns it off again before
     * the next attempt.
     */
    override fun showNameErrorMessage() {
        findViewById<TextInputLayout?>(R.id.et_layout_name)?.let {
            it.error = getString(R.string.error_text_empty_name)
        }
    }

    override fun showEmailErrorMessage() {
        findViewById<TextInputLayout?>(R.id.input_layout_email)?.let {
            it.error = getString(R.string.error_text_empty_email)
        }
    }

    override fun showPasswordErrorMessage() {
        findViewById<TextInputLayout?>(R.id.input_layout_password)?.let {
            it.error = getString(R.string.error_text_empty_password)
        }
    }

    override fun showRetypePasswordErrorMessage() {
        findViewById<TextInputLayout?>(R.id.et_layout_retype_password)?.let {
            it.error = getString(R.string.error_text_incorrect_password)
        }
    }

    /**
     * When refresh is true, the spinner shows and all four inputs are disabled, so values can't be
     * edited mid-request. When false, both are reversed.
     */
    override fun onRefresh(refresh: Boolean) {
        findViewById<SwipeRefreshLayout?>(R.id.layout_swipe)?.let {
            it.isRefreshing = refresh
        }

        findViewById<EditText?>(R.id.et_name)?.let {
            it.isEnabled = !refresh
        }

        findViewById<EditText?>(R.id.edit_email)?.let {
            it.isEnabled = !refresh
        }

        findViewById<EditText?>(R.id.edit_password)?.let {
            it.isEnabled = !refresh
        }

        findViewById<EditText?>(R.id.et_retype_password)?.let {
            it.isEnabled = !refresh
        }
    }

    override fun setClickListeners() {
        findViewById<TextView>(R.id.text_sign_in).setOnClickCoroutine {
            ActivityNavigator.forActivity(this@RegistrationActivity, EmailSignInActivity::class.java)
                .show(REQUEST_CODE_SIGN_IN)
        }

        findViewById<AppCompatButton>(R.id.btnCreateAccount).setOnClickCoroutine {
            val name = findViewById<EditText?>(R.id.et_name)?.text.toString()
            val email = findViewById<EditText?>(R.id.edit_email)?.text.toString()
            val password = findViewById<EditText?>(R.id.edit_password)?.text.toString()
            val retypePassword = findViewById<EditText?>(R.id.et_retype_password)?.text.toString()
            // Clears old errors before the presenter may set new ones, so only failures from this
            // attempt show.
            viewDefaultScreen()
            presenter.createAccount(name, email, password, retypePassword)
        }
    }

    /**
     * Replaces both handlers with empty blocks, so taps run nothing.
     */
    override fun removeClickListeners() {
        findViewById<TextView>(R.id.text_sign_in).setOnClickCoroutine { }
        findViewById<AppCompatButton>(R.id.btnCreateAccount).setOnClickCoroutine { }
    }

    /**
     * Returns RESULT_OK so the caller knows an account was created or the user signed in.
     */
    override fun showToday() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun viewDefaultScreen() {
        findViewById<TextInputLayout?>(R.id.et_layout_name)?.let {
            it.isErrorEnabled = false
        }
        findViewById<TextInputLayout?>(R.id.input_layout_email)?.let {
            it.isErrorEnabled = false
        }
        findViewById<TextInputLayout?>(R.id.input_layout_password)?.let {
            it.isErrorEnabled = false
        }
        findViewById<TextInputLayout?>(R.id.et_layout_retype_password)?.let {
            it.isErrorEnabled = false
        }
        // The keyboard is hidden from the focused view first. Focus then moves to the dummy layout
        // so no input field keeps it.
        Utils.hideKeyboard(currentFocus)
        findViewById<LinearLayout?>(R.id.dummy_layout)?.let {
            it.requestFocus()
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the sign-in screen's result.
         */
        private const val REQUEST_CODE_SIGN_IN = 1
    }
}
