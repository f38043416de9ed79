package com.evsafen.android.utils

interface IAnalytics {
    fun logFirstLaunch()
    fun logFirstTaskCreation()
    fun logFirstLaunchAfter1Day()
    fun logFirstLaunchAfter1Week()
    fun logFirstLaunchAfter1Month()
}
