/*
 * Logs the app into a Realm Object Server with a custom token credential, makes a synced Realm
 * named "remote" the default configuration, and logs it out again. loginRealmServer logs out every
 * cached SyncUser and logs in asynchronously. migrateLocalToSync then closes all open Realm
 * instances, installs the sync configuration and runs remoteRealmAuth.login off the caller, and
 * handleResult reports the outcome. The identity of the last logged-in sync user is kept in
 * private shared preferences, and currentUser uses it to pick the matching SyncUser. Flags on
 * updateBlock.modal are raised before each long operation and lowered when it reports back.
 */
package com.evsafen.android.db

import androidx.core.content.edit

import com.evsafen.android.R
import com.evsafen.android.extensions.doOnIo
import com.evsafen.android.extensions.getPrivateSharedPreferences
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.services.BackgroundService
import com.evsafen.android.services.IUpdateBlock
import com.evsafen.android.utils.ErrorLogHolder
import com.evsafen.android.utils.IDebugSettings
import com.evsafen.android.utils.Post
import com.evsafen.network.DebugUrlProvider
import com.evsafen.network.ISignInStorage
import com.evsafen.network.ProductionUrlProvider
import com.evsafen.network.UrlProvider
import com.evsafen.network.domain.LoginSession

import io.realm.ObjectServerError
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import io.realm.SyncConfiguration
import io.realm.SyncCredentials
import io.realm.SyncManager
import io.realm.SyncSession
import io.realm.SyncUser

import java.util.Locale

import timber.log.Timber

