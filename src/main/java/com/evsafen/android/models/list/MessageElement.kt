/*
 * Defines a list row that shows one warning or status message, chosen from the nested Type enum.
 * Each Type holds the message's resource text, sort order, whether it can be closed and where
 * tapping it leads. The element stores only its Type, so its id, order and text all come from the
 * enum, and its text is rebuilt on every read. Type.getText fills placeholders with limits and
 * with counts read from the Realm store. Type.onClose records that a message was dismissed, and
 * Destination.get picks the activity to open, depending for one case on whether an account is
 * signed in.
 */
package com.evsafen.android.models.list

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.contexts.ContextsFragment
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.realmTransaction
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.profile.AccountLimitationsActivity
import com.evsafen.android.profile.UpgradeToProActivity
import com.evsafen.android.profile.registration.JoinActivity
import com.evsafen.android.reminders.IRemindersLocalStorage
import com.evsafen.android.utils.IMessagesInfoStorage
import com.evsafen.android.utils.SignInType
import com.evsafen.network.ISignInStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

class MessageElement(val messageType: Type = Type.NOT_SIGNED_IN) : AbstractListElement(), Comparable<MessageElement> {
    /**
     * The id is the enum constant's name, so two elements of the same Type count as the same item
     * in areItemsTheSame, whatever else differs.
     */
    private val mId = messageType.toString()

    val order: Int
        get() = messageType.order

    val text: String
        get() = messageType.getText()

    val isClosable: Boolean
        get() = messageType.closable

    override fun id(): String {
        return mId
    }

    override fun getType(): Int {
        // Fixed for every MessageElement, so all message rows share one view type regardless of
        // their Type.
        return 14
    }

    /**
     * All state lives in the enum, so the copy has the same id and the same order, text and
     * closable flag as the original.
     */
    override fun copy(): AbstractListElement {
        return MessageElement(messageType)
    }

    /**
     * Sorts ascending by the Type's order, so NOT_SIGNED_IN (11) comes before UPGRADE_TO_PRO
     * (888). ACCOUNT_CREATE_SUCCESS and UNABLE_TO_SHOW_NOTIFICATION both use 1113, so comparing
     * them returns 0, and their relative position is left to the sorting routine.
     */
    override fun compareTo(other: MessageElement): Int {
        return this.order.compareTo(other.order)
    }

    override fun areItemsTheSame(element: AbstractListElement?): Boolean {
        return element is MessageElement &&
                this.id() == element.id()
    }

    /**
     * Reading text on each side calls getText again. For the approach types this reads current
     * counts from Realm, so a change in the count makes the contents differ even though the Type
     * is the same.
     */
    override fun areContentsTheSame(other: AbstractListElement): Boolean {
        return when(other) {
            is MessageElement -> {
                order == other.order &&
                        text == other.text &&
                        isClosable == other.isClosable
            }
            else -> false
        }
    }

