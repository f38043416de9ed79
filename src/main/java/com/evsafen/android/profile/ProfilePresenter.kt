/*
 * Runs the profile screen: it shows the stored account, links and unlinks Google, Facebook and
 * Apple sign-in, renames the account, signs out and shows downgrade alerts. createSignInModules
 * must run before onCreate, because onCreate, onResult, onDestroy and the sign-in helpers all read
 * the lateinit module list. Activity results go to every module through coroutines kept in
 * signInModulesJobs, and onDestroy cancels them. Account changes arrive as EventBus AccountUpdate
 * events and are redrawn by updateAccountUi, which otherwise falls back to signInStorage. Server
 * calls go through accountApi, and any error message goes to the view.
 */
package com.evsafen.android.profile

import android.app.Activity
import android.content.Intent
import com.evsafen.android.R
import com.evsafen.android.db.SyncRealmManager
import com.evsafen.android.extensions.doOnBkg
import com.evsafen.android.extensions.doOnIo
import com.evsafen.android.extensions.doOnUi
import com.evsafen.android.extensions.toSignInType
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.profile.social.AppleSignInModule
import com.evsafen.android.profile.social.FacebookSignInModule
import com.evsafen.android.profile.social.GoogleSignInModule
import com.evsafen.android.profile.social.SocialSignInModule
import com.evsafen.android.purchases.GooglePlayBilling
import com.evsafen.android.services.BackgroundService
import com.evsafen.android.utils.IMessagesInfoStorage
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.SignInType
import com.evsafen.android.utils.ToastUtils
import com.evsafen.android.utils.Utils
import com.evsafen.network.ISignInStorage
import com.evsafen.network.api.AccountApi
import com.evsafen.network.core.ApiResult
import com.evsafen.network.domain.Account
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.core.inject
import timber.log.Timber

class ProfilePresenter() : MvpPresenter<IProfileView>() {

    /**
     * Set only by createSignInModules, in the order Google, Facebook, Apple. Each helper finds its
     * module by type with firstOrNull, so a type missing from the list makes that helper do
     * nothing.
     */
    private lateinit var signInModules: List<SocialSignInModule>

    /**
     * Each changeName call overwrites this field, so onDestroy cancels only the most recently
     * started rename.
     */
    private var changeNameJob: Job? = null

    /**
     * Stops overlapping fetchAccountData calls from sending a second request. The flag is cleared
     * at the end of the coroutine.
     */
    private var isAccountFetchingInProgress = false

    val syncRealm: SyncRealmManager by inject()
    val billing: GooglePlayBilling by inject()
    val accountApi: AccountApi by inject()
    val signInStorage: ISignInStorage by inject()
    val messagesInfoStorage: IMessagesInfoStorage by inject()

    /**
     * Grows by one job per module on every onResult call. Entries are only cancelled in onDestroy
     * and are never removed.
     */
    private val signInModulesJobs = mutableListOf<Job>()

    /**
     * The bus is registered before the fetch starts, so an AccountUpdate posted during the fetch
     * reaches onAccountUpdate. The stored account is drawn first, before any network result.
     */
    override fun onCreate() {
        Utils.registerEventBus(this)
        updateAccountUi()
        signInModules.forEach(SocialSignInModule::init)
        fetchAccountData()
    }

    override fun onDestroy() {
        Utils.unregisterEventBus(this)
        changeNameJob?.cancel()
        signInModulesJobs.forEach(Job::cancel)
        signInModules.forEach(SocialSignInModule::destroy)
        ToastUtils.cancel()
    }

