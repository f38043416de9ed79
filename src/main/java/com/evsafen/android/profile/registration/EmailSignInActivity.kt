/*
 * Runs an email-and-password sign-in screen. It reads the two fields, passes them to a presenter
 * obtained through Koin, and shows the presenter's callbacks on the layout: busy state,
 * empty-field errors and a general error. Most of these view updates are wrapped in uiCoroutine.
 * Taps route to sign-in, to password recovery in a browser, or to registration, and a successful
 * registration result leads to showToday. setClickListeners and removeClickListeners attach and
 * swap out the same five handlers.
 */
package com.evsafen.android.profile.registration

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.textfield.TextInputLayout
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.Utils

import kotlinx.coroutines.Job

import org.koin.androidx.viewmodel.ext.android.getViewModel

class EmailSignInActivity : com.evsafen.android.profile.registration.SignInActivity<IEmailSignInView, EmailSignInPresenter>(R.layout.activity_sign_in, R.string.info_action_sign_in), IEmailSignInView {

    /**
     * lazy defers the Koin lookup until first access, by which time the activity exists.
     */
    override val presenter: EmailSignInPresenter by lazy {
        getViewModel<EmailSignInPresenter>()
    }

    override val androidToolbar: Toolbar?
        get() = findViewById(R.id.toolbar)

    /**
     * showToday runs only when the registration request comes back with RESULT_OK. Any other
     * result or request code just falls through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REGISTRATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                showToday()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * With true, the spinner shows and both fields are disabled, so input can't change while a
     * request runs. With false, both are reversed.
     */
    override fun onRefresh(isRefreshNow: Boolean) {
        uiCoroutine {
            findViewById<SwipeRefreshLayout>(R.id.layoutSwipe).isRefreshing = isRefreshNow
            findViewById<EditText>(R.id.editEmail).isEnabled = !isRefreshNow
            findViewById<EditText>(R.id.editPassword).isEnabled = !isRefreshNow
        }
    }

    /**
     * The two field handlers fire on a click on the field, and each one clears only that field's
     * error flag.
     */
    override fun setClickListeners() {
        findViewById<AppCompatButton>(R.id.buttonSignIn).setOnClickListener { onSignInClick() }
        findViewById<TextView>(R.id.infoTextForgotPassword).setOnClickListener { onForgotPasswordClick() }
        findViewById<TextView>(R.id.infoTextCreateAnAccount).setOnClickListener { onCreateAccountClick() }
        findViewById<EditText>(R.id.editEmail).setOnClickListener { onEmailChanged() }
        findViewById<EditText>(R.id.editPassword).setOnClickListener { onPasswordChanged() }
    }

    override fun removeClickListeners() {
        // Replace the listeners with no-ops
        findViewById<AppCompatButton>(R.id.buttonSignIn).setOnClickListener {  }
        findViewById<TextView>(R.id.infoTextForgotPassword).setOnClickListener {  }
        findViewById<TextView>(R.id.infoTextCreateAnAccount).setOnClickListener {  }
        findViewById<EditText>(R.id.editEmail).setOnClickListener {  }
        findViewById<EditText>(R.id.editPassword).setOnClickListener {  }
    }

    /**
     * Sets the same message on both the TextInputLayout and the EditText itself. hideErrors later
     * clears only the layout's flag.
     */
    override fun showPasswordErrorMessage() {
        uiCoroutine {
            findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.inputPassword).error = R.string.error_text_empty_password.getResString()
            findViewById<EditText>(R.id.editPassword).error = R.string.error_text_empty_password.getResString()
        }
    }

    override fun showEmailErrorMessage() {
        uiCoroutine {
            findViewById<TextInputLayout>(R.id.inputEmail).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.inputEmail).error = R.string.error_text_empty_email.getResString()
            findViewById<EditText>(R.id.editEmail).error = R.string.error_text_empty_email.getResString()
        }
    }

    /**
     * Every general error from the presenter, whatever its cause, is shown under the password
     * field and never under the email field.
     */
    override fun showError(error: String?) {
        uiCoroutine {
            findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = true
            findViewById<TextInputLayout>(R.id.inputPassword).error = error
        }
    }

    /**
     * The request code lets onActivityResult recognise the registration screen's answer.
     */
    fun showRegistrationView() {
        ActivityNavigator
            .forActivity(this, RegistrationActivity::class.java)
            .show(REGISTRATION_REQUEST_CODE)
    }

    fun onSignInClick(): Job = uiCoroutine {
        val email: String = findViewById<EditText>(R.id.editEmail).text.toString().trim { it <= ' ' }
        val password: String = findViewById<EditText>(R.id.editPassword).text.toString()
        findViewById<LinearLayout>(R.id.dummyLayout).requestFocus()

        Utils.hideKeyboard(currentFocus)
        hideErrors()
        presenter.signIn(email, password)
    }

    /**
     * Only turns off the layouts' error flags. The error text set directly on each EditText by the
     * show…ErrorMessage methods is left in place.
     */
    fun hideErrors(): Job = uiCoroutine {
        findViewById<TextInputLayout>(R.id.inputEmail).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = false
    }

    /**
     * ACTION_VIEW leaves the choice of app for the recovery page to the system.
     */
    fun onForgotPasswordClick() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://app.example/auth/recovery.php"))
        startActivity(intent)
    }

    fun onCreateAccountClick() = showRegistrationView()

    fun onEmailChanged(): Job = uiCoroutine {
        findViewById<TextInputLayout>(R.id.inputEmail).isErrorEnabled = false
    }

    fun onPasswordChanged(): Job = uiCoroutine {
        findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = false
    }

    companion object {
        /**
         * The same code is passed to show in showRegistrationView and checked in onActivityResult,
         * which pairs the request with its result.
         */
        private const val REGISTRATION_REQUEST_CODE = 1
    }

}
