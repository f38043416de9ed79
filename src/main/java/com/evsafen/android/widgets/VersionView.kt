/*
 * Shows the app's version details and a count of tasks completed this month. Both texts are set
 * once, when the view is built, and are not refreshed later. setDebugMode afterwards only shows or
 * hides the counter.
 */
package com.evsafen.android.widgets

import android.content.Context
import android.content.pm.PackageManager
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.evsafen.android.R
import com.evsafen.android.TuskarrApplication
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.inflateLayout
import com.evsafen.android.extensions.withRealm

import java.util.Calendar
import java.util.Date
import java.util.Locale

import timber.log.Timber

class VersionView
@JvmOverloads constructor(context: Context,
                          attrs: AttributeSet? = null,
                          defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

  init {
    inflateLayout(R.layout.view_version)
    findViewById<TextView>(R.id.text_version).text = getVersionText()
    findViewById<TextView>(R.id.text_counter).text = completedTasksText
  }

  fun setDebugMode(debug: Boolean) {
    // GONE also frees the counter's space in the layout, so in non-debug mode only the version
    // text takes up room.
    findViewById<TextView>(R.id.text_counter).visibility = if (debug) View.VISIBLE else View.GONE
  }

  fun getVersionText(): String = try {
    TuskarrApplication.instance.run {
      // Reads package info through the application instance, not the view's own context.
      val pInfo = packageManager.getPackageInfo(packageName, 0)
      """
                Version: ${pInfo.versionName} (${pInfo.versionCode}). Schema: 19.
                Build date: ${Date(1626023564365L)}.
            """.trimIndent()
    }
  } catch (e: PackageManager.NameNotFoundException) {
    // On lookup failure the error is logged and the version text is left empty.
    Timber.e(e)
    ""
  }

  private val completedTasksText: String
    get() {
      // Each read of this property queries storage inside withRealm; init reads it only once.
      val count = withRealm { DataStorage.getCompletedTasksCurrentMonth(this) }
      // The month name follows the device's default locale.
      val monthName = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
      return "Count of completed tasks in current month ($monthName) - $count"
    }
}
