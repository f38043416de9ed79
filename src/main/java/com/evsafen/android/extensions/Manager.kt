/*
 * Typed access to the alarm, notification and input-method services. Each property looks its
 * service up again on every read and casts it to the manager class.
 */
package com.evsafen.android.extensions

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * The system services the app uses, from the application context.
 */
object Manager {
    val alarm: AlarmManager
        get() = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    val notification: NotificationManager
        get() = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val imm: InputMethodManager
        get() = appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
