// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.activity_join (the plugin is gone from Kotlin 2):
// the views of layout activity_join that the code uses, found by id on the activity showing it.
package kotlinx.android.synthetic.main.activity_join

import android.app.Activity
import android.widget.Button
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsafen.android.R

/**
 * Each read searches the activity again, and the declared type is cast on return, so a different
 * widget class under this id throws ClassCastException.
 */
val Activity.btnCreateAccount: Button get() = findViewById(R.id.btnCreateAccount)
val Activity.btnSignIn: Button get() = findViewById(R.id.btnSignIn)
val Activity.btnSignInWithFacebook: Button get() = findViewById(R.id.btnSignInWithFacebook)
val Activity.btnSignInWithGoogle: Button get() = findViewById(R.id.btnSignInWithGoogle)
val Activity.btnSignInWithApple: Button get() = findViewById(R.id.btnSignInWithApple)
/**
 * activity_profile declares swipeLayout too; importing both packages into one file makes the name
 * ambiguous, so import only this layout's package.
 */
val Activity.swipeLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeLayout)
