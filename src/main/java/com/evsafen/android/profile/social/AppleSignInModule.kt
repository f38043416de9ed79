/*
 * Starts AppleSignInActivity for a result with request code 9003 and turns the returned intent
 * into a HandleResult for the suspended caller. A non-blank token is sent with the full name to
 * loginApi.signInByApple on the IO coroutine, and the caller resumes with success or failure
 * according to the ApiResult. A blank token gives a failure, a result other than OK or null data
 * gives Cancel, and any other request code gives NotHandled. The companion holds the extra keys
 * shared with the activity and the helper that strips the HTML wrapper.
 */
package com.evsafen.android.profile.social

import android.app.Activity
import android.content.Intent

import com.evsafen.android.R
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.ioCoroutine
import com.evsafen.network.core.ApiResult

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AppleSignInModule(activity: Activity): SocialSignInModule(activity) {
    override fun init() = Unit

    override fun destroy() = Unit

    override fun signIn() {
        with (activity) {
            val intent = Intent(this, AppleSignInActivity::class.java)
            // This request code must match the one checked in handleResult.
            startActivityForResult(intent, 9003)
        }
    }

    override fun signOut() = Unit

    override suspend fun handleResult(requestCode: Int, resultCode: Int, data: Intent?): HandleResult {
        // Every branch below resumes exactly once; resuming the same continuation twice throws.
        return suspendCoroutine { continuation ->
            when (requestCode) {
                9003 -> {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        val token = data.getStringExtra(TOKEN)
                        if (token.isNullOrBlank()) {
                            continuation.resume(
                                HandleResult.Failure(getResString(R.string.error_message_siwa_empty_token))
                            )
                        } else {
                            val fullName = data.getStringExtra(FULL_NAME) ?: ""
                            // the sign-in request runs on the IO coroutine
                            ioCoroutine {
                                when (val result = loginApi.signInByApple(token, fullName)) {
                                    is ApiResult.Received.Content -> continuation.resume(
                                        HandleResult.Success(result.content)
                                    )
                                    is ApiResult.Received.Error -> continuation.resume(
                                        HandleResult.Failure(result.message ?: "")
                                    )
                                    is ApiResult.Failure -> continuation.resume(
                                        HandleResult.Failure(result.message)
                                    )
                                }
                            }
                        }
                    } else continuation.resume(HandleResult.Cancel)
                }
                else -> continuation.resume(HandleResult.NotHandled)
            }
        }
    }

    companion object {
        const val TOKEN = "appleAccessToken"
        const val FULL_NAME = "appleFullName"

        /**
         * Removes only the exact wrapper added by the activity's script, e.g.
         * "<html>{\"id_token\":\"a\"}</html>" becomes "{\"id_token\":\"a\"}"; text without it is
         * returned unchanged.
         */
        fun cropContentFromHtml(html: String): String {
            return html
                .removePrefix("<html>")
                .removeSuffix("</html>")
        }

        /**
         * Plain substring checks, so the words need not be JSON keys: "user_id_token" alone
         * returns true.
         */
        fun isSiwaResult(content: String): Boolean = content.contains("id_token") &&
                content.contains("user")

    }
}
