/*
 * Wraps a TimePickerDialog in a suspending pick call that resumes with Success carrying the chosen
 * MlTime, or with Cancel. The nested Dialog opens at the given hour and minute and takes its
 * 24-hour format from the injected main settings. It guards itself with a DialogUtils block keyed
 * on its own class, taken in show and released in either the set listener or the overridden
 * cancel.
 */
package com.evsafen.android.widgets.dialogs

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TimePicker
import com.evsafen.android.date.MlTime
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.OnTimeSetListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.koin.core.KoinComponent
import org.koin.core.inject

class CoroutineTimePicker(val context: Context) : KoinComponent {

    val mainSettings: IMainSettings by inject()

    class Dialog(context: Context,
                 onSetListener: TimePickerDialog.OnTimeSetListener,
                 private val onCancelListener: DialogInterface.OnCancelListener,
                 time: MlTime,
                 is24HourView: Boolean) : TimePickerDialog(context, onSetListener, time.hour, time.minute, is24HourView) {

        override fun show() {
            // When another Dialog holds the block, show returns without displaying anything and no
            // listener runs.
            if (!DialogUtils.isDialogBlocked(Dialog::class.java)) {
                DialogUtils.blockDialog(Dialog::class.java, true)
                super.show()
            }
        }

        // Calls the stored listener directly, then dismiss rather than super.cancel, so Cancel is
        // delivered from this override.
        override fun cancel() {
            DialogUtils.blockDialog(Dialog::class.java, false)
            onCancelListener.onCancel(this)
            super.dismiss()
        }
    }

    sealed class Result {
        data class Success(val time: MlTime) : Result()
        object Cancel : Result()
    }

    suspend fun pick(time: MlTime): Result = suspendCoroutine { continuation ->
        val is24HourView: Boolean = mainSettings.isTimeFormat24
        val onSetListener = object : OnTimeSetListener() {
            override fun onSet(timePicker: TimePicker, time: MlTime) {
                DialogUtils.blockDialog(Dialog::class.java, false)
                continuation.resume(Result.Success(time))
            }
        }

        val onCancelListener = DialogInterface.OnCancelListener {
            continuation.resume(Result.Cancel)
        }
        val dialog = Dialog(context, onSetListener, onCancelListener, time, is24HourView)
        dialog.show()
    }
}
