/*
 * Declares the callbacks a settings screen must implement so that other code can push setting
 * values into it and ask it to redraw groups of settings. It also covers permission requests and
 * opening other activities. The calls only show values; they do not store them.
 */
package com.evsafen.android.settings

import androidx.appcompat.app.AppCompatActivity
import com.evsafen.android.IView
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.network.domain.Account

interface ISettingsView : IView {

	fun setDistanceUnitsText(distanceUnitsText: String)
	fun setWeekendText(weekendText: String)
	fun setStartDayText(startDayText: String)
	fun refreshSound()

	fun setExclusion(exclusion: Boolean)
	fun setColorize(colorize: Boolean)
	fun setOffset(offset: Int)
	fun setDndDelay(dndDelay: Int)
	fun setHideUntil(hideUntil: Boolean)
	fun setWunderListImport(wunderListImport: Boolean)
	fun setTimeFormat(timeFormat: String)

	fun setDebugServer(debug: Boolean)
	fun setShowDebugConditions(show: Boolean)
	fun refreshDefaultReminder()

	fun refreshQuietHours()

	/**
	 * The account is nullable, so the screen must be able to show the override flag even when no
	 * account is given.
	 */
	fun showOverrideValue(value: Boolean, overrideAccount: Account?)

	fun requestPermission(permissions: Array<String>, requestCode: Int)

	/**
	 * Returns a navigator for the given activity class, so callers can open screens without
	 * holding an activity themselves.
	 */
	fun getActivityNavigator(clazz: Class<out AppCompatActivity>): ActivityNavigator

	fun refreshDebugSettings()

	fun setFeatureToggleFacebookAuth(enabled: Boolean)
}
