// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.activity_debug_list_export (the plugin is gone from Kotlin 2):
// the views of layout activity_debug_list_export that the code uses, found by id on the activity showing it.
package kotlinx.android.synthetic.main.activity_debug_list_export

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.R

/**
 * The same name is declared for other layouts; import only the package of the layout the activity
 * shows, or the call is ambiguous.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
/**
 * Typed as plain View, so only View members such as click listeners are reachable without a cast.
 */
val Activity.btnShare: View get() = findViewById(R.id.btnShare)
