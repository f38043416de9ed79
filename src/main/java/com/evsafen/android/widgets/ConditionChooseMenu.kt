/*
 * Offers the condition types as a drop-down popup under a view and suspends the caller until the
 * choice is settled. show builds one clickable row per type from createConditionsList. A click
 * hands the choice to onItemSelected, which resumes the coroutine with Ok or Cancel, while closing
 * the popup any other way resumes with Cancel. The alreadyContinued flag, shared by the click and
 * dismiss handlers, keeps the continuation from being resumed twice.
 */
package com.evsafen.android.widgets

import android.app.Activity
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatTextView
import com.evsafen.android.R
import com.evsafen.android.extensions.dp2px
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.models.logics.title
import com.evsafen.android.permissions.PermissionManager
import com.evsafen.android.utils.IDebugSettings
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ConditionChooseMenu(val activity: Activity) : KoinComponent {

    val debugSettings: IDebugSettings by inject()


    sealed class Result {
        data class Ok(val chosenType: Condition.Type) : Result()
        object Cancel : Result()
    }

    /**
     * Returns Cancel on a dismiss without a click, a re-pick of the current type, or a denied
     * permission gateway. The result can arrive after the popup has closed, because the permission
     * check finishes after dismissal.
     */
    suspend fun show(view: View, currentType: Condition.Type? = null): Result = suspendCoroutine { continuation ->
        val conditionsList = createConditionsList(currentType)

        val popupLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(getResColor(R.color.white))
        }

        val popupWindow = PopupWindow(popupLayout)
        popupWindow.contentView = popupLayout
        popupWindow.width = LinearLayout.LayoutParams.WRAP_CONTENT
        popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT
        // Focusable and outside-touchable together let an outside tap or the back key close the
        // popup, which then reaches the dismiss listener as a cancel.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = getResDimen(R.dimen.popup_elevation)
        }

        var alreadyContinued = false

        conditionsList.forEach { conditionItem ->
            val textView = AppCompatTextView(activity).apply {
                text = conditionItem.title
                val outValue = TypedValue()
                context.theme.resolveAttribute(R.attr.selectableItemBackground , outValue , true)
                setBackgroundResource(outValue.resourceId)
            }
            textView.setTextColor(getResColor(R.color.taskItemBase))
            textView.setPadding(16.dp2px, 16.dp2px, 16.dp2px, 16.dp2px)
            textView.setOnClickListener {
                // Must be set before the dismiss call below, because dismissing fires the dismiss
                // listener, and resuming the continuation a second time throws.
                alreadyContinued = true

                onItemSelected(currentType, conditionItem, continuation)
                popupWindow.dismiss()
            }

            popupLayout.addView(textView)
        }

        //  Dismissing without a selection cancels the choice
        popupWindow.setOnDismissListener {
            if(!alreadyContinued) {
                continuation.resume(Result.Cancel)
            }
        }

        popupWindow.showAsDropDown(view)
    }

    fun createConditionsList(currentType: Condition.Type?) : List<Condition.Type> {
        // Keeps types with full platform support and drops debug-only ones unless the debug
        // setting shows them, all sorted by order. currentType is always kept, so an existing
        // choice stays listed even when it would be filtered out.
        return Condition.Type.values().sortedBy { it.order }.filter {
            (it.platformSupportLevel == Condition.PlatformSupportLevel.FULL && (debugSettings.showDebugConditions || !it.isDebugCondition)) || it == currentType
        }
    }

    fun onItemSelected(currentType: Condition.Type?, chosenType: Condition.Type, continuation: Continuation<Result>) {
           // Picking the type already set counts as no change and resumes with Cancel without
           // asking for permissions.
           if (currentType != null && currentType == chosenType) {
            continuation.resume(Result.Cancel)
        }
        else {
            uiCoroutine {
                val permissionGranted = PermissionManager(activity).permissionGateway(
                    permissionsSet = chosenType.permissions,
                    introText = getResString(R.string.info_text_condition_choose_permission_intro_text),
                    notNowText = getResString(R.string.info_text_condition_choose_permission_not_now_text))

                continuation.resume(if(permissionGranted) Result.Ok(chosenType) else Result.Cancel)
            }
        }
    }

    companion object
}
