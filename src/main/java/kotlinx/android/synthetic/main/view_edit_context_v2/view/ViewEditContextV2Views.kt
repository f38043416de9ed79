// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.view_edit_context_v2.view (the plugin is gone from Kotlin 2):
// the views of layout view_edit_context_v2 that the code uses, found by id on the view it was inflated into.
package kotlinx.android.synthetic.main.view_edit_context_v2.view

import android.view.View
import android.widget.ImageView
import com.evsafen.android.R
import com.evsafen.android.widgets.AdvancedEditText

/**
 * Found within the receiver's subtree on each read; the cast to AdvancedEditText throws
 * ClassCastException if the layout holds another class under et_title.
 */
val View.et_title: AdvancedEditText get() = findViewById(R.id.et_title)
val View.ic_stoggle: ImageView get() = findViewById(R.id.ic_stoggle)
val View.ic_aggle: ImageView get() = findViewById(R.id.ic_aggle)
/**
 * Declared as plain View, so only View members such as click listeners are reachable through it.
 */
val View.hz_stoggle: View get() = findViewById(R.id.hz_stoggle)
val View.hz_aggle: View get() = findViewById(R.id.hz_aggle)
