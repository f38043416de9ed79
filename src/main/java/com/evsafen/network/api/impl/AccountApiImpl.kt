/*
 * Implements the account operations by sending each request through an authenticated Retrofit
 * Users service. A shared ApiCaller built with the error handler wraps each request into an
 * ApiResult. Every method follows the same path: build a call lambda, run it through makeCall,
 * then pass the result to alsoSaveAccount. That last step writes received account content to
 * sign-in storage, but only while the user is signed in.
 */
package com.evsafen.network.api.impl

import com.evsafen.core.ILogger
import com.evsafen.network.IServerVariant
import com.evsafen.network.ISignInStorage
import com.evsafen.network.api.AccountApi
import com.evsafen.network.core.ApiCaller
import com.evsafen.network.core.ApiResult
import com.evsafen.network.core.IApiErrorHandler
import com.evsafen.network.core.IChallengeGenerator
import com.evsafen.network.domain.Account
import com.evsafen.network.domain.AccountResponse
import com.evsafen.network.retrofit.RetrofitApi
import com.evsafen.network.retrofit.RetrofitProvider

class AccountApiImpl(logger: ILogger,
                     errorHandler: IApiErrorHandler,
                     serverVariant: IServerVariant,
                     private val signInStorage: ISignInStorage,
                     challengeGenerator: IChallengeGenerator): AccountApi {
   /**
    * Built with the same signInStorage that alsoSaveAccount writes to, so requests and local
    * account state share one store.
    */
   private val retrofitProvider = RetrofitProvider(signInStorage = signInStorage,
           serverVariant = serverVariant,
           logger = logger)

   // A fresh authenticated service is created on every access
   val api: RetrofitApi.Users
      get() = retrofitProvider.createAuthRetrofit().create(RetrofitApi.Users::class.java)

   /**
    * Created once per instance and reused by every operation below.
    */
   private val apiCaller = ApiCaller<Account, AccountResponse>(errorHandler)

   override suspend fun fetchAccount(): ApiResult<Account> {
      // The lambda defers reading api until makeCall invokes it, so each call gets its own freshly
      // built service.
      return apiCaller.makeCall(function = { api.fetchAccount() })
         .alsoSaveAccount(signInStorage)
   }

   override suspend fun changeName(name: String): ApiResult<Account> {
      return apiCaller.makeCall(function = { api.changeName(name) })
         .alsoSaveAccount(signInStorage)
   }

   /**
    * The email and password are forwarded unchanged.
    */
   override suspend fun changeEmail(email: String, password: String): ApiResult<Account> {
      return apiCaller.makeCall (function = { api.changeEmail(email, password) })
         .alsoSaveAccount(signInStorage)
   }

   override suspend fun changePassword(
      currentPassword: String,
      newPassword: String
   ): ApiResult<Account> {
      return apiCaller.makeCall(function = { api.changePassword(currentPassword, newPassword) })
         .alsoSaveAccount(signInStorage)
   }

   /**
    * The Boolean is passed through as given.
    */
   override suspend fun changeHasDb(hasDatabase: Boolean): ApiResult<Account> {
      return apiCaller.makeCall(function = { api.changeHasDb(hasDatabase) })
         .alsoSaveAccount(signInStorage)
   }

   override suspend fun disconnectGoogle(): ApiResult<Account> {
      return apiCaller.makeCall(function = { api.disconnectGoogle() })
         .alsoSaveAccount(signInStorage)
   }

   override suspend fun disconnectApple(): ApiResult<Account> {
      return apiCaller.makeCall(function = { api.disconnectApple() })
         .alsoSaveAccount(signInStorage)
   }

   override suspend fun disconnectFacebook(): ApiResult<Account> {
      return apiCaller.makeCall(function = { api.disconnectFacebook() })
         .alsoSaveAccount(signInStorage)
   }

   // Stores the received account locally while the user is signed in
   private fun ApiResult<Account>.alsoSaveAccount(storage: ISignInStorage): ApiResult<Account> {
      // Errors and other Received variants pass through untouched. The signed-in check means a
      // response arriving after sign-out is not written back to storage.
      if (this is ApiResult.Received.Content && storage.isSignedIn()) {
         storage.writeAccount(content)
      }
      // The same result is returned whether or not it was stored.
      return this
   }
}
