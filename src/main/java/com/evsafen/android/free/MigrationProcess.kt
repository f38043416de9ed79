/*
 * Moves the app's data from the synced default Realm into a local Realm and reports the outcome.
 * run waits for the copy on the IO dispatcher. On success it signs the user out and sets both
 * migration flags. On failure it logs a MigrationProcessException through Timber, then suspends
 * until the user dismisses a non-cancelable error dialog. The copy first downloads all server
 * changes, then replaces the local Realm's contents with the first AppEntity and makes the local
 * configuration the default.
 */
package com.evsafen.android.free

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.R
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.network.ISignInStorage
import io.realm.Realm
import io.realm.SyncConfiguration
import io.realm.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

internal class MigrationProcess(private val context: Context,
                       private val appLocalStorage: IAppLocalStorage,
                       private val signInStorage: ISignInStorage) {

    /**
     * Returns only after any error dialog has been dismissed, so the caller acts on the result
     * once the user has seen the failure.
     */
    suspend fun run(): MigrationProcess.Result {
        val result = copyRemoteDatabaseIntoLocal()

        when(result) {
            is Result.Success -> {
                signOutUser()
                appLocalStorage.isMigratedToLocalDatabase = true
                appLocalStorage.successfulMigration = true
            }

            is Result.Error -> {
                logMigrationFailIntoCrashlytics(result.message)
                showErrorDialog()
            }
        }

        return result
    }


    /**
     * Downloads all server changes of the synced Realm and copies its data into the local Realm.
     */
    private suspend fun copyRemoteDatabaseIntoLocal(): MigrationProcess.Result = withContext(Dispatchers.IO) {
        // suspendCoroutine runs this block synchronously on the IO thread. Each early exit resumes
        // the continuation before returning, so the continuation is resumed exactly once per path.
        return@withContext suspendCoroutine {  continuation: Continuation<Result> ->
            val remoteConfig = Realm.getDefaultConfiguration() as? SyncConfiguration

            if (remoteConfig == null) {
                continuation.resume(Result.Error("Current Realm configuration isn't SyncConfiguration."))
                return@suspendCoroutine
            }

            // This instance is closed on the session-failure path and again after the copy
            // attempt.
            val remoteRealm = Realm.getDefaultInstance()

            val session = try {
                SyncManager.getSession(remoteConfig)
            } catch (exception: IllegalStateException) {
                remoteRealm.close()
                continuation.resume(Result.Error("SyncSession for current SyncConfiguration doesn't found."))
                return@suspendCoroutine
            }

            // Any download or copy failure becomes an Error with a readable message. The specific
            // catches come first because the Throwable catch would also match them.
            val result: Result = try {
                session.downloadAllServerChanges()

                copyRemoteDataToLocal()

                Result.Success
            } catch (e: IllegalStateException) {
                Result.Error("`copyRemoteDatabaseIntoLocal()` shouldn't be called from a UI-thread.")
            } catch (e: InterruptedException) {
                Result.Error("The thread was interrupted while downloading was in progress.")
            } catch (e: Throwable) {
                Result.Error("${e::class.simpleName}: ${e.message}")
            }

            remoteRealm.close()
            continuation.resume(result)
        }
    }

    /**
     * Replaces the local Realm's contents with the synced [AppEntity] and makes the local configuration the default.
     */
    private fun copyRemoteDataToLocal() {
        val localConfig = DataStorage.buildLocalConfig()
        val remoteRealm = Realm.getDefaultInstance()
        val localRealm = Realm.getInstance(localConfig)
        // Only the first AppEntity is taken; copyToRealm also copies the objects it references.
        val appEntity = remoteRealm.where(AppEntity::class.java).findFirst()
        // With no entity the local Realm is left untouched, the default configuration stays the
        // synced one and the caller gets an Error.
        if (appEntity == null) {
            remoteRealm.close()
            localRealm.close()
            throw NoSuchElementException("The synced Realm has no AppEntity.")
        }

        // Deleting and copying inside one transaction empties and refills the local Realm as a
        // single change.
        localRealm.executeTransaction { realm ->
            realm.deleteAll()
            realm.copyToRealm(appEntity)
        }
        remoteRealm.close()
        localRealm.close()
        // Set only after both instances are closed, so later getDefaultInstance calls open the
        // local Realm.
        Realm.setDefaultConfiguration(localConfig)
    }

    private fun signOutUser() = signInStorage.signOut()

    private suspend fun showErrorDialog() {
        // The coroutine resumes only from the OK button. setCancelable(false) keeps back presses
        // and outside taps from dismissing the dialog without resuming.
        suspendCoroutine<Unit> {
            val builder = AlertDialog.Builder(context)
            builder.setCancelable(false)
            builder.setMessage(R.string.info_text_migration_process_failure_dialog)
            builder.setPositiveButton(R.string.info_action_ok) { dialog, _ ->
                dialog.dismiss()
                it.resume(Unit)
            }

            // The dialog's buttons exist only once it is shown, so the positive button's color is
            // set on the dialog that show returns.
            builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResColor(R.color.profile_link))
        }
    }

    private fun logMigrationFailIntoCrashlytics(message: String) {
        Timber.e(MigrationProcessException(message))
    }

    /**
     * Error carries the message that becomes the logged exception's text.
     */
    sealed class Result {
        object Success: Result()

        data class Error(val message: String): Result()
    }

    /**
     * Wraps the message so that Timber logs it as an exception with a stack trace.
     */
    private class MigrationProcessException(message: String) : Exception(message)
}
