/*
 * Turns a small AND/OR popup menu into one suspending call. pick inflates the menu, shows it below
 * the anchor and suspends until the user picks an operation or the popup is dismissed. Each choice
 * resumes with Success and then dismisses. The dismiss listener resumes with Cancel only when no
 * choice came first, so the shared alreadyContinued flag keeps the continuation to a single
 * resume.
 */
package com.evsafen.android.widgets.popups

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import com.evsafen.android.R
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.models.logics.Condition

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import org.koin.core.KoinComponent

class AndOrPopup(
        private val context: Context
) : KoinComponent {

    sealed class Result {
        object Cancel : Result()
        data class Success(val operation: Condition.Compound.Operation) : Result()
    }

    suspend fun pick(anchor: View) = suspendCoroutine<Result> { continuation ->
        val view = LayoutInflater.from(context).inflate(R.layout.view_menu_and_or, null)
        val popupWindow = PopupWindow(view)
        popupWindow.contentView = view
        popupWindow.width = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        // With focus and outside touches enabled, a tap outside the popup dismisses it, and that
        // dismissal is what yields Cancel.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // The elevation setter exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = R.dimen.popup_elevation.getResDimen()
        }

        // Set once a choice was made, so dismissing does not resume a second time
        var alreadyContinued = false

        view.findViewById<TextView>(R.id.andIt)?.setOnClickListener {
            // The flag is set before dismiss because dismiss runs the dismiss listener, and
            // resuming this continuation a second time would throw IllegalStateException.
            alreadyContinued = true
            continuation.resume(Result.Success(Condition.Compound.Operation.AND))
            popupWindow.dismiss()
        }
        view.findViewById<TextView>(R.id.orIt)?.setOnClickListener {
            alreadyContinued = true
            continuation.resume(Result.Success(Condition.Compound.Operation.OR))
            popupWindow.dismiss()
        }
        popupWindow.setOnDismissListener {
            if (alreadyContinued.not()) {
                continuation.resume(Result.Cancel)
            }
        }
        popupWindow.showAsDropDown(anchor)
    }
}