class SyncRealmManager(
    private val debugSettings: IDebugSettings,
    private val remoteRealmAuth: RemoteRealmAuth,
    private val signInStorage: ISignInStorage,
    private val updateBlock: IUpdateBlock
) {

    /**
     * PREFERENCES names the preferences file, ML_AUTH_PROVIDER is the provider name sent with
     * every custom credential, and LAST_LOGIN_USER is the key for the stored identity.
     */
    companion object {
        const val PREFERENCES = "SyncRealmManager"
        const val ML_AUTH_PROVIDER = "mlauthprovider"
        const val LAST_LOGIN_USER = "last_login_user"
    }

    private val storage = Storage()
    /**
     * Held by addListenerForContextsMigration so the open Realm and its live results outlive the
     * callback, until removeListenerForContextsMigration closes them.
     */
    private var realm: Realm? = null
    private var contexts: RealmResults<ContextEntity>? = null

    /**
     * The getter is evaluated again on each access, so switching the debug server flag affects the
     * next login or config build without recreating this manager.
     */
    private val urlProvider: UrlProvider
        get() = if (debugSettings.isDebugServer) {
            DebugUrlProvider()
        } else {
            ProductionUrlProvider()
        }

    /**
     * Only stores the session; it does not contact the Realm server.
     */
    fun signIn(session: LoginSession) {
        signInStorage.signIn(session)
    }

    /**
     * The sync user is logged out before stored sign-in data is cleared; with no stored identity
     * only the sign-in storage is cleared.
     */
    fun signOut() {
        currentUser()?.logout()
        signInStorage.signOut()
    }

    /**
     * Returns null when no identity is stored or when no cached user in SyncUser.all() has that
     * identity.
     */
    fun currentUser(): SyncUser? {
        val lastLoggedUserID = storage.getLastLoggedSyncUserId()

        return if (lastLoggedUserID == null) {
            null
        } else {
            val allUsers = SyncUser.all()

            return allUsers.values.filterNotNull().find {
                it.identity == lastLoggedUserID
            }
        }
    }

    /**
     * Unlike loginRealmServer, this skips the local-to-sync migration: on success it records the
     * identity and installs the sync configuration directly.
     */
    fun reLoginRealmServer(token: String, userId: String, callback: (success: Boolean, errorMessage: String?) -> Unit) {
        val allUsers = SyncUser.all()
        // Every cached user is logged out first, so afterwards the new login is the only one left
        // to match the stored identity.
        allUsers.values.forEach { syncUser -> syncUser.logout() }

        // Raised here and lowered by handleResult on both the success and error paths.
        updateBlock.modal.loginToRealmServer = true

        SyncUser.loginAsync(SyncCredentials.custom(
            userId,
            ML_AUTH_PROVIDER,
            mapOf("token" to token)
        ), urlProvider.realmAuthUrl, object : SyncUser.Callback<SyncUser> {
            override fun onSuccess(syncUser: SyncUser?) {
                Timber.i("reLoginRealmServer - onSuccess")

                if (syncUser != null) {
                    // Stored before the config is built, so currentUser resolves to this user from
                    // now on.
                    storage.setLastLoggedSyncUserId(syncUser.identity)
                    setSyncConfig(syncUser)

                    SyncManager.setDefaultSessionErrorHandler(DefaultErrorHandler())

                    handleResult(callback, success = true)

                } else {
                    handleResult(callback, errorMessage = getResString(R.string.error_text_user_is_null))
                }
            }

            override fun onError(error: ObjectServerError) {
                Timber.i("reLoginRealmServer - onError")
                Timber.e(error)

                ErrorLogHolder.addError(error)

                // Clearing the stored identity makes currentUser return null after a failed login.
                clearLastLoginSyncUser()

                handleResult(
                    callback,
                    errorMessage = getResString(R.string.error_text_sync)
                )
            }
        })
    }

    fun loginRealmServer(
        session: LoginSession,
        options: SignInOptions,
        callback: (success: Boolean, errorMessage: String?) -> Unit
    ) {
        val allUsers = SyncUser.all()
        allUsers.values.forEach { syncUser -> syncUser.logout() }

        updateBlock.modal.loginToRealmServer = true

        // The account id becomes the credential's user id, and the session's auth token is sent
        // under the "token" key.
        SyncUser.loginAsync(SyncCredentials.custom(
            session.account.id.toString(),
            ML_AUTH_PROVIDER,
            mapOf("token" to session.authToken)
        ), urlProvider.realmAuthUrl, object : SyncUser.Callback<SyncUser> {
            override fun onSuccess(syncUser: SyncUser) {
                Timber.i("loginRealmServer - onSuccess")

                // Persisting the identity, installing the error handler and starting context
                // migration all wait until the local data has been moved to the synced Realm.
                migrateLocalToSync(
                    syncUser,
                    options,
                    hasDatabase = session.account.hasDatabase
                ) { success: Boolean, errorMessage: String? ->
                    if (success) {
                        permissionGateway()
                        storage.setLastLoggedSyncUserId(syncUser.identity)

                        SyncManager.setDefaultSessionErrorHandler(DefaultErrorHandler())

                        addListenerForContextsMigration()
                        migrateSyncSettingsIfNeeded()
                    } else {
                        // A failed migration clears the stored identity and logs this user out, so
                        // currentUser will not find it.
                        clearLastLoginSyncUser()
                        syncUser.logout()
                    }
                    handleResult(callback, success, errorMessage)
                }
            }

            override fun onError(error: ObjectServerError) {
                Timber.i("loginRealmServer - onError")
                Timber.e(error)

                ErrorLogHolder.addError(error)

                clearLastLoginSyncUser()

                handleResult(callback, false, getResString(R.string.error_text_sync))
            }
        })
    }

    // Reports the outcome, then reloads realm-dependent parts and clears the login flag
    private fun handleResult(
        callback: (success: Boolean, errorMessage: String?) -> Unit,
        success: Boolean = false,
        errorMessage: String? = null
    ) {
        // The callback runs while loginToRealmServer is still true; only after it returns are the
        // realm reloaded, the flag lowered and the background service reloaded.
        callback(success, errorMessage)
        Post.reloadRealm()
        updateBlock.modal.loginToRealmServer = false
        BackgroundService.reloadService()
    }

    private fun permissionGateway() {
        Post.permissionGateway(
            getResString(R.string.info_action_reminders_sign_in_permission_intro),
            getResString(R.string.info_action_reminders_sign_in_permission_notnow)
        )
    }

    /**
     * Closing any earlier instance first keeps a single open Realm and a single listener under
     * this tag across repeated calls.
     */
    fun addListenerForContextsMigration() {
        removeListenerForContextsMigration()

        // The tag is the class's simple name; removeListenerForContextsMigration closes by the
        // same tag.
        RealmManager.getInstanceAsync(SyncRealmManager::class.java.simpleName, object : RealmManager.OnRealmAsync {
            override fun realmReceived(realm: Realm) {
                this@SyncRealmManager.realm = realm

                val contextEntities = realm.where(ContextEntity::class.java).findAll()
                // Keeping the live results in a field keeps them referenced, which Realm needs for
                // the change listener to keep firing.
                contexts = contextEntities

                // Contexts already present are migrated once, synchronously, before the listener
                // is attached.
                realm.executeTransaction {
                    migrateContextsToV2(it, contextEntities)
                }

                // Contexts inserted later (e.g. by sync) are migrated as they arrive
                contextEntities.addChangeListener(OrderedRealmCollectionChangeListener { newContextEntities, changeSet ->
                    if (changeSet == null) return@OrderedRealmCollectionChangeListener

                    // Insertion indices are mapped to objects in the updated results. Only
                    // insertions are passed on, so the edits the migration makes show up as
                    // modifications and do not start another migration.
                    realm.executeTransaction { realm ->
                        migrateContextsToV2(
                            realm,
                            changeSet.insertions.toList().mapNotNull { newContextEntities[it] }
                        )
                    }
                })
            }
        })
    }

    /**
     * Runs no transaction of its own; both callers call it inside executeTransaction.
     */
    private fun migrateContextsToV2(realm: Realm, contexts: List<ContextEntity>) {
        contexts.forEach {
            Migration.migrateContextToV2(realm, it)
        }
    }

    /**
     * Does nothing when no Realm is held or it is already closed; in the closed case the fields
     * are left as they are.
     */
    private fun removeListenerForContextsMigration() {
        realm?.let {
            if (!it.isClosed) {
                contexts?.removeAllChangeListeners()
                contexts = null
                RealmManager.close(SyncRealmManager::class.java.simpleName)
                realm = null
            }
        }
    }

    /**
     * Opens a Realm under the Migration tag and moves app settings to sync only if an app entity
     * exists. The tag is closed either way.
     */
    fun migrateSyncSettingsIfNeeded() {
        val realm = RealmManager.getInstance(Migration::class.java.simpleName)
        DataStorage.getAppEntity(realm)?.let {
            realm.executeTransaction { _ -> Migration.migrateSettingsToSync(it) }
        }

        RealmManager.close(Migration::class.java.simpleName)
    }

    /**
     * The order is: drop the context listener, close every Realm instance, then call
     * remoteRealmAuth.logout. Without a default configuration it fails at once and never raises
     * the flag.
     */
    fun logoutRealmServer(callback: (success: Boolean, errorMessage: String?) -> Unit) {
        removeListenerForContextsMigration()

        val config = Realm.getDefaultConfiguration()

        if (config == null) {
            callback.invoke(false, getResString(R.string.error_text_wrong_realm_config))
            return
        }

        // This count is only logged; whether logout goes ahead depends on the count taken after
        // closing.
        val realmOpenInstances = Realm.getGlobalInstanceCount(config)

        if (realmOpenInstances > 0) {
            Timber.w("Realm instances on logoutRealmServer: $realmOpenInstances")
        }

        updateBlock.modal.closeAllRealmInstances = true

        RealmManager.closeAllRealmInstances(object : RealmManager.OnCloseAllCallback {
            override fun onCloseAll() {
                val realmOpenInstances = Realm.getGlobalInstanceCount(config)

                // Any instance still open aborts logout. For example, with 2 left open the
                // formatted message carries 2, the flag is lowered and the callback gets false.
                if (realmOpenInstances != 0) {
                    val errorMessage = String.format(
                        Locale.getDefault(),
                        getResString(R.string.error_text_realm_local_closing),
                        realmOpenInstances
                    )
                    Timber.e(errorMessage)
                    updateBlock.modal.closeAllRealmInstances = false
                    callback.invoke(false, errorMessage)
                    return
                }

                uiCoroutine {
                    // The remote logout runs inside doOnIo; the flag is lowered and the callback
                    // invoked after it returns.
                    val result = doOnIo {
                        return@doOnIo remoteRealmAuth.logout(this@SyncRealmManager)
                    }

                    updateBlock.modal.closeAllRealmInstances = false

                    if (result == RemoteRealmAuth.Result.Success) {
                        callback.invoke(true, null)
                    } else if (result is RemoteRealmAuth.Result.Error) {
                        callback.invoke(false, result.message)
                    }
                }
            }
        }, object : RealmManager.OnCloseErrorCallback {
            override fun onError() {
                val errorMessage = getResString(R.string.error_text_realm_closing)
                Timber.e(errorMessage)
                updateBlock.modal.closeAllRealmInstances = false
                callback.invoke(false, errorMessage)
            }
        })
    }

    /**
     * The config targets urlProvider.realmUrl and is named "remote". waitForInitialRemoteData
     * makes the first open wait for server data. Once it is the default, later default-config
     * opens use the synced Realm.
     */
    fun setSyncConfig(syncUser: SyncUser) {
        val builder = SyncConfiguration.Builder(syncUser, urlProvider.realmUrl)
            .modules(DefaultModule())

        // Certificate checks are skipped only against the debug server
        if (debugSettings.isDebugServer) {
            builder.disableSSLVerification()
        }

        val config = builder
            .waitForInitialRemoteData()
            .name("remote")
            .errorHandler(ImportErrorHandler())
            .build()

        Realm.setDefaultConfiguration(config)
    }

    fun clearLastLoginSyncUser() {
        storage.setLastLoggedSyncUserId(null)
    }

    private fun migrateLocalToSync(
        syncUser: SyncUser,
        options: SignInOptions,
        hasDatabase: Boolean,
        callback: (success: Boolean, errorMessage: String?) -> Unit
    ) {
        val config = Realm.getDefaultConfiguration()!!
        // This warning only records instances open before closing; the count that decides is read
        // again in onCloseAll.
        if (Realm.getGlobalInstanceCount(config) > 0) {
            Timber.w("Realm instances on migrateLocalToSync")
        }

        updateBlock.modal.localToRemoteRealmMigration = true

        RealmManager.closeAllRealmInstances(object : RealmManager.OnCloseAllCallback {
            override fun onCloseAll() {
                val config = Realm.getDefaultConfiguration()!!
                val realmOpenInstances = Realm.getGlobalInstanceCount(config)

                if (realmOpenInstances != 0) {
                    val errorMessage = String.format(
                        Locale.getDefault(), getResString(R.string.error_text_realm_local_closing),
                        realmOpenInstances
                    )
                    Timber.e(errorMessage)
                    updateBlock.modal.localToRemoteRealmMigration = false
                    callback.invoke(false, errorMessage)
                    return
                }

                // The sync configuration is installed only after every local instance is closed.
                // Then remoteRealmAuth.login moves the data, using the sign-in option and whether
                // the account already has a database.
                setSyncConfig(syncUser)

                uiCoroutine {
                    val result = doOnIo {
                        return@doOnIo remoteRealmAuth.login(
                            syncRealmManager = this@SyncRealmManager,
                            signInOption = options,
                            hasRealmDatabase = hasDatabase
                        )
                    }

                    updateBlock.modal.localToRemoteRealmMigration = false

                    if (result == RemoteRealmAuth.Result.Success) {
                        callback.invoke(true, null)
                    } else if (result is RemoteRealmAuth.Result.Error) {
                        callback.invoke(false, result.message)
                    }
                }
            }
        }, object : RealmManager.OnCloseErrorCallback {
            override fun onError() {
                val errorMessage = getResString(R.string.error_text_realm_closing)
                Timber.e(errorMessage)
                updateBlock.modal.localToRemoteRealmMigration = false
                callback.invoke(false, errorMessage)
            }
        })
    }

    /**
     * Passed unchanged to remoteRealmAuth.login, which decides what each option means.
     */
    enum class SignInOptions {
        CREATE, SIGN_IN
    }

    /**
     * Installed as the SyncManager default session handler after a successful login; it only logs
     * the error.
     */
    class DefaultErrorHandler : SyncSession.ErrorHandler {

        override fun onError(session: SyncSession, error: ObjectServerError) {
            Timber.e(error)
        }
    }

    /**
     * Attached to the sync configuration built by setSyncConfig; it logs the error together with
     * the session.
     */
    class ImportErrorHandler : SyncSession.ErrorHandler {
        override fun onError(session: SyncSession, error: ObjectServerError) {
            Timber.e(error, "IMPORT Realm default error handler: %s", session)
        }
    }

    /**
     * Each call reads or writes the private preferences file PREFERENCES. Writing null through
     * putString removes the key, and the core-ktx edit block applies the change asynchronously.
     */
    class Storage {
        fun getLastLoggedSyncUserId(): String? {
            return getPrivateSharedPreferences(PREFERENCES).getString(LAST_LOGIN_USER, null)
        }

        fun setLastLoggedSyncUserId(value: String?) {
            getPrivateSharedPreferences(PREFERENCES).edit {
                putString(LAST_LOGIN_USER, value)
            }
        }
    }
}
