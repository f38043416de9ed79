package com.evsafen.android.utils

import com.evsafen.android.NavigationDrawerPresenter
import com.evsafen.android.PermissionGatewayEvent
import com.evsafen.android.TuskarrApplication
import com.evsafen.android.addedit.fields.OverlapEvent
import com.evsafen.android.addedit.fields.required.PreviewField
import com.evsafen.android.date.MlDate
import com.evsafen.android.models.logics.DueTemplate
import com.evsafen.android.models.logics.repeat.RepeatTemplate
import com.evsafen.android.permissions.CrossPlatformPermission
import com.evsafen.android.reminders.SnackBarRemindEvent
import com.evsafen.android.services.ContextChecker
import com.evsafen.android.services.DateChecker
import com.evsafen.android.services.HideUntilChecker
import com.evsafen.android.services.PermissionsChecker
import com.evsafen.android.weekbar.WeekBar
import com.evsafen.network.ISignInStorage
import com.evsafen.network.domain.Account

import org.greenrobot.eventbus.EventBus

/**
 * One function per app event, each posting that event on the default EventBus.
 */
object Post {

    /**
     * Asks the screens to drop their Realm instances and open them again, e.g. after the
     * configuration changed on sign-in or sign-out.
     */
    class ReloadRealm

    private fun post(event: Any) = EventBus.getDefault().post(event)

    @JvmStatic
    fun applicationState(state: TuskarrApplication.State) = post(state)

    /**
     * A null date clears the dots of every day.
     */
    @JvmStatic
    fun clearWeekBarDots(date: MlDate?) = post(WeekBar.ClearDots(date))

    @JvmStatic
    fun updateWeekBar() = post(WeekBar.Update())

    @JvmStatic
    fun updateDrawerBoxesList() = post(NavigationDrawerPresenter.UpdateBoxesList())

    @JvmStatic
    fun updateDrawerContextsList() = post(NavigationDrawerPresenter.UpdateContextsList())

    @JvmStatic
    fun reloadRealm() = post(ReloadRealm())

    @JvmStatic
    fun newContext(id: String) = post(ContextChecker.NewContextEvent(id))

    @JvmStatic
    fun deleteContext(id: String) = post(ContextChecker.DeleteContextEvent(id))

    @JvmStatic
    fun contextChanged(id: String) = post(ContextChecker.ContextChangedEvent(id))

    @JvmStatic
    fun hideUntilTaskUpdate(taskId: String?) = post(HideUntilChecker.UpdateHideUntil(taskId))

    /**
     * current is today's date, shown the date on screen.
     */
    @JvmStatic
    fun updateDate(current: MlDate, shown: MlDate?) = post(DateChecker.UpdateDate(current, shown))

    @JvmStatic
    fun snackBarRemind(taskId: String) = post(SnackBarRemindEvent(taskId))

    @JvmStatic
    fun overlap(type: OverlapEvent.Type, value: Boolean) = post(OverlapEvent(type, value))

    /**
     * Nothing is posted without a template.
     */
    @JvmStatic
    fun setDueTemplateToAddEditSchedule(template: DueTemplate?) {
        template?.let { post(PreviewField.DueTemplateUpdate(it)) }
    }

    @JvmStatic
    fun setRepeatTemplateToAddEditSchedule(template: RepeatTemplate?) {
        template?.let { post(PreviewField.RepeatTemplateUpdate(it)) }
    }

    @JvmStatic
    fun accountUpdate(account: Account?) = post(ISignInStorage.AccountUpdate(account))

    @JvmStatic
    @JvmOverloads
    fun permissionGateway(introText: String, notNowText: String, permissionSet: Set<CrossPlatformPermission>? = null) =
            post(PermissionGatewayEvent(introText, notNowText, permissionSet))

    @JvmStatic
    fun permissionStatusChanged() = post(PermissionsChecker.PermissionStatusChangedEvent())

    @JvmStatic
    fun taskQuotaExceeded() = post(TaskUtils.QuotaExceeded())
}
