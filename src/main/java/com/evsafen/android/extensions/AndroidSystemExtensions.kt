/*
 * Builds a new Intent carrying each pair as a string extra.
 */
package com.evsafen.android.extensions

import android.content.Intent

fun intent(vararg args: Pair<String, String>): Intent {
    val intent = Intent()
    args.forEach { intent.putExtra(it.first, it.second) }
    return intent
}