    /**
     * Every module receives every activity result. A result that is neither Success nor Failure
     * falls into the empty else branch and changes nothing.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        signInModules.forEach { module ->
            signInModulesJobs += uiCoroutine { handleModuleResult(module, requestCode, resultCode, data) }
        }
    }

    suspend fun handleModuleResult(module: SocialSignInModule, requestCode: Int, resultCode: Int, data: Intent?) {
        doOnUi {
            // handleResult runs inside doOnBkg. The when that follows runs in the enclosing doOnUi
            // block, where the view is touched.
            val result = doOnBkg {
                module.handleResult(requestCode, resultCode, data)
            }
            when (result) {
                is SocialSignInModule.HandleResult.Success -> {
                    // The same session both signs in to sync and sets the stored sign-in type.
                    syncRealm.signIn(result.session)
                    messagesInfoStorage.setSignInType(result.session.toSignInType())
                }
                is SocialSignInModule.HandleResult.Failure -> {
                    Timber.e(result.message)
                    view?.showError(result.message)
                    // A failure is logged and shown, and then that module is signed out.
                    module.signOut()
                }
                else -> {}
            }
        }
    }

    /**
     * With ThreadMode.MAIN, EventBus delivers the update on the main thread, which is where the
     * view calls run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountUpdate(update: ISignInStorage.AccountUpdate) {
        updateAccountUi(update.account)
    }

    fun fetchAccountData() {
        if (isAccountFetchingInProgress) return
        isAccountFetchingInProgress = true
        uiCoroutine {
            when (val result = doOnIo { accountApi.fetchAccount() }) {
                is ApiResult.Received.Content -> {
                    // nothing to update here
                }
                is ApiResult.Received.Error -> view?.showError(result.message)
                is ApiResult.Failure -> view?.showError(result.message)
            }
            // Pro status is refreshed after every outcome, but only while a view is attached. The
            // view's class is passed to billing.
            view?.also { billing.refreshProStatus(it::class.java) }
            isAccountFetchingInProgress = false
        }
    }

    fun signOut() {
        view?.setRefreshing(true)
        // The refreshing indicator is turned off in both branches. Local sign-out happens only
        // after the server logout succeeds; on failure the sign-out dialog is shown again along
        // with the error.
        syncRealm.logoutRealmServer { success, message ->
            view?.setRefreshing(false)
            if (success) {
                signInModules.forEach(SocialSignInModule::signOut)
                syncRealm.signOut()
                messagesInfoStorage.setSignInType(SignInType.NULL)
                view?.showToday()
            } else {
                view?.showSignOutDialog()
                view?.showError(message)
            }

            // Realm and the background service are reloaded whether or not logout succeeded.
            Post.reloadRealm()
            BackgroundService.reloadService()
        }
    }

    fun updateAccountUi(updatedAccount: Account? = null) {
        // An explicit account takes priority over the stored one. If both are null, nothing is
        // redrawn and the current UI stays as it is.
        val account: Account? = updatedAccount ?: signInStorage.readAccount()
        account?.also { account ->
            view?.showAccount(account)
            view?.onGoogleState(account.isGoogle)
            // `== true` turns a null id into false, so Facebook shows as linked only for a
            // non-null, non-blank id.
            view?.onFacebookState(account.facebookId?.isNotBlank() == true)
            view?.onAppleState(account.appleId?.isNotBlank() == true)
        }
    }

    /**
     * Example: "  Ann  " is sent as "Ann". An input of only spaces returns early and sends no
     * request.
     */
    fun changeName(name: String) {
        val nameTrimmed = name.trim()
        if (nameTrimmed.isBlank()) return

        changeNameJob = uiCoroutine {
            when (val result = doOnIo { accountApi.changeName(nameTrimmed) }) {
                is ApiResult.Received.Content -> {
                    // nothing to update here
                }
                is ApiResult.Received.Error -> view?.showError(result.message)
                is ApiResult.Failure -> view?.showError(result.message)
            }
        }
    }

    /**
     * Returns false when no account is stored. When linked, it returns the disconnect result.
     * Otherwise it starts sign-in and returns true, even if no Google module is present.
     */
    suspend fun googleClick(): Boolean {
        val account = signInStorage.readAccount() ?: return false
        if (account.isGoogle) return signOutGoogle()
        else signInGoogle()
        return true
    }

