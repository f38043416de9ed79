/*
 * Declares the server endpoints as Retrofit service interfaces, grouped into account changes,
 * sign-in sessions, and import status and auth. Retrofit builds each implementation at runtime.
 * Every method is a suspend call that returns the decoded body, and a failed request surfaces as
 * an exception in the caller's coroutine. Paths start with a slash, so each resolves from the host
 * root and any path in the base URL is dropped.
 */
package com.evsafen.network.retrofit

import com.evsafen.network.domain.AccountResponse
import com.evsafen.network.domain.AppleSession
import com.evsafen.network.domain.AuthResultResponse
import com.evsafen.network.domain.EmailSession
import com.evsafen.network.domain.FacebookSession
import com.evsafen.network.domain.GoogleSession
import com.evsafen.network.domain.ImportStatusResultResponse
import com.evsafen.network.domain.LoginSessionResponse

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface RetrofitApi {

	// region application endpoints

	interface Users {
		@FormUrlEncoded
		@PUT("/api/users")
		suspend fun changeName(@Field("name") name: String): AccountResponse

		@FormUrlEncoded
		@PUT("/api/users/email")
		suspend fun changeEmail(@Field("email") email: String, @Field("password") password: String): AccountResponse

		/**
		 * A null hasDatabase is left out of the form rather than sent as a value.
		 */
		@FormUrlEncoded
		@PUT("/api/users/db")
		suspend fun changeHasDb(@Field("has_database") hasDatabase: Boolean?): AccountResponse

		@GET("/api/users")
		suspend fun fetchAccount(): AccountResponse

		/**
		 * The current password goes in the "password" field and the new one in "new_password".
		 */
		@FormUrlEncoded
		@PUT("/api/users/password")
		suspend fun changePassword(@Field("password") oldPass: String, @Field("new_password") newPass: String): AccountResponse

		/**
		 * The transactionId argument is sent under the form name "source", and a null pro is
		 * omitted from the form.
		 */
		@FormUrlEncoded
		@PUT("/api/users/pro")
		suspend fun changeProStatus(@Field("pro") pro: Boolean?, @Field("challenge") challenge: String, @Field("source") transactionId: String): AccountResponse

		@PUT("/api/users/disconnect_google")
		suspend fun disconnectGoogle(): AccountResponse

		@PUT("/api/users/disconnect_facebook")
		suspend fun disconnectFacebook(): AccountResponse

		@PUT("/api/users/disconnect_apple")
		suspend fun disconnectApple(): AccountResponse

	}

	interface Session {
		@FormUrlEncoded
		@POST("/api/session")
		suspend fun signIn(@Field("email") email: String, @Field("password") password: String): LoginSessionResponse

		@POST("/api/session/google")
		suspend fun createSessionGl(
			@Body request: GoogleSession
		): LoginSessionResponse

		@POST("/api/session/facebook")
		suspend fun createSessionFb(
			@Body request: FacebookSession
		): LoginSessionResponse

		@POST("/api/session/apple")
		suspend fun createSessionApple(
			@Body request: AppleSession
		): LoginSessionResponse

		/**
		 * Posts to the users collection rather than a session path, yet returns a session response
		 * like the other sign-in calls.
		 */
		@POST("/api/users")
		suspend fun createSessionEmail(
			@Body request: EmailSession
		): LoginSessionResponse
	}

	interface Import {
		@GET("/api/import")
		suspend fun fetchImportStatus(): ImportStatusResultResponse

		/**
		 * The map is serialized as the request body by the Retrofit instance's converter, which is
		 * a JSON object with the gson converter used in RetrofitProvider.
		 */
		@POST("/api/auth")
		suspend fun authImport(
			@Body body: HashMap<String, String>
		): AuthResultResponse
	}

	// endregion

}
