/*
 * Opens a named SharedPreferences file in MODE_PRIVATE through the application context.
 */
package com.evsafen.android.extensions

import android.content.Context
import android.content.SharedPreferences

fun getPrivateSharedPreferences(name: String): SharedPreferences {
    return appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
}
