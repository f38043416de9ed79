/*
 * Declares one method that turns an integer nonce into a challenge string.
 */
package com.evsafen.network.core

interface IChallengeGenerator {
    fun generateChallenge(nonce: Int): String
}
