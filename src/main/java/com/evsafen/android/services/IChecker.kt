package com.evsafen.android.services

/**
 * A check that BackgroundService runs on its ticks.
 */
interface IChecker {
    fun onTick()
}
