package com.evsafen.network.core

/**
 * This interface declares no members, so any class can implement it.
 */
interface IChallengeGenerator
