// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.activity_profile (the plugin is gone from Kotlin 2):
// the views of layout activity_profile that the code uses, found by id on the activity showing it.
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsafen.android.R
import com.evsafen.android.widgets.profile.AccountFieldView
import com.evsafen.android.widgets.profile.FreeProfileHeaderView
import com.evsafen.android.widgets.profile.ProProfileHeaderView
import com.evsafen.android.widgets.profile.SocialView

/**
 * Every property here searches the activity on each read, so it works only after setContentView
 * with activity_profile, and holding the result in a local avoids repeated searches.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * Same name as in activity_join; a file may import only one of the two packages without ambiguity.
 */
val Activity.swipeLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeLayout)
/**
 * The generic findViewById result is cast to SocialView on return, so a view of another class
 * under this id throws ClassCastException at the read.
 */
val Activity.connectFacebook: SocialView get() = findViewById(R.id.connectFacebook)
val Activity.connectGoogle: SocialView get() = findViewById(R.id.connectGoogle)
val Activity.connectApple: SocialView get() = findViewById(R.id.connectApple)
val Activity.nameField: AccountFieldView get() = findViewById(R.id.nameField)
val Activity.emailField: AccountFieldView get() = findViewById(R.id.emailField)
val Activity.passwordField: AccountFieldView get() = findViewById(R.id.passwordField)
/**
 * Declared as plain View, unlike the other fields, so AccountFieldView members are not reachable
 * through it.
 */
val Activity.confirmEmailField: View get() = findViewById(R.id.confirmEmailField)
val Activity.freeHeader: FreeProfileHeaderView get() = findViewById(R.id.freeHeader)
val Activity.proHeader: ProProfileHeaderView get() = findViewById(R.id.proHeader)
val Activity.signOut: View get() = findViewById(R.id.signOut)
