// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.activity_reminders_list (the plugin is gone from Kotlin 2):
// the views of layout activity_reminders_list that the code uses, found by id on the activity showing it.
package kotlinx.android.synthetic.main.activity_reminders_list

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.evsafen.android.R

/**
 * Same name and same id as in the two debug list packages; which one applies depends only on the
 * import.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