    suspend fun facebookClick(): Boolean {
        val account = signInStorage.readAccount() ?: return false
        // A null or blank facebookId starts sign-in, and a non-blank id disconnects.
        val facebookId = account.facebookId ?: ""
        if (facebookId.isNotBlank()) return signOutFacebook()
        else signInFacebook()
        return true
    }

    suspend fun appleClick(): Boolean {
        val account = signInStorage.readAccount() ?: return false
        // Same rule as facebookClick: a null or blank appleId starts sign-in, a non-blank one
        // disconnects.
        val appleId = account.appleId ?: ""
        if (appleId.isNotBlank()) return signOutApple()
        else signInApple()
        return true
    }

    /**
     * Throws when no account is stored. The alert needs isPro plus at least one platform flag,
     * checked in the order iOS, Android, VIP. Example: isPro with both iOS and Android set shows
     * the iOS text.
     */
    fun downgradeProfile() {
        val account = signInStorage.readAccount()
                ?: throw NullPointerException("To downgrade the account you must have an account.")

        val isPro = account.isPro
        val isProIOS = account.isProIos
        val isProAndroid = account.isProAndroid
        val isProVip = account.isProVip

        if (isPro && (isProIOS || isProAndroid || isProVip)) {
            val message = when {
                isProIOS -> R.string.info_text_downgrade_ios
                isProAndroid -> R.string.info_text_downgrade_android
                else -> R.string.info_text_downgrade_vip
            }
            view?.showDowngradeAlert(message)
        }
    }

    /**
     * The server disconnect runs first. The local Google module is signed out only when the result
     * is Content, and both error kinds show their message and return false.
     */
    suspend fun signOutGoogle(): Boolean {
        val result = accountApi.disconnectGoogle()
        val success = result is ApiResult.Received.Content
        if (success) {
            signInModules.firstOrNull { it is GoogleSignInModule }?.signOut()
        } else if (result is ApiResult.Received.Error) {
            view?.showError(result.message)
        } else if (result is ApiResult.Failure) {
            view?.showError(result.message)
        }
        return success
    }

    /**
     * Follows the same steps as signOutGoogle, but disconnects Facebook and signs out the Facebook
     * module.
     */
    suspend fun signOutFacebook(): Boolean {
        val result = accountApi.disconnectFacebook()
        val success = result is ApiResult.Received.Content
        if (success) {
            signInModules.firstOrNull { it is FacebookSignInModule }?.signOut()
        } else if (result is ApiResult.Received.Error) {
            view?.showError(result.message)
        } else if (result is ApiResult.Failure) {
            view?.showError(result.message)
        }
        return success
    }

    /**
     * Follows the same steps as signOutGoogle, but disconnects Apple and signs out the Apple
     * module.
     */
    suspend fun signOutApple(): Boolean {
        val result = accountApi.disconnectApple()
        val success = result is ApiResult.Received.Content
        if (success) {
            signInModules.firstOrNull { it is AppleSignInModule }?.signOut()
        } else if (result is ApiResult.Received.Error) {
            view?.showError(result.message)
        } else if (result is ApiResult.Failure) {
            view?.showError(result.message)
        }
        return success
    }

    /**
     * Must be called before onCreate. Each module is built with the same activity.
     */
    fun createSignInModules(activity: Activity) {
        signInModules = listOf(
                GoogleSignInModule(activity),
                FacebookSignInModule(activity),
                AppleSignInModule(activity)
        )
    }

    val needToShowAssociationWarning: Boolean
        get() {
            val account = signInStorage.readAccount()
            // False when there is no account or no appleId. True only for a linked Apple id that
            // is also anonymized.
            return account?.appleId != null && account.isAppleAnonymized
        }

    /**
     * Returns null when no Google module is in the list, and Unit after signIn runs.
     */
    fun signInGoogle(): Unit? =
            signInModules.firstOrNull { it is GoogleSignInModule }?.signIn()

    fun signInFacebook(): Unit? =
            signInModules.firstOrNull { it is FacebookSignInModule }?.signIn()

    fun signInApple(): Unit? =
            signInModules.firstOrNull { it is AppleSignInModule }?.signIn()

}
