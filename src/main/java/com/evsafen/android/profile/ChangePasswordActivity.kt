/*
 * Screen for setting or changing the account password, which delegates all checks and the request
 * to ChangePasswordPresenter. When it opens, the presenter's getAskOldPassword decides the title
 * and whether the current-password field is shown. The save action clears old errors and passes
 * the three raw field texts to the presenter. The presenter then reports back through the
 * IChangePasswordView callbacks: error setters on each field, close on success, and onRefresh
 * while a request runs.
 */
package com.evsafen.android.profile

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import kotlinx.android.synthetic.main.activity_change_password.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChangePasswordActivity :
    MvpActivity<IChangePasswordView, ChangePasswordPresenter>(R.layout.activity_change_password, R.string.info_title_change_password),
    IChangePasswordView {

    override val presenter: ChangePasswordPresenter by viewModel()

    /**
     * showToday never returns, because showTodayUnsupported always throws. Its Nothing return type
     * lets it stand in for any override.
     */
    override fun showToday() = showTodayUnsupported()

    override val androidToolbar: Toolbar get() = toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is decided once, at creation. If no old password is asked for, the current-password
        // field is hidden and the title reads as setting a password.
        if (presenter.getAskOldPassword()) {
            setTitle(R.string.info_title_change_password)
            tilCurrentPassword?.visibility = View.VISIBLE
        } else {
            setTitle(R.string.info_title_set_password)
            tilCurrentPassword?.visibility = View.GONE
        }
        etCurrentPassword?.setText("")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The change-email menu is reused here, and onOptionsItemSelected only reacts to its
        // action_save item.
        menuInflater.inflate(R.menu.menu_change_email, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // A save tap is ignored while isRefreshing reports a request in progress, so a second
        // request cannot start. The handler returns true for every item, whether or not it
        // matched.
        if (item.itemId == R.id.action_save && !isRefreshing()) {
            checkInputData()
        }
        return true
    }

    private fun checkInputData() {
        // Errors from the previous attempt are cleared first, so only the errors the presenter
        // reports for this attempt stay visible.
        disableErrors()
        val currentPassword = etCurrentPassword?.text.toString()
        val newPassword = etNewPassword?.text.toString()
        val confirmPassword = etConfirmPassword?.text.toString()
        presenter.changePassword(currentPassword, newPassword, confirmPassword)
    }

    private fun disableErrors() {
        tilCurrentPassword?.isErrorEnabled = false
        tilNewPassword?.isErrorEnabled = false
        tilConfirmPassword?.isErrorEnabled = false
    }

    private fun showTodayUnsupported(): Nothing = throw UnsupportedOperationException("ChangePassword screen can\'t route to Today screen directly.")
    override fun close() = finish()
    override fun showError(errorMessage: String?) {
        // General errors, such as a failed request, are shown under the new-password field, since
        // the view has no separate error area.
        tilNewPassword?.error = errorMessage
    }

    override fun showErrorEmptyCurrentPassword() {
        tilCurrentPassword?.error = getResString(R.string.error_text_empty_field)
    }

    override fun showErrorEmptyNewPassword() {
        tilNewPassword?.error = getResString(R.string.error_text_empty_field)
    }

    override fun showErrorEmptyConfirmPassword() {
        tilConfirmPassword?.error = getResString(R.string.error_text_empty_field)
    }

    override fun showErrorInvalidConfirmPassword() {
        tilConfirmPassword?.error = getResString(R.string.error_text_invalid_confirm_password)
    }

    override fun onRefresh(isRefreshing: Boolean) {
        // Each field is disabled while a request runs and enabled again when it ends.
        tilCurrentPassword?.isEnabled = !isRefreshing
        tilNewPassword?.isEnabled = !isRefreshing
        tilConfirmPassword?.isEnabled = !isRefreshing
    }
}