    /**
     * resId is only a constructor parameter and is not kept. It is resolved into text when the
     * enum is initialised, and order values are spread out so that types sort into fixed groups.
     */
    enum class Type(
            resId: Int,
            val order: Int,
            val closable: Boolean,
            val destination: Destination
    ): KoinComponent {
        NOT_SIGNED_IN(
                R.string.warning_text_not_signed_in,
                11,
                true,
                Destination.JOIN
        ),
        UPGRADE_TO_PRO(
                R.string.warning_text_free_account,
                888,
                true,
                Destination.UPGRADE_OR_JOIN
        ),
        COMPLETED_APPROACH(
                R.string.warning_text_approaching_tasks_limit,
                22,
                true,
                Destination.UPGRADE_OR_JOIN
        ),
        COMPLETED_REACHED(
                R.string.warning_text_task_limit,
                33,
                false,
                Destination.UPGRADE_OR_JOIN
        ),
        CONTEXT_APPROACH(
                R.string.warning_text_approaching_contexts_limit,
                44,
                true,
                Destination.UPGRADE_OR_JOIN
        ),
        CONTEXT_REACHED(
                R.string.warning_text_contexts_limit,
                55,
                false,
                Destination.UPGRADE_OR_JOIN
        ),
        RECURRING_APPROACH(
                R.string.warning_text_approaching_recurrent_limit,
                66,
                true,
                Destination.UPGRADE_OR_JOIN
        ),
        RECURRING_REACHED(
                R.string.warning_text_recurrent_limit,
                77,
                false,
                Destination.UPGRADE_OR_JOIN
        ),
        UNABLE_TO_SAVE_CHANGES(
                R.string.warning_text_unable_to_save,
                999,
                true,
                Destination.NONE
        ),
        ACCOUNT_CREATE_SUCCESS(
                R.string.warning_text_account_create_success,
                1113,
                true,
                Destination.NONE
        ),
        CONFIRM_EMAIL(
                R.string.warning_text_confirm_email,
                1112,
                true,
                Destination.NONE
        ),
        SIGN_IN_SUCCESS(
                R.string.warning_text_sign_in_success,
                1111,
                true,
                Destination.NONE
        ),
        IMPORT_RESULT(
                R.string.warning_text_import_result_ok,
                1110,
                true,
                Destination.NONE
        ),
        UNABLE_TO_SHOW_NOTIFICATION(
                R.string.warning_text_unable_to_show,
                1113,
                true,
                Destination.NONE
        ),
        CHECKER_PROBLEMS_FOUND(
                R.string.warning_text_checker_problems_found,
                7777,
                true,
                Destination.MANAGE_CONTEXTS
        ),
        LOCATION_PERMISSION_MISSING(
                R.string.warning_message_location_permission_missing,
                7778,
                false,
                Destination.NONE
        ),
        GEOFENCE_LIMIT_REACHED(
                R.string.warning_text_geofence_limit_reached,
                7779,
                false,
                Destination.NONE
        ),
        EMPTY_COMPOUND_CONDITION(
                R.string.warning_text_empty_compound_condition,
                7780,
                false,
                Destination.NONE
        ),
        GENERIC_PROBLEM(
                R.string.warning_text_generic_problem,
                7781,
                false,
                Destination.NONE
        ),
        MIGRATION_TO_LOCAL_SUCCESS(
                R.string.warning_text_migration_successful,
                9999,
                true,
                Destination.NONE
        );

        /**
         * These storages are injected lazily through Koin on first access, and only onClose uses
         * them.
         */
        private val messageInfoStorage: IMessagesInfoStorage by inject()
        private val reminderLocalStorage: IRemindersLocalStorage by inject()
        private val appLocalStorage: IAppLocalStorage by inject()
        /**
         * Loaded from resources once, when the enum class is first initialised. getText then uses
         * it as the format pattern instead of reading the resource again.
         */
        internal var text: String = getResString(resId)

        /**
         * Fills the format placeholders of the message. The limits are passed as strings, e.g.
         * CONTEXT_APPROACH formats with CONTEXTS_LIMIT ("5") and the current context count, giving
         * a text built from 5 and, say, 4.
         */
        fun getText(): String {
            return when (this) {
                // Both completion messages format a single argument, the monthly completion quota.
                COMPLETED_APPROACH,
                COMPLETED_REACHED -> {
                    String.format(
                            text,
                            DataStorage.MONTHLY_COMPLETION_QUOTA.toString()
                    )
                }
                // Takes two arguments: the contexts limit and the current context count, counted
                // inside a Realm instance opened by withRealm for this call.
                CONTEXT_APPROACH -> {
                    String.format(
                            text,
                            AccountLimitationsActivity.CONTEXTS_LIMIT.toString(),
                            withRealm { DataStorage.getContextsCount(this) }.toString()
                    )
                }
                CONTEXT_REACHED -> {
                    String.format(
                            text,
                            AccountLimitationsActivity.CONTEXTS_LIMIT.toString()
                    )
                }
                // Works like CONTEXT_APPROACH, but uses the recurring-tasks limit and the schedule
                // count.
                RECURRING_APPROACH -> {
                    String.format(
                            text,
                            AccountLimitationsActivity.RECURRING_TASKS_LIMIT.toString(),
                            withRealm { DataStorage.getSchedulesCount(this) }.toString()
                    )
                }
                RECURRING_REACHED -> {
                    String.format(
                            text,
                            AccountLimitationsActivity.RECURRING_TASKS_LIMIT.toString()
                    )
                }
                IMPORT_RESULT -> {
                    // Reads lastImportResult fresh from the app entity on every call. The value 1
                    // keeps the success text, and any other value shows the error string instead.
                    when (withRealm {
                        DataStorage.getAppEntity(this).lastImportResult
                    }) {
                        1 -> text
                        else -> getResString(R.string.warning_text_import_result_error)
                    }
                }
                else -> text
            }
        }

        /**
         * Only three types persist anything when closed. Closing any other type changes no state,
         * so it may appear again the next time the list is built.
         */
        fun onClose() {
            when (this) {
                IMPORT_RESULT -> {
                    // Writes the hide flag inside a Realm transaction. Then, only if the stored
                    // sign-in type is SIGN_IN, resets it to NULL; any other sign-in type is left
                    // unchanged.
                    realmTransaction { DataStorage.getAppEntity(this).hideImportResultMessage() }
                    if (messageInfoStorage.signInType == SignInType.SIGN_IN) {
                        messageInfoStorage.setSignInType(SignInType.NULL)
                    }
                }
                UNABLE_TO_SHOW_NOTIFICATION -> {
                    // Stores the current time as the moment the notification failure was
                    // acknowledged.
                    reminderLocalStorage.setNotificationFailureAcknowledgementDateTime(MlDateTime.now())
                }
                MIGRATION_TO_LOCAL_SUCCESS -> {
                    appLocalStorage.successfulMigrationMessageClosed = true
                }
                else -> {
                    //do nothing here
                }
            }
        }
    } //enum



    /**
     * activityClass is null only for NONE, and fragmentClass is set only for MANAGE_CONTEXTS,
     * which opens MainActivity together with ContextsFragment.
     */
    enum class Destination(
            val activityClass: Class<out AppCompatActivity>?,
            val fragmentClass: Class<out Fragment>? = null
    ): KoinComponent {
        NONE(null),
        JOIN(JoinActivity::class.java),
        UPGRADE_OR_JOIN(UpgradeToProActivity::class.java),
        MANAGE_CONTEXTS(MainActivity::class.java, ContextsFragment::class.java);

        private val signInStorage: ISignInStorage by inject()

        /**
         * For UPGRADE_OR_JOIN, the stored activityClass is ignored. If readAccount returns null,
         * the result is JoinActivity; otherwise it is UpgradeToProActivity. Every other
         * destination returns its activityClass, so NONE returns null, and fragmentClass is never
         * part of the result.
         */
        fun get(): Class<out AppCompatActivity>? {
            return when (this) {
                UPGRADE_OR_JOIN -> {
                    if (signInStorage.readAccount() == null) {
                        JoinActivity::class.java
                    } else {
                        UpgradeToProActivity::class.java
                    }
                }
                else -> {
                    this.activityClass
                }
            }
        }
    }
}
