/*
 * Builds OkHttp clients and Retrofit instances for two backends, the auth service and the import
 * service. Each client runs a header-rewriting interceptor first and the shared logging
 * interceptor second. The auth client reads its token from sign-in storage on every request and
 * uses a fixed TLS spec. The import client carries a token fixed at creation and keeps OkHttp's
 * default connection specs. The server variant picks both the base URLs and whether bodies are
 * logged.
 */
package com.evsafen.network.retrofit

import com.evsafen.core.ILogger
import com.evsafen.network.DebugUrlProvider
import com.evsafen.network.IServerVariant
import com.evsafen.network.ISignInStorage
import com.evsafen.network.ProductionUrlProvider
import com.evsafen.network.UrlProvider

import kotlin.LazyThreadSafetyMode

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("EXPERIMENTAL_API_USAGE")
class RetrofitProvider(
	private val signInStorage: ISignInStorage,
	private val serverVariant: IServerVariant,
	private val logger: ILogger
) {

	// region: Http clients

	val loggingInterceptor: HttpLoggingInterceptor by lazy(LazyThreadSafetyMode.NONE) {
		// Built once, on first access and without locking, so the level is fixed then; a later
		// change to the server variant alters URLs but not logging. The authorization header is
		// masked without regard to case, so the import client's "Authorization" is hidden too.
		HttpLoggingInterceptor(logger::i).apply {
			level = if (serverVariant.isDebugServer) {
				HttpLoggingInterceptor.Level.BODY
			} else {
				HttpLoggingInterceptor.Level.NONE
			}
			redactHeader("authorization")
		}
	}
	/**
	 * Connection spec limited to TLS 1.0 - 1.2 and a fixed list of cipher suites
	 */
	private val connectionSpec: ConnectionSpec

	fun createAuthHttpClient() = createHttpClient(
		compatibleTls = true, interceptor = ::authHeaderInterceptor
	)

	/**
	 * The token is captured in the lambda, so a new token needs a new client and Retrofit
	 * instance; with null, no auth header is added.
	 */
	fun createImportHttpClient(importToken: String?) = createHttpClient(
		compatibleTls = false, interceptor = { importHeaderInterceptor(it, importToken) }
	)

	fun createHttpClient(
		compatibleTls: Boolean,
		interceptor: (Interceptor.Chain) -> Response
	): OkHttpClient = OkHttpClient.Builder().apply {
		if (compatibleTls) {
			connectionSpecs(listOf(connectionSpec))
		}
		// first interceptor to rewrite headers
		addInterceptor(interceptor)

		// second interceptor to log the final headers
		addInterceptor(loggingInterceptor)
	}.build()

	/**
	 * Storage is read on each request, so signing in or out takes effect without rebuilding the
	 * client; the token goes out as is, with no scheme prefix, unlike the import client's Bearer
	 * form.
	 */
	fun authHeaderInterceptor(chain: Interceptor.Chain): Response =
		headerInterceptor(chain) { builder ->
			val token = signInStorage.authToken
			if (token != null) {
				builder.header("authorization", token)
			}
		}

	fun importHeaderInterceptor(
		chain: Interceptor.Chain,
		importToken: String?
	): Response =
		headerInterceptor(chain) { builder ->
			if (importToken != null) {
				builder.header("Authorization", "Bearer $importToken")
			}
		}

	fun headerInterceptor(
		chain: Interceptor.Chain,
		customHeader: (Request.Builder) -> Unit
	): Response {
		// the previously set headers
		val original = chain.request()
		val builder: Request.Builder = original.newBuilder()
		// which headers to send for all requests
		builder.header("content-type", "application/json")
		builder.method(original.method(), original.body())

		// Runs after the JSON content type is set, so a custom header of the same name would
		// replace it.
		customHeader(builder)

		// finally send the http request
		return chain.proceed(builder.build())
	}

	// endregion

	// region: Retrofit instances

	val urlProvider: UrlProvider
		get() = when {
			// A new provider is built on every read, following the server variant as it is at that
			// moment.
			serverVariant.isDebugServer ->
				DebugUrlProvider()
			else ->
				ProductionUrlProvider()
		}

	fun createAuthRetrofit(): Retrofit {
		val client = createAuthHttpClient()

		return createRetrofit(urlProvider.authServiceUrl, client)
	}

	fun createImportRetrofit(importToken: String?): Retrofit {
		val client = createImportHttpClient(importToken)

		return createRetrofit(urlProvider.importServiceUrl, client)
	}

	/**
	 * Retrofit rejects a base URL whose path lacks a trailing slash, so the providers' URLs must
	 * end in one.
	 */
	fun createRetrofit(baseUrl: String, client: OkHttpClient): Retrofit =
		Retrofit.Builder()
			.baseUrl(baseUrl)
			.addConverterFactory(GsonConverterFactory.create())
			.client(client)
			.build()

	// endregion

	init {
		// Starts from COMPATIBLE_TLS and replaces its versions and cipher list; it is assigned
		// here because the property has no initializer, and only the auth client applies it.
		connectionSpec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
			.tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
			.cipherSuites(
				CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
				CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
				CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
				CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
				CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
				CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
				CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
				CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
				CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
				CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
				CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
				CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
				CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
				CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA
			)
			.supportsTlsExtensions(true)
			.build()
	}
}
