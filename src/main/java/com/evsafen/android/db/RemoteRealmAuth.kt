/*
 * Moves the app's data in and out of a synced Realm account. login first downloads server changes
 * on each active session of the current user. It then either waits for an existing AppEntity to
 * appear, or replaces the default Realm's contents with the local AppEntity and tells the account
 * API that a database now exists. logout uploads pending changes, logs the user out, makes the
 * local configuration the default and resets it to empty assets. Both report failure as a Result
 * instead of throwing.
 */
package com.evsafen.android.db

import com.evsafen.android.R
import com.evsafen.android.extensions.doOnIo
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.utils.IMessagesInfoStorage
import com.evsafen.android.utils.SignInType
import com.evsafen.android.utils.Utils
import com.evsafen.network.api.AccountApi
import com.evsafen.network.core.ApiResult

import io.realm.Realm
import io.realm.SyncSession

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import timber.log.Timber

class RemoteRealmAuth(
    private val accountApi: AccountApi,
    private val messagesInfoStorage: IMessagesInfoStorage
) {
    sealed class Result {
        object Success : Result()
        data class Error(val message: String) : Result()
    }

    /**
     * The block passed to suspendCoroutine runs its blocking Realm work on the caller's thread.
     * Each branch must resume the continuation exactly once; after a successful copy, it resumes
     * later from a UI coroutine once the API call returns.
     */
    suspend fun login(
        syncRealmManager: SyncRealmManager,
        signInOption: SyncRealmManager.SignInOptions,
        hasRealmDatabase: Boolean
    ): Result = suspendCoroutine { continuation ->
        val realm = Realm.getDefaultInstance()
        // Refreshes so the queries below see the latest committed state.
        realm.refresh()

        val currentUser = syncRealmManager.currentUser()
        if (currentUser != null) {
            val currentUserSessions = currentUser.allSessions ?: emptyList()

            for (session in currentUserSessions.filter { it.state == SyncSession.State.ACTIVE }) {
                try {
                    session.downloadAllServerChanges()
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag cleared by the catch, then ends the flow with an
                    // Error after closing the Realm.
                    Thread.currentThread().interrupt()
                    Timber.e(e)
                    realm.close()
                    continuation.resume(Result.Error(e.localizedMessage ?: e.toString()))
                    return@suspendCoroutine
                }
            }
        }
        // Only a sign-in where the account already has a database reads remote data. Every other
        // combination overwrites the default Realm with the local copy.
        if (signInOption == SyncRealmManager.SignInOptions.SIGN_IN && hasRealmDatabase) {
            val result = findRemoteData(realm)
            realm.close()
            continuation.resume(result)
        } else {
            val result = copyLocalDataToRemote(realm)
            realm.close()

            if (result is Result.Success) {
                uiCoroutine {
                    // The flag counts as set only when the call returns content whose hasDatabase
                    // is true. Any other ApiResult becomes an Error.
                    val apiResult = doOnIo { accountApi.changeHasDb(true) }
                    continuation.resume(
                        if (apiResult is ApiResult.Received.Content && apiResult.content.hasDatabase) {
                            Result.Success
                        } else {
                            Result.Error(getResString(R.string.error_text_change_has_db_error))
                        }
                    )
                }
            } else {
                continuation.resume(result)
            }
        }
    }

    private fun findRemoteData(realm: Realm): Result {
        var appEntity: AppEntity? = null
        // Polls up to 10 times, sleeping 2000 ms after each miss, so an AppEntity that never
        // appears fails after about 20 seconds.
        var attempts = REALM_RETRY_ATTEMPTS_COUNT

        while (appEntity == null && attempts > 0) {
            appEntity = realm.where(AppEntity::class.java).findFirst()
            if (appEntity == null) {
                Timber.i("AppEntity is null. Retrying. Attempts left: $attempts")
                realm.refresh()
                Utils.sleep(REALM_RETRY_MILLIS)
            }
            attempts--
        }

        return if (appEntity == null) {
            // Resets the stored sign-in type when no AppEntity ever arrives.
            messagesInfoStorage.setSignInType(SignInType.NULL)
            Result.Error(getResString(R.string.error_text_realm_download))
        } else {
            Result.Success
        }
    }

    private fun copyLocalDataToRemote(realm: Realm): Result {
        val localRealm = Realm.getInstance(DataStorage.buildLocalConfig())

        val localAppEntity = localRealm.where(AppEntity::class.java).findFirst()

        if (localAppEntity != null) {
            // Wiping and copying in one transaction means the target never holds a mix of old and
            // new data. Without a local AppEntity the target is left unchanged and an Error is
            // returned.
            realm.executeTransaction { r ->
                r.deleteAll()
                r.copyToRealm(localAppEntity)
            }
            localRealm.close()
            return Result.Success
        }
        localRealm.close()
        return Result.Error(getResString(R.string.error_text_missed_app_entity))
    }

    /**
     * Realm instances opened here are closed on every return path. An interrupted upload returns
     * before logout, so the user stays signed in.
     */
    suspend fun logout(syncRealmManager: SyncRealmManager): Result {
        val realm = Realm.getDefaultInstance()
        realm.refresh()

        val currentUser = syncRealmManager.currentUser()
        if (currentUser != null) {
            val currentUserSessions = currentUser.allSessions
            for (session in currentUserSessions.filter { it.state == SyncSession.State.ACTIVE }) {
                try {
                    session.uploadAllLocalChanges()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    Timber.e(e)
                    realm.close()
                    return Result.Error(getResString(R.string.error_text_realm_upload))
                }
            }
            currentUser.logout()
            syncRealmManager.clearLastLoginSyncUser()
        }

        realm.close()

        // From here on getDefaultInstance opens the local configuration, so the wipe and empty
        // assets below apply to the local Realm.
        Realm.setDefaultConfiguration(DataStorage.buildLocalConfig())

        val localRealm = Realm.getDefaultInstance()

        localRealm.use {
            it.executeTransaction { realmTransaction ->
                realmTransaction.deleteAll()
                Assets.createEmptyDatabaseAssets(realmTransaction)
            }
        }

        return Result.Success
    }

    companion object {
        /**
         * Retry count and sleep interval used by findRemoteData.
         */
        const val REALM_RETRY_ATTEMPTS_COUNT = 10
        const val REALM_RETRY_MILLIS = 2000L
    }
}
