/*
 * Decides which informational messages a list screen shows, based on the screen's presenter type,
 * sign-in and sync state, stored closing times and context checker problems. Construction
 * snapshots the account, both sync times and the import-result flag. buildList then walks every
 * MessageElement.Type, asks isMessageShown for each and wraps the accepted ones in MessageElement.
 * Each type maps to one computed property, and several of those are fixed to false.
 */
package com.evsafen.android.utils

import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.contexts.ContextsPresenter
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.MessageElement
import com.evsafen.android.presenter.FragmentPresenter
import com.evsafen.android.reminders.IRemindersLocalStorage
import com.evsafen.android.schedules.SchedulesPresenter
import com.evsafen.android.services.ContextChecker
import com.evsafen.android.tasks.DayTasksPresenter
import com.evsafen.network.ISignInStorage
import com.evsafen.network.domain.Account

import java.util.ArrayList

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The presenter is only read while properties are initialised and no reference to it is kept, so a
 * new builder is needed whenever the screen or its day mode changes.
 */
class MessagesBuilder(presenter: FragmentPresenter<*>) :
    KoinComponent {

    /**
     * Koin's inject delegates resolve lazily on first access, which the init block relies on when
     * it reads signInManager.
     */
    val remindersLocalStorage: IRemindersLocalStorage by inject()
    val messagesInfoStorage: IMessagesInfoStorage by inject()
    val signInManager: ISignInStorage by inject()
    val appLocalStorage: IAppLocalStorage by inject()
    /**
     * These screen flags are computed once at construction and decide which screen-specific
     * messages can appear.
     */
    val isManageContexts = presenter is ContextsPresenter
    val isRecurringTasks = presenter is SchedulesPresenter
    // Day modes: 0 and 1 are today, 2 is a past day, 3 is a future day
    val isPastDay = (presenter is DayTasksPresenter && presenter.mode == 2)
    val isToday = (presenter is DayTasksPresenter &&
            (presenter.mode == 0 || presenter.mode == 1))
    val isFutureDay =
        presenter is DayTasksPresenter && presenter.mode == 3
    val account: Account?
    val lastSuccessSync: MlDateTime
    val lastTrySync: MlDateTime
    /**
     * Read from the Realm app entity only at construction, so later changes to that flag are not
     * seen by this builder.
     */
    val importResultShow: Boolean

    /**
     * The result follows the enum's declaration order and is empty when no condition holds.
     */
    fun buildList(): List<AbstractListElement> {
        val list: MutableList<AbstractListElement> = ArrayList()
        for (type in MessageElement.Type.values()) {
            typeToMessage(type)?.also { list.add(it) }
        }
        return list
    }

    fun typeToMessage(type: MessageElement.Type): MessageElement? =
        if (isMessageShown(type)) {
            MessageElement(type)
        } else {
            null
        }

    /**
     * Used as an expression, this when must cover every Type, so a new enum constant does not
     * compile until it is mapped here.
     */
    fun isMessageShown(type: MessageElement.Type): Boolean {
        return when (type) {
            MessageElement.Type.NOT_SIGNED_IN -> isNotSignedInShown
            MessageElement.Type.UPGRADE_TO_PRO -> isUpgradeToProShown
            MessageElement.Type.COMPLETED_APPROACH -> isCompletedApproachShown
            MessageElement.Type.COMPLETED_REACHED -> isCompletedReachedShown
            MessageElement.Type.CONTEXT_APPROACH -> isContextApproachShown
            MessageElement.Type.CONTEXT_REACHED -> isContextReachedShown
            MessageElement.Type.RECURRING_APPROACH -> isRecurringApproachShown
            MessageElement.Type.RECURRING_REACHED -> isRecurringReachedShown
            MessageElement.Type.UNABLE_TO_SAVE_CHANGES -> isUnableToSaveChangesShown
            MessageElement.Type.ACCOUNT_CREATE_SUCCESS -> isAccountCreatedSuccessShown
            MessageElement.Type.CONFIRM_EMAIL -> isConfirmEmailShown
            MessageElement.Type.SIGN_IN_SUCCESS -> isSignInSuccessShown
            MessageElement.Type.IMPORT_RESULT -> isImportResultShown
            MessageElement.Type.UNABLE_TO_SHOW_NOTIFICATION -> isUnableToShowNotification
            MessageElement.Type.CHECKER_PROBLEMS_FOUND -> isCheckerProblemsFound
            MessageElement.Type.LOCATION_PERMISSION_MISSING -> isLocationPermissionMissing
            MessageElement.Type.GEOFENCE_LIMIT_REACHED -> isGeofenceLimitReached
            MessageElement.Type.EMPTY_COMPOUND_CONDITION -> isEmptyCompoundCondition
            MessageElement.Type.GENERIC_PROBLEM -> isGenericProblem
            MessageElement.Type.MIGRATION_TO_LOCAL_SUCCESS -> isMigrationSuccessful
        }
    }

    /**
     * This and the next seven types are never shown, because their getters return false.
     */
    val isCompletedApproachShown: Boolean
        get() = false

    val isCompletedReachedShown: Boolean
        get() = false

    val isContextApproachShown: Boolean
        get() = false

    val isContextReachedShown: Boolean
        get() = false

    val isNotSignedInShown: Boolean
        get() = false

    val isRecurringApproachShown: Boolean
        get() = false

    val isRecurringReachedShown: Boolean
        get() = false

    val isUpgradeToProShown: Boolean
        get() = false

    /**
     * Shown when sync was tried today but last succeeded at least a day earlier, and the message
     * was closed at least a day ago. For example, a failed attempt today after yesterday's success
     * shows it unless it was already closed today.
     */
    val isUnableToSaveChangesShown: Boolean
        get() {
            val closingTime =
                messagesInfoStorage.getClosingTime(MessageElement.Type.UNABLE_TO_SAVE_CHANGES)
            // Hidden after migration to the local database and on the contexts and recurring-task
            // screens.
            return !appLocalStorage.isMigratedToLocalDatabase && !isManageContexts &&
                    !isRecurringTasks && lastTrySync.daysPassedFromNow() == 0 && lastSuccessSync.daysPassedFromNow() >= 1 && closingTime.daysPassedFromNow() >= 1
        }

    val isAccountCreatedSuccessShown: Boolean
        get() = !appLocalStorage.isMigratedToLocalDatabase && messagesInfoStorage.signInType ===
                SignInType.SOCIAL_CREATED

    val isConfirmEmailShown: Boolean
        get() = !appLocalStorage.isMigratedToLocalDatabase && messagesInfoStorage.signInType ===
                SignInType.EMAIL_CREATED

    /**
     * Gives way to IMPORT_RESULT, so only one of the two appears after a sign-in that imported
     * data.
     */
    val isSignInSuccessShown: Boolean
        get() = !appLocalStorage.isMigratedToLocalDatabase && messagesInfoStorage.signInType ===
                SignInType.SIGN_IN && !importResultShow

    val isImportResultShown: Boolean
        get() = !appLocalStorage.isMigratedToLocalDatabase && importResultShow

    /**
     * The comparison is strict, so a failure stamped exactly at the acknowledgement time stays
     * hidden.
     */
    val isUnableToShowNotification: Boolean
        get() = remindersLocalStorage.getLastNotificationFailureDateTime()
            .compareTo(remindersLocalStorage.getNotificationFailureAcknowledgementDateTime()) >
                0

    /**
     * A summary of all checker problems that appears only on day-task screens, at most once per
     * day after being closed.
     */
    val isCheckerProblemsFound: Boolean
        get() {
            val problems = ContextChecker.Problems.locationPermissionMissing ||
                    ContextChecker.Problems.geofenceLimitReached ||
                    ContextChecker.Problems.emptyCompoundCondition ||
                    ContextChecker.Problems.genericProblem
            val closingTime =
                messagesInfoStorage.getClosingTime(MessageElement.Type.CHECKER_PROBLEMS_FOUND)
            return (isPastDay || isToday || isFutureDay) &&
                    problems && closingTime.daysPassedFromNow() >= 1
        }

    /**
     * On the contexts screen each problem gets its own message instead of the summary.
     */
    val isLocationPermissionMissing: Boolean
        get() = isManageContexts && ContextChecker.Problems.locationPermissionMissing

    val isGeofenceLimitReached: Boolean
        get() = isManageContexts && ContextChecker.Problems.geofenceLimitReached

    val isEmptyCompoundCondition: Boolean
        get() = isManageContexts && ContextChecker.Problems.emptyCompoundCondition

    val isGenericProblem: Boolean
        get() = isManageContexts && ContextChecker.Problems.genericProblem

    /**
     * Stays visible after a successful migration until the closed flag is stored.
     */
    val isMigrationSuccessful: Boolean
        get() = appLocalStorage.successfulMigration &&
                !appLocalStorage.successfulMigrationMessageClosed

    companion object {
        fun createWith(presenter: FragmentPresenter<*>): MessagesBuilder {
            return MessagesBuilder(presenter)
        }
    }

    /**
     * Runs after the property initialisers above it, because Kotlin initialises in textual order.
     */
    init {
        account = signInManager.readAccount()
        lastSuccessSync =
            MlDateTime(signInManager.readTime(ISignInStorage.SavedTime.SUCCESS_SYNC))
        lastTrySync = MlDateTime(signInManager.readTime(ISignInStorage.SavedTime.TRY_SYNC))
        // The !! throws a NullPointerException if the Realm holds no app entity, which makes
        // construction fail.
        importResultShow = withRealm { DataStorage.getAppEntity(this)!!.isShowImportResultMessage }
    }
}
