package com.evsafen.android.profile

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.google.android.material.textfield.TextInputLayout
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChangeEmailActivity :
    MvpActivity<IChangeEmailView, ChangeEmailPresenter>(R.layout.activity_change_email, R.string.info_action_change_email),
    IChangeEmailView {

    override val presenter: ChangeEmailPresenter by viewModel()

    override fun showToday() = throw UnsupportedOperationException("ChangeEmail screen can't route to Today screen directly.")

    override val androidToolbar: Toolbar get() = findViewById(R.id.toolbar)

    private val tilEmail get() = findViewById<TextInputLayout>(R.id.tilEmail)
    private val tilPassword get() = findViewById<TextInputLayout>(R.id.tilPassword)
    private val etEmail get() = findViewById<EditText>(R.id.etEmail)
    private val etPassword get() = findViewById<EditText>(R.id.etPassword)

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_change_email, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // Save is ignored while a request is refreshing; the item is reported as handled either
        // way.
        if (item.itemId == R.id.action_save && !isRefreshing()) {
            tilEmail.isErrorEnabled = false
            tilPassword.isErrorEnabled = false
            presenter.changeEmail(etEmail.text.toString(), etPassword.text.toString())
        }
        return true
    }

    override fun showEmail(email: String?) {
        etEmail.setText(email)
    }

    override fun showEmptyEmailError() {
        tilEmail.error = getResString(R.string.error_text_empty_field)
    }

    override fun showEmptyPasswordError() {
        tilPassword.error = getResString(R.string.error_text_empty_field)
    }

    override fun showError(message: String?) {
        // Server and network errors are shown on the email field.
        tilEmail.error = message
    }

    override fun close() = finish()

    /**
     * Fields are disabled during a request so input cannot change while it is pending.
     */
    override fun onRefresh(isRefreshing: Boolean) {
        tilEmail.isEnabled = !isRefreshing
        tilPassword.isEnabled = !isRefreshing
    }
}
