/*
 * Shows an indefinite snackbar restyled with custom margins and a custom content view whose icon
 * toggles a reminder. Because the duration is indefinite, it is dismissed only by a SnackBarClose
 * timer polled in a background coroutine, and each tap that goes through pushes that timer back.
 * Turning the reminder on first passes through a notification permission gateway.
 */
package com.evsafen.android.widgets

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.evsafen.android.R
import com.evsafen.android.extensions.bkgCoroutine
import com.evsafen.android.extensions.doOnUi
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.extensions.getResDrawable
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.setOnClickCoroutine
import com.evsafen.android.extensions.updateMargins
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.permissions.PermissionManager
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

object SnackBar {

    fun showReminder(
        activity: Activity,
        view: View,
        text: String,
        hasFab: Boolean,
        reminderOn: Boolean,
        onReminderChange: (Boolean) -> Unit
    ) {
        val snackBar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE)
        snackBar.config(hasFab)
        snackBar.setReminderIcon(activity, text, reminderOn, onReminderChange)
        snackBar.show()
    }

}

/**
 * The bottom margin is larger when a floating action button is present. The layout params are
 * reassigned after updating so the new margins take effect, and the behavior is replaced by a
 * plain default one.
 */
fun Snackbar.config(hasFab: Boolean): Snackbar {
  view.apply {
    background = getResDrawable(R.drawable.bg_snackbar)
    val marginBottom = if (hasFab) {
      getResDimen(R.dimen.snackbar_bottom_margin_fab)
    } else {
      getResDimen(R.dimen.snackbar_bottom_margin)
    }.toInt()

    val margin = getResDimen(R.dimen.snackbar_margin).toInt()
    val params = view.layoutParams as ViewGroup.MarginLayoutParams
    params.updateMargins(left = margin, bottom = marginBottom, right = margin)
    this@config.behavior = BaseTransientBottomBar.Behavior()
    this@config.view.layoutParams = params
  }

  ViewCompat.setElevation(this.view, 6f)

  return this
}

fun Snackbar.setReminderIcon(activity: Activity,
                             text: String,
                             reminderIsOn: Boolean,
                             onReminderChange: (Boolean) -> Unit): Snackbar {
  var isOn = reminderIsOn

  val layout = this.view as Snackbar.SnackbarLayout
  // INVISIBLE rather than GONE keeps the default text view taking up its space, while the custom
  // view added at index 0 shows the message.
  layout.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).visibility = View.INVISIBLE
  val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

  // With a null root the attach flag has no effect, so the inflated view is returned unattached
  // and is added to the snackbar layout below.
  val snackView = inflater.inflate(R.layout.snackbar_with_icon, null, true)
  val textView = snackView.findViewById<NewLineTextView>(R.id.text)
  textView.text = text

  val iconView = snackView.findViewById<ImageView>(R.id.icon)

  // The timer starts here, so the snackbar closes about 3.5 s after creation unless a tap extends
  // it.
  val snackBarClose = SnackBarClose(this)
  snackBarClose.closeAfterDelay()

  iconView.setImageDrawable(isOn.getReminderIcon())

  // isOn is shared by every tap. Turning off needs no check. Turning on returns early, leaving
  // state, icon and timer unchanged, if the permission gateway returns false. For example, a
  // snackbar shown at t and tapped at t+2000 ms now closes at t+5500 ms.
  snackView.setOnClickCoroutine {
    val updateReminder: Boolean = if (isOn) {
      false
    } else {
      PermissionManager(activity).run {
        if (!permissionGateway(setOf(CrossPlatformPermission.NOTIFICATIONS),
                               getResString(R.string.info_action_reminders_notification_permission_intro),
                               getResString(R.string.info_action_reminders_notification_permission_not_now))) {
          return@setOnClickCoroutine
        }
        setPermissionUsageFlag(CrossPlatformPermission.NOTIFICATIONS, true)
      }
      true
    }

    snackBarClose.updateTime()
    isOn = updateReminder
    iconView.setImageDrawable(isOn.getReminderIcon())
    textView.text = if (isOn) {
      getResString(R.string.info_text_notification_on)
    } else {
      getResString(R.string.info_text_notification_off)
    }
    onReminderChange(isOn)
  }
  layout.addView(snackView, 0)

  return this
}

fun Boolean.getReminderIcon(): Drawable? =
  getResDrawable(if (this) R.drawable.ic_reminder_on else R.drawable.ic_reminder_off)

// Polls until the snackbar should be closed, then dismisses it on the UI thread.
fun SnackBarClose.closeAfterDelay(): Job = bkgCoroutine {
  // Checking every 500 ms means dismissal can come up to half a second after closeTime.
  while (!needToClose) delay(500)
  doOnUi { snackbar.dismiss() }
}
