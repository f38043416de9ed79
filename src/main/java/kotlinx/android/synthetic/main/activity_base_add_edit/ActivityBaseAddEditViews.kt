// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.activity_base_add_edit (the plugin is gone from Kotlin 2):
// the views of layout activity_base_add_edit that the code uses, found by id on the activity showing it.
package kotlinx.android.synthetic.main.activity_base_add_edit

import android.app.Activity
import android.view.View
import com.evsafen.android.R
import com.evsafen.android.addedit.fields.FieldRootLayout
import com.evsafen.android.widgets.DisabelableNestedScrollView
import com.evsafen.android.widgets.actionbar.MlActionBar
import com.google.android.material.floatingactionbutton.FloatingActionButton

val Activity.baseLayout: View get() = findViewById(R.id.baseLayout)
val Activity.fieldsContainer: FieldRootLayout get() = findViewById(R.id.fieldsContainer)
val Activity.scroll_view: DisabelableNestedScrollView get() = findViewById(R.id.scroll_view)
val Activity.appBar: MlActionBar get() = findViewById(R.id.appBar)
val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)
val Activity.moreFields: View get() = findViewById(R.id.moreFields)
