/*
 * Routes sign-in through Google, Facebook and Apple modules. createSignInModules must run first,
 * because onCreate, onResult, onDestroy and the signIn methods all read the lateinit module list.
 * onResult hands each activity result to every module, each in its own UI coroutine whose Job is
 * kept in signInModulesJobs until it completes. Each module's outcome either goes to trySignIn or
 * resets the view. onDestroy cancels pending jobs before destroying the modules.
 */
package com.evsafen.android.profile.registration

import android.app.Activity
import android.content.Intent

import com.evsafen.android.extensions.doOnBkg
import com.evsafen.android.extensions.doOnUi
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.profile.social.AppleSignInModule
import com.evsafen.android.profile.social.FacebookSignInModule
import com.evsafen.android.profile.social.GoogleSignInModule
import com.evsafen.android.profile.social.SocialSignInModule
import com.evsafen.android.utils.SignInType

import java.util.ArrayList
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

import timber.log.Timber

class JoinPresenter: SignInPresenter<IJoinTuskarrView>() {
    /**
     * Holds jobs started by onResult; each job removes itself when it completes.
     */
    val signInModulesJobs = ArrayList<Job>()

    lateinit var signInModules: List<SocialSignInModule>

    fun createSignInModules(activity: Activity){
        signInModules = listOf(
            GoogleSignInModule(activity),
            FacebookSignInModule(activity),
            AppleSignInModule(activity)
        )
    }

    override fun onCreate(){
        signInModules.forEach {
            it.init()
        }
    }

    override fun onDestroy() {
        signInModulesJobs.forEach {
            it.cancel()
        }
        signInModules.forEach {
            it.destroy()
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        signInModules.forEach {
            // Every module gets the same requestCode and result data, not only the module whose
            // sign-in started it.
            val job = uiCoroutine {
                handleModuleResult(it, requestCode, resultCode, data)
            }
            signInModulesJobs += job
        }
        signInModulesJobs.forEach { job ->
            job.invokeOnCompletion { cause ->
                signInModulesJobs.remove(job)
                // A module that failed with a real error leaves no half-finished login behind
                if (cause != null && cause !is CancellationException)
                    loginApi.signOut()
            }
        }
    }

    /**
     * The module's handleResult runs on a background thread, while trySignIn and the view updates
     * run on the UI thread.
     */
    suspend fun handleModuleResult(module: SocialSignInModule, requestCode: Int, resultCode: Int, data: Intent?) = doOnUi {
        val result = doOnBkg { module.handleResult(requestCode, resultCode, data) }
        if (result is SocialSignInModule.HandleResult.Success) {
            trySignIn(result.session,
                if (result.session.isCreatedAccount) SignInType.SOCIAL_CREATED else SignInType.SIGN_IN
            )
        } else if (result is SocialSignInModule.HandleResult.Failure) {
            Timber.e(result.message)
            // If no view is attached, the failure is only logged.
            view?.apply {
                logOut()
                showError(result.message)
                setRefreshing(false)
            }
        }
    }

    fun signInGoogle(): Unit? {
        // Returns null when the list holds no Google module.
        val googleModule = signInModules.firstOrNull { it is GoogleSignInModule }
        return googleModule?.signIn()
    }

    fun signInFacebook(): Unit? {
        val fbModule = signInModules.firstOrNull { it is FacebookSignInModule }
        return fbModule?.signIn()
    }

    fun signInApple(): Unit? {
        val appleModule = signInModules.firstOrNull { it is AppleSignInModule }
        return appleModule?.signIn()
    }
}
