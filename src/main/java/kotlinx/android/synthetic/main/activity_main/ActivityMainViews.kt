// Stands in for the Kotlin Android Extensions package
// kotlinx.android.synthetic.main.activity_main (the plugin is gone from Kotlin 2):
// the views of layout activity_main that the code uses, found by id on the activity showing it.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.drawerlayout.widget.DrawerLayout
import com.evsafen.android.R
import com.google.android.material.navigation.NavigationView

/**
 * The names keep the layout's underscored ids so call sites written against the plugin's names
 * compile as they are.
 */
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
