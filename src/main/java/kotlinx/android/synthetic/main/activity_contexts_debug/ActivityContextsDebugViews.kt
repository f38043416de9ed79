// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.activity_contexts_debug (the plugin is gone from Kotlin 2):
// the views of layout activity_contexts_debug that the code uses, found by id on the activity showing it.
package kotlinx.android.synthetic.main.activity_contexts_debug

import android.app.Activity
import android.view.View
import com.evsafen.android.R

/**
 * Looked up again on every read, nothing is cached, so read it only after the activity has set its
 * layout.
 */
val Activity.buttonConditionChooseMenu: View get() = findViewById(R.id.buttonConditionChooseMenu)
