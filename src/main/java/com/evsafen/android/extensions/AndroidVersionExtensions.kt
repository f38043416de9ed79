/*
 * Reports whether the device API level is at least versionInt.
 */
package com.evsafen.android.extensions

import android.os.Build

fun apiAfter(versionInt: Int): Boolean {
    return Build.VERSION.SDK_INT >= versionInt
}
