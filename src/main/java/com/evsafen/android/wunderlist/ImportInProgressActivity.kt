/*
 * Shows a waiting screen while a server-side import runs, and sends users to it when an app entity
 * or the shared ImportStorage flag reports an import. The companion opens the screen only for a
 * signed-in user, and clears a leftover flag otherwise. Once open, the activity polls every 8
 * seconds. The first poll trades the stored token for an import token, and later polls read the
 * import status until it leaves 1 or 2. It then logs back into the Realm server using the token
 * and user id copied in onResume, and finishes.
 */
package com.evsafen.android.wunderlist

import android.app.Activity
import android.os.Bundle

import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.TuskarrApplication
import com.evsafen.android.db.SyncRealmManager
import com.evsafen.android.extensions.doOnIo
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.ToastUtils
import com.evsafen.network.ISignInStorage
import com.evsafen.network.api.ImportApi
import com.evsafen.network.core.ApiResult

import io.realm.RealmResults

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import org.koin.core.KoinComponent

import timber.log.Timber

class ImportInProgressActivity : PermissionsHandleActivity() {

    companion object Static : KoinComponent {

        private val signInStorage: ISignInStorage by lazy { getKoin().rootScope.get<ISignInStorage>() }
        private val importStorage = ImportStorage()

        /**
         * Returns true only when an entity or the flag signals an import and
         * switchToImportInProgress confirms a signed-in user; otherwise nothing is opened.
         */
        fun checkAndSwitchToImportInProgress(from: Activity, apps: RealmResults<AppEntity>): Boolean {
            if (apps.any(AppEntity::isImportInProgress) || importStorage.inProgress) {
                Timber.i("IMPORT checkAndSwitchToImportInProgress()")
                return switchToImportInProgress(from)
            }
            return false
        }

        /**
         * @return true if import in progress
         */
        fun switchToImportInProgress(from: Activity): Boolean {
            Timber.i("IMPORT switchToImportInProgress()")
            // A signed-out user gets no screen, and any stale flag is cleared so later checks stop
            // redirecting.
            if (signInStorage.isSignedIn()) {
                importStorage.inProgress = true
                ActivityNavigator.forActivity(from, ImportInProgressActivity::class.java).show(
                        21
                )
            } else if (importStorage.inProgress) {
                importStorage.inProgress = false
            }
            return importStorage.inProgress
        }
    }

    /**
     * Stays null until authImport returns content; while null, each poll retries authImport
     * instead of fetching status.
     */
    private var importToken: String? = null

    private val signInStorage: ISignInStorage by lazy { getKoin().rootScope.get<ISignInStorage>() }
    private val importApi: ImportApi by lazy { getKoin().rootScope.get<ImportApi>() }
    private val syncRealm: SyncRealmManager by lazy { getKoin().rootScope.get<SyncRealmManager>() }

    /**
     * A failed status request leaves this true, so polling continues until a real status outside 1
     * and 2 arrives.
     */
    private var lastCheck = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_in_progress)
        lastCheck = true
        // Each timer run schedules the next one, so a single chain of checks starts per creation.
        setCheckingTimer()
    }

    override fun onDestroy() {
        ToastUtils.cancel()
        super.onDestroy()
        TuskarrApplication.instance.refWatcher?.watch(this)
    }

    override fun finish() {
        setResult(106)
        super.finish()
    }

    override fun onResume() {
        uiCoroutine {
            // kotlinx delay in milliseconds (the app's Int.delay() counts minutes)
            delay(5000)
            // These values feed the final reLoginRealmServer call, so they must be copied before
            // polling ends.
            if (signInStorage.isSignedIn()) {
                importStorage.token = signInStorage.authToken!!
                importStorage.userId = signInStorage.readAccount()!!.id.toString()
            }
            if (syncRealm.currentUser() != null) {
                syncRealm.logoutRealmServer { success, error ->
                    Timber.i("logoutRealmServer $success $error")
                }
            }
        }
        lastCheck = true
        super.onResume()
    }

    private suspend fun isImportInProgress(): Boolean {
        val token = importToken
        if (null == token) updateAuthImportToken()
        else updateImportStatus(token)
        // The token-fetching pass leaves lastCheck true, so the first status read happens at the
        // earliest on the second poll, 16 seconds in.
        return lastCheck
    }

    private suspend fun updateAuthImportToken() {
        // Any non-content result is ignored; importToken stays null and the next poll tries again.
        when (val result = doOnIo { importApi.authImport(importStorage.token) }) {
            is ApiResult.Received.Content ->
                importToken = result.content.token
            else -> {}
        }
    }

    private suspend fun updateImportStatus(token: String) {
        when (val result = doOnIo { importApi.fetchImportStatus(token) }) {
            is ApiResult.Received.Content -> {
                result.content
                        .apply { Timber.i("Import status: %d", status) }
                        .status.run {
                            // statuses 1 and 2 keep the import running; anything else ends it
                            if (this != 1 && this != 2) {
                                // For example, status 3 stops polling and clears the shared flag,
                                // so checkAndSwitchToImportInProgress redirects only if an entity
                                // still reports an import.
                                lastCheck = false
                                importStorage.inProgress = false
                            }
                }
            }
            else -> {}
        }
    }

     private fun setCheckingTimer(): Job = uiCoroutine {
         delay(8000)
        // When the import is done, the user is logged back into Realm, and the callback finishes
        // the activity with result 106.
        if (isImportInProgress()) setCheckingTimer()
        else syncRealm.reLoginRealmServer(importStorage.token, importStorage.userId) { _, _ ->
            Timber.i("IMPORT finishing")
            finish()
        }
    }
}
