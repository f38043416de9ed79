/*
 * Runs sign-in for a view. It first asks for confirmation when the user is already signed in and
 * enough local data exists. Then it either logs straight into the sync server (debug server) or
 * first authorizes an import and checks its status. trySignIn is the entry point: it calls
 * handleSignIn directly or through the callbacks given to confirmSignIn, and on a non-debug server
 * handleSignIn passes the token from authImport on to checkImportStatus. Network calls run inside
 * doOnIo nested in doOnUi. Each outcome turns the view's refreshing indicator off or on and shows
 * Today, Join, the import progress screen or an error. Every view call goes through view?, so a
 * detached view simply skips them.
 */
package com.evsafen.android.profile.registration

import android.app.Activity
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.SyncRealmManager
import com.evsafen.android.extensions.doOnIo
import com.evsafen.android.extensions.doOnUi
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.profile.MvpPresenter
import com.evsafen.android.utils.IDebugSettings
import com.evsafen.android.utils.IMessagesInfoStorage
import com.evsafen.android.utils.SignInType
import com.evsafen.android.wunderlist.ImportInProgressActivity
import com.evsafen.network.api.AccountApi
import com.evsafen.network.api.ImportApi
import com.evsafen.network.api.LoginApi
import com.evsafen.network.core.ApiResult
import com.evsafen.network.domain.LoginSession
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

/**
 * Subclasses fix the view type; the dependencies below are resolved lazily through Koin on first
 * use.
 */
abstract class SignInPresenter<T: ISignInView> : MvpPresenter<T>(), KoinComponent {

    val messagesInfoStorage: IMessagesInfoStorage by inject()
    val debugSettings: IDebugSettings by inject()
    val importApi: ImportApi by inject()
    val loginApi: LoginApi by inject()
    private val accountApi: AccountApi by inject()
    val syncRealm: SyncRealmManager by inject()

    /**
     * When someone is already signed in, the spinner stops while a confirmation may be shown.
     * Accepting turns it back on and signs in, while declining shows the join screen and signs out
     * of sync.
     */
    suspend fun trySignIn(loginSession: LoginSession, type: SignInType) {
        if (loginApi.isSignedOut()) {
            handleSignIn(loginSession, type)
        } else {
            view?.setRefreshing(false)
            confirmSignIn({
                view?.setRefreshing(true)
                handleSignIn(loginSession, type)
            }, {
                view?.setRefreshing(false)
                view?.showJoin()
                syncRealm.signOut()
            })
        }
    }

    /**
     * On a non-debug server the spinner stops as soon as authImport returns, whatever the result,
     * and only a content result continues to checkImportStatus with the import token.
     */
    suspend fun handleSignIn(loginSession: LoginSession, type: SignInType) {
        if (!debugSettings.isDebugServer) {
            doOnUi {
                val importAuthQuery = doOnIo {
                    importApi.authImport(loginSession.authToken)
                }
                view?.setRefreshing(false)
                when (importAuthQuery) {
                    is ApiResult.Received.Content -> {
                        val authResult = importAuthQuery.content
                        checkImportStatus(authResult.token, loginSession, type)
                    }
                    is ApiResult.Received.Error -> {
                        view?.showError(importAuthQuery.message)
                        view?.setRefreshing(false)
                    }
                    is ApiResult.Failure -> {
                        view?.showError(importAuthQuery.message)
                        view?.setRefreshing(false)
                    }
                }
            }
        } else {
            messagesInfoStorage.setSignInType(type)
            // A created account logs in with CREATE, any other with SIGN_IN; the callback's flag
            // reports success and the message is shown only on failure.
            syncRealm.loginRealmServer(loginSession, if (loginSession.isCreatedAccount)
                SyncRealmManager.SignInOptions.CREATE else SyncRealmManager.SignInOptions.SIGN_IN) { s, msg ->
                view?.setRefreshing(false)
                if (s) {
                    syncRealm.signIn(loginSession)
                    view?.showToday()
                } else {
                    syncRealm.signOut()
                    view?.showError(msg)
                }
            }
        }
    }

    /**
     * The dialog appears if any one threshold is reached. For example, 29 tasks, 6 boxes, 2
     * schedules and 4 contexts run signIn at once, while 30 tasks alone show the dialog.
     */
    suspend fun confirmSignIn(signIn: suspend () -> Unit, signOut: suspend () -> Unit) {
        // Ask before signing in only when a noticeable amount of local data exists
        val showDialog = withRealm {
            DataStorage.getAllTasks(it).size >= 30
                    || DataStorage.getAllBoxes(it).size >= 7
                    || DataStorage.getAllSchedules(it).size >= 3
                    || DataStorage.getAllContexts(it).size >= 5
        }
        if (showDialog) {
            view?.showConfirmationSignInDialog(signIn, signOut)
        } else {
            signIn()
        }
    }

    suspend fun checkImportStatus(token: String, loginSession: LoginSession, type: SignInType) {
        doOnUi {
            val importStatusQuery = doOnIo {
                importApi.fetchImportStatus(token)
            }
            when (importStatusQuery) {
                is ApiResult.Received.Content -> {
                    val status = importStatusQuery.content.status
                    Timber.i("checkImportStatus: %d", status)
                    // Statuses 1 and 2 go to the import progress screen when it can be shown
                    if ((status != 1 && status != 2) || (view as? Activity)?.let { ImportInProgressActivity.switchToImportInProgress(it) } != true) {
                        messagesInfoStorage.setSignInType(type)
                        // Same sync-server login and result handling as the debug branch of
                        // handleSignIn.
                        syncRealm.loginRealmServer(loginSession, if (loginSession.isCreatedAccount)
                            SyncRealmManager.SignInOptions.CREATE else SyncRealmManager.SignInOptions.SIGN_IN) { s, msg ->
                            view?.setRefreshing(false)
                            if (s) {
                                syncRealm.signIn(loginSession)
                                view?.showToday()
                            } else {
                                syncRealm.signOut()
                                view?.showError(msg)
                            }
                        }
                    }

                }
                is ApiResult.Received.Error -> {
                    view?.showError(importStatusQuery.message)
                    view?.setRefreshing(false)
                }
                is ApiResult.Failure -> {
                    view?.showError(importStatusQuery.message)
                    view?.setRefreshing(false)
                }
            }
        }
    }
}
