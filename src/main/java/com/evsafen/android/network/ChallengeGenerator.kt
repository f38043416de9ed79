/*
 * Builds a challenge string for a nonce: it hashes a fixed key followed by the nonce's decimal
 * digits with SHA-256, Base64-encodes the 32-byte digest and strips surrounding whitespace. If
 * SHA-256 is unavailable, it logs the error and returns an empty string.
 */
package com.evsafen.android.network

import android.util.Base64

import com.evsafen.core.ILogger
import com.evsafen.network.core.IChallengeGenerator

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class ChallengeGenerator(
    private val logger: ILogger
) : IChallengeGenerator {
    override fun generateChallenge(nonce: Int): String {
        var first = 0
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = (AUTH_SERVER_CHALLENGE_KEY + nonce).toByteArray()
            digest.update(bytes)
            val encoded = Base64.encodeToString(digest.digest(), Base64.DEFAULT)
            // Trim leading and trailing whitespace (Base64.DEFAULT appends a line break)
            var last = encoded.length - 1
            var firstIsDetected = false
            // The first pass moves first forward to the first character above a space, then the
            // second pass moves last back. For abc= plus a newline, first stays 0 and last drops
            // from 4 to 3, keeping abc=. An all-whitespace string ends with first past last, so
            // the result is empty.
            while (first <= last) {
                val isWhitespace = encoded[if (firstIsDetected) last else first] <= ' '
                if (!firstIsDetected) {
                    if (!isWhitespace) firstIsDetected = true else first++
                } else {
                    if (!isWhitespace) {
                        break
                    } else {
                        last--
                    }
                }
            }
            return encoded.subSequence(first, last + 1).toString()
        } catch (ex: NoSuchAlgorithmException) {
            logger.e(ex)
            return ""
        }
    }

    companion object {

        const val AUTH_SERVER_CHALLENGE_KEY = "YOUR_AUTH_SERVER_CHALLENGE_KEY"
    }
}
