/*
 * Shows the join screen, where the user can create an account, sign in by email, or sign in with
 * Facebook, Google or Apple. The presenter sets up its sign-in modules before the base activity's
 * onCreate runs. Button taps either open another activity or call the presenter. When a child
 * activity returns a matching request and result code pair, this screen passes that result back to
 * its caller and closes.
 */
package com.evsafen.android.profile.registration

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.evsafen.android.R
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.IFeatureToggle
import com.evsafen.android.utils.Utils
import kotlinx.android.synthetic.main.activity_join.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class JoinActivity :
    SignInActivity<IJoinTuskarrView, JoinPresenter>(R.layout.activity_join, R.string.info_title_join_tuskarr),
    IJoinTuskarrView {

    override val presenter by viewModel<JoinPresenter>()

    override val androidToolbar: Toolbar?
        get() = findViewById(R.id.toolbar)

    val featureToggle by inject<IFeatureToggle>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, so the presenter's sign-in modules exist before the
        // base class starts its own creation steps.
        presenter.createSignInModules(this)

        super.onCreate(savedInstanceState)

        // GONE removes the button from the layout completely when the toggle is off.
        btnSignInWithFacebook.visibility = if (featureToggle.facebookAuth) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Each branch compares (requestCode, resultCode) pairs. For example, request 1 with
            // result 105 returns 105. Request 1 or 21 with result 106 returns 106. Any other pair
            // falls through to super only.
            requestCode to resultCode == 1 to 105 -> {
                setResult(105)
                finish()
            }
            requestCode to resultCode == 1 to 106 ||
                    requestCode to resultCode == 21 to 106 -> {
                setResult(106)
                finish()
            }
        }

        // Reached for every result, including the ones that already called finish.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showJoin() {}

    fun showCreateAccountActivity() {
        // Both child screens open with request code 1, which is the code onActivityResult checks
        // for.
        ActivityNavigator.forActivity(this, RegistrationActivity::class.java).show(1)
    }

    fun showSignInActivity() {
        ActivityNavigator.forActivity(this, EmailSignInActivity::class.java).show(1)
    }

    override fun showError(error: String?) {
        Utils.alert(this, error)
    }

    override fun onRefresh(isRefreshing: Boolean) {
        swipeLayout.isRefreshing = isRefreshing
    }

    override fun setClickListeners() {
        btnCreateAccount.setOnClickCoroutine {
            showCreateAccountActivity()
        }

        btnSignIn.setOnClickCoroutine {
            showSignInActivity()
        }

        btnSignInWithFacebook.setOnClickCoroutine {
            presenter.signInFacebook()
        }

        btnSignInWithGoogle.setOnClickCoroutine {
            presenter.signInGoogle()
        }

        btnSignInWithApple.setOnClickCoroutine {
            presenter.signInApple()
        }
    }

    /**
     * Taps are ignored because each handler is replaced with an empty block, rather than the
     * listener being detached.
     */
    override fun removeClickListeners() {
        btnCreateAccount.setOnClickCoroutine { }
        btnSignIn.setOnClickCoroutine { }
        btnSignInWithFacebook.setOnClickCoroutine { }
        btnSignInWithGoogle.setOnClickCoroutine { }
        btnSignInWithApple.setOnClickCoroutine { }
    }

    companion object

}
