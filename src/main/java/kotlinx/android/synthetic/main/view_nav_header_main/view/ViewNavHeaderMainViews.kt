// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.view_nav_header_main.view (the plugin is gone from Kotlin 2):
// the views of layout view_nav_header_main that the code uses, found by id on the view it was inflated into.
package kotlinx.android.synthetic.main.view_nav_header_main.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evsafen.android.R

/**
 * Each read searches the receiver's subtree, so call it on the inflated header view, not on the
 * activity that holds the drawer.
 */
val View.tvName: TextView get() = findViewById(R.id.tvName)
val View.tvStatus: TextView get() = findViewById(R.id.tvStatus)
val View.tvIconLabel: TextView get() = findViewById(R.id.tvIconLabel)
val View.ivIcon: ImageView get() = findViewById(R.id.ivIcon)
