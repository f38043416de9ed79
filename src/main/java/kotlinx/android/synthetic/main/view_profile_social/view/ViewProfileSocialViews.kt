// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.view_profile_social.view (the plugin is gone from Kotlin 2):
// the views of layout view_profile_social that the code uses, found by id on the view it was inflated into.
package kotlinx.android.synthetic.main.view_profile_social.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evsafen.android.R

val View.connectText: TextView get() = findViewById(R.id.connectText)
val View.iconView: ImageView get() = findViewById(R.id.iconView)
/**
 * View.findViewById checks the receiver itself first, so if the inflated view carries the id root
 * this returns the receiver.
 */
val View.root: View get() = findViewById(R.id.root)
