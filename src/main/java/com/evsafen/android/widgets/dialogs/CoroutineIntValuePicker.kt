/*
 * Lets the user pick one integer from a list in a dialog and returns the choice from a suspending
 * call.
 */
package com.evsafen.android.widgets.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CoroutineIntValuePicker(val context: Context) {

    sealed class Result {
        data class Success(val value: Int) : Result()
        object Cancel : Result()
    }

    suspend fun pick(list: List<Int>): Result = suspendCoroutine { continuation ->
        AlertDialog.Builder(context)
                .setItems(list.map { it.toString() }.toTypedArray()) { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                    // i indexes the string array built from list, so for list [15, 30] a tap on
                    // the second row gives Success(30).
                    continuation.resume(Result.Success(list[i]))
                }
                .setOnCancelListener {
                    continuation.resume(Result.Cancel)
                }.show()
    }
}
