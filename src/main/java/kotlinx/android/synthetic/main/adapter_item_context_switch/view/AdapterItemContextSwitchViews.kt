// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.adapter_item_context_switch.view (the plugin is gone from Kotlin 2):
// the views of layout adapter_item_context_switch that the code uses, found by id on the view it was inflated into.
package kotlinx.android.synthetic.main.adapter_item_context_switch.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evsafen.android.R

/**
 * Searches the receiver's own subtree, so call it on the view inflated from
 * adapter_item_context_switch, such as a row's item view. Every read searches again, so hold the
 * result when binding a row.
 */
val View.iv_aggle: ImageView get() = findViewById(R.id.iv_aggle)
val View.hit_zone_aggle: View get() = findViewById(R.id.hit_zone_aggle)
/**
 * This extension is on View, so inside an Activity scope the Activity's own title member wins over
 * it.
 */
val View.title: TextView get() = findViewById(R.id.title)
val View.hit_zone_title: View get() = findViewById(R.id.hit_zone_title)
val View.iv_stoggle: ImageView get() = findViewById(R.id.iv_stoggle)
val View.hit_zone_stoggle: View get() = findViewById(R.id.hit_zone_stoggle)
val View.view_separator: View get() = findViewById(R.id.view_separator)
