/*
 * Turns failed API calls into text for the user. Server error bodies are parsed as JSON to pull
 * out a message. Transport exceptions are recorded in ErrorLogHolder and mapped to string
 * resources, falling back to the exception's own message.
 */
package com.evsafen.android.network

import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.utils.ErrorLogHolder
import com.evsafen.network.core.IApiErrorHandler

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class NetworkErrorHandler : IApiErrorHandler {

    override fun handleServerError(code: Int, message: String, body: String?): String {
        if (body == null) return getResString(R.string.error_text_empty_body)
        return try {
            val rawJson = JSONObject(body)
            val errorKey = "error"
            val errorsKey = "errors"
            // A top-level error string takes priority over an errors object. For
            // {"errors":{"email":["is taken"]}}, the first key and the first entry of its array
            // give "Email is taken".
            when {
                rawJson.has(errorKey) -> {
                    rawJson
                            .getString(errorKey)
                            .capitalize()
                }
                rawJson.has(errorsKey) -> {
                    rawJson
                            .getJSONObject(errorsKey)
                            .run {
                                val key = keys().next()
                                "$key ${getJSONArray(key).get(0)}"
                            }
                            .capitalize()
                }
                else -> getResString(R.string.error_text_missing_error_block)
            }
        } catch (e: JSONException) {
            // Malformed JSON, or an error value of the wrong type, ends up here and returns the
            // parsing-error resource.
            Timber.e(e)
            getResString(R.string.error_text_json_parsing)
        }
    }

    override fun handleNetworkError(throwable: Throwable): String {
        ErrorLogHolder.addError(throwable)
        // Order matters: SSLHandshakeException extends SSLException, SocketTimeoutException
        // extends InterruptedIOException, and all of them are IOExceptions. The more specific
        // cases must therefore be checked first.
        return when (throwable) {
            is SSLHandshakeException -> R.string.error_text_handshake_failed
            is SSLException -> R.string.error_text_ssl_configuration_failed
            is SocketTimeoutException -> R.string.error_text_connection_timeout
            is InterruptedIOException -> R.string.error_text_connection_interrupted
            is IOException -> R.string.error_text_io_exception
            else -> null
        }?.let {
            getResString(it)
        } ?: throwable.message ?: throwable.toString()
    }
}
