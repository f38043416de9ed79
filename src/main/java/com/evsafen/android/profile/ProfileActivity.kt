/*
 * Profile screen that shows the signed-in account and sends the user's actions to a presenter. As
 * the view half of an MVP pair, the activity gets account data through showAccount and the
 * social-link state through the on…State callbacks. It routes clicks either to presenter methods
 * or to other activities. Sign-in modules are set up on the presenter before super.onCreate runs.
 * Name editing suspends on a dialog inside a UI coroutine and only then passes the entered text to
 * the presenter.
 */
package com.evsafen.android.profile

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.evsafen.android.R
import com.evsafen.android.extensions.Manager
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResDimenPixelSize
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.setEditText
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.MlResult
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.IFeatureToggle
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.dialogs.showAssociationWarningDialog
import com.evsafen.android.widgets.profile.SocialView
import com.evsafen.network.domain.Account
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.coroutines.Job
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProfileActivity : MvpActivity<IProfileView, ProfilePresenter>(R.layout.activity_profile, R.string.info_title_profile), IProfileView {

    override val presenter: ProfilePresenter by viewModel()

    override val androidToolbar: Toolbar
        get() = toolbar

    val featureToggle: IFeatureToggle by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, so the presenter obtained through the viewModel
        // delegate is already created and given this activity before the base class does its own
        // setup.
        presenter.createSignInModules(this)

        super.onCreate(savedInstanceState)

        swipeLayout.isEnabled = true
        // The spinner is cleared as soon as the fetch is requested; onRefresh lets the presenter
        // turn it back on or off later.
        swipeLayout.setOnRefreshListener {
            presenter.fetchAccountData()
            swipeLayout.isRefreshing = false
        }

        connectFacebook.visibility = if (featureToggle.facebookAuth) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // This is the default result code the caller receives when this screen finishes, unless
        // another setResult call replaces it.
        setResult(105)
    }

    override fun onRefresh(refresh: Boolean) {
        swipeLayout.isRefreshing = refresh
    }

    override fun setClickListeners() {
        freeHeader.setOnLinkClick {
            ActivityNavigator.forActivity(this,
                AccountLimitationsActivity::class.java).show(null)
        }
        freeHeader.setOnUpgradeButtonClick {
            ActivityNavigator.forActivity(this,
                UpgradeToProActivity::class.java).show(1)
        }
        proHeader.setOnDowngrade { presenter.downgradeProfile() }
        nameField.setOnClickListener { onNameFieldClick() }
        emailField.setOnClickListener { onEmailFieldClick() }
        confirmEmailField.setOnClickListener { Utils.alert(getContext(), R.string.info_text_confirm_email) }
        passwordField.setOnClickListener {
            ActivityNavigator.forActivity(this, ChangePasswordActivity::class.java).show(null)
        }
        connectGoogle.onClick = { presenter.googleClick() }
        connectFacebook.onClick = { presenter.facebookClick() }
        connectApple.onClick = { presenter.appleClick() }
        signOut.setOnClickListener { presenter.signOut() }
    }

    /**
     * Each listener is replaced with a no-op lambda rather than removed. The social views take
     * lambdas that return a Boolean, so they get one returning false.
     */
    override fun removeClickListeners() {
        freeHeader.setOnLinkClick { }
        freeHeader.setOnUpgradeButtonClick { }
        proHeader.setOnDowngrade { }
        nameField.setOnClickListener { }
        emailField.setOnClickListener { }
        confirmEmailField.setOnClickListener { }
        passwordField.setOnClickListener { }
        connectGoogle.onClick = { false }
        connectFacebook.onClick = { false }
        connectApple.onClick = { false }
        signOut.setOnClickListener { }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the activity started with request code 21 returns 102, the profile screen closes as
        // well. All results are still passed to super.
        if (requestCode == 21 && resultCode == 102) {
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Suppress("EXPERIMENTAL_API_USAGE")
    override fun showAccount(account: Account?) {
        nameField.secret = true
        confirmEmailField.visibility = if (account?.isConfirmed == false) View.VISIBLE else View.GONE
        if (account == null) return

        emailField.secret = !account.isByEmail
        emailField.titleText = if (account.isByEmail) getResString(R.string.info_action_change_email) else getResString(R.string.info_action_add_email)
        passwordField.titleText = if (account.isPasswordPresent) getResString(R.string.info_action_change_password) else getResString(R.string.info_action_set_password)
        passwordField.secret = true
        // Changing or setting a password is allowed only when the account has an email.
        passwordField.isEnabled = account.email != null

        val name = account.name
        val email = account.email

        if (!name.isNullOrBlank()) {
            nameField.secret = false
            nameField.value = name
        }

        // A non-blank email shows the "change email" title even when isByEmail was false above.
        if (!email.isNullOrBlank()) {
            emailField.secret = false
            emailField.titleText = getResString(R.string.info_action_change_email)
            emailField.value = email
        }

        // Exactly one of the free and pro headers is visible at a time.
        if (account.isPro) {
            freeHeader.visibility = View.GONE
            proHeader.visibility = View.VISIBLE
        } else {
            freeHeader.visibility = View.VISIBLE
            proHeader.visibility = View.GONE
        }

        // Each social view receives the same account.
        connectGoogle.account = account
        connectFacebook.account = account
        connectApple.account = account
    }

    override fun showToday() {
        finish()
    }

    override fun onGoogleState(connected: Boolean) {
        connectGoogle.state = SocialView.State.fromBoolean(connected)
    }

    override fun onFacebookState(connected: Boolean) {
        connectFacebook.state = SocialView.State.fromBoolean(connected)
    }

    override fun onAppleState(connected: Boolean) {
        connectApple.state = SocialView.State.fromBoolean(connected)
    }

    override fun showError(errorMessage: String?) {
        uiCoroutine { Utils.alert(this@ProfileActivity, errorMessage) }
    }

    /**
     * "Try again" calls presenter.signOut again, and cancel just closes the dialog.
     */
    override fun showSignOutDialog() {
        uiCoroutine {
            val builder = AlertDialog.Builder(this@ProfileActivity)
            builder.setMessage(getResString(R.string.info_text_realm_sync_failed))
            builder.setNegativeButton(R.string.info_action_cancel) { _, _ -> }
            builder.setPositiveButton(R.string.info_action_try_again) { _, _ ->
                presenter.signOut()
            }
            builder.show()
        }
    }

    override fun showDowngradeAlert(@StringRes messageId: Int) {
        Utils.makeInfoDialog(this, messageId)
    }

    /**
     * The warning dialog returns true when the user goes on; false ends the coroutine before the
     * name dialog and without hiding the keyboard. A Failure from the name dialog changes nothing,
     * but the keyboard is still hidden.
     */
    fun onNameFieldClick(): Job = uiCoroutine {
        if (presenter.needToShowAssociationWarning) {
            if (!showAssociationWarningDialog(this@ProfileActivity, R.string.info_text_association_warning_name)) {
                return@uiCoroutine
            }
        }
        val result = showChangeNameDialog(this@ProfileActivity.nameField.value)
        when (result) {
            is MlResult.Success -> {
                presenter.changeName(result.data)
            }
            is MlResult.Failure -> {
            }
        }
        Utils.hideKeyboard(nameField)
    }

    /**
     * The caller is suspended until the dialog closes. OK resumes with Success holding the typed
     * text. Cancel, and cancelling the dialog (for example with back), both resume with
     * Failure(Unit).
     */
    suspend fun showChangeNameDialog (name:String) :MlResult<String, Unit> = suspendCoroutine { continuation ->
        val cornflowerColor = getResColor(R.color.profile_link)

        val input = EditText(this)
        input.setHintTextColor(getResColor(R.color.create_text_hint_color))
        input.setSingleLine()

        // backgroundTintList is only available from Lollipop, so older devices keep the default
        // underline colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            input.backgroundTintList = ColorStateList.valueOf(cornflowerColor)
        }
        input.setText(name)
        // This puts the cursor after the prefilled name, e.g. at index 5 for "Alice".
        input.setSelection(name.length)

        val builder = AlertDialog.Builder(this)
        builder.setEditText(input, getResDimenPixelSize(R.dimen.layout_padding))

        builder.setTitle(R.string.info_action_change_name)
        builder.setPositiveButton(R.string.info_action_ok) { di, _ ->
            di.dismiss()
            continuation.resume(MlResult.Success(input.text.toString()))
        }
        builder.setNegativeButton(R.string.info_action_cancel) { di, _ ->
            di.dismiss()
            continuation.resume(MlResult.Failure(Unit))
        }
        builder.setOnCancelListener {
            it.dismiss()
            continuation.resume(MlResult.Failure(Unit))
        }
        // AlertDialog buttons exist only after show(), so they are tinted afterwards.
        val dialog = builder.show()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(cornflowerColor)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(cornflowerColor)
        // This forces the soft keyboard open for the input field. onNameFieldClick hides it again
        // once the dialog returns.
        Manager.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * When the association warning applies, ChangeEmailActivity opens only if the user accepts it;
     * otherwise it opens at once.
     */
    fun onEmailFieldClick(): Job = uiCoroutine {
        if (presenter.needToShowAssociationWarning) {
            if (showAssociationWarningDialog(this@ProfileActivity, R.string.info_text_association_warning_email)) {
                ActivityNavigator.forActivity(this@ProfileActivity, ChangeEmailActivity::class.java).show(null)
            }
        } else {
            ActivityNavigator.forActivity(this@ProfileActivity, ChangeEmailActivity::class.java).show(null)
        }
    }
}
