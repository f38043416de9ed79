package com.evsafen.android.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.R
import com.evsafen.android.date.MlDate
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.db.Assets
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.utils.DistanceUnits
import com.evsafen.android.utils.IDebugSettings
import com.evsafen.android.utils.IFeatureToggle
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.IMessagesInfoStorage
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.TimeFormat
import com.evsafen.android.utils.ToastUtils
import com.evsafen.android.utils.Utils
import com.evsafen.android.utils.WeekendHighlight
import com.evsafen.network.ISignInStorage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

/**
 * Presenter for the settings screen. It reads values from six stores that Koin injects lazily,
 * turns them into labels or flags for ISettingsView, and writes the user's choices back. Most
 * setters re-run the matching init method afterwards, so the view always shows the value that was
 * stored.
 */
class SettingsPresenter(
        private val mView: ISettingsView
) : KoinComponent {

    /**
     * Counts taps toward toggling the debug section. It is cleared in onCreate and after every
     * fifth tap, so between calls it stays in the range 0 to 4.
     */
    private var mTapCount: Int = 0

    /**
     * A `by inject()` delegate resolves the dependency from Koin on first access, not when the
     * presenter is constructed; the same applies to the five stores below.
     */
    val signInStorage: ISignInStorage by inject()
    val messagesInfoStorage: IMessagesInfoStorage by inject()
    val appLocalStorage: IAppLocalStorage by inject()
    val settings: IMainSettings by inject()
    val debugSettings: IDebugSettings by inject()
    val featureToggle: IFeatureToggle by inject()

    /**
     * Pushes every stored value to the view once. The tap count is reset here, so a recreated
     * screen starts a fresh five-tap sequence. Labels computed here come first, then the view
     * refreshes that load their own data, then the debug switches.
     */
    fun onCreate() {
        mTapCount = 0
        initStartDayText()
        initTimeFormatText()
        initDistanceUnitsText()
        initWeekendText()
        mView.refreshQuietHours()
        mView.refreshDefaultReminder()
        mView.refreshSound()

        initOffset()
        initColorize()
        initHideUntil()
        initDebugServer()
        initExclusion()
        initWunderListImport()
        initShowDebugConditions()
        initProOverriding()
        initFeatureToggleFacebookAuth()
    }

    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    fun onDestroy() {

    }

    /**
     * Only Sunday and Monday have labels; any other stored day shows an empty string.
     */
    fun initStartDayText() {
        val startDay = settings.startDay
        val startDayText = when (startDay) {
            MlDate.DayOfWeek.SUNDAY -> getResString(R.string.info_text_sunday)
            MlDate.DayOfWeek.MONDAY -> getResString(R.string.info_text_monday)
            else -> ""
        }

        mView.setStartDayText(startDayText)
    }

    fun initWeekendText() {
        val weekend = settings.weekend
        // This `when` has no else branch and is used as a value, so it must cover every
        // WeekendHighlight constant; adding a new constant makes this stop compiling until a label
        // is added. The same holds for the time format and distance unit mappings below.
        val weekendText = when (weekend) {
            WeekendHighlight.SATURDAY_AND_SUNDAY -> getResString(R.string.info_text_saturday_sunday)
            WeekendHighlight.SUNDAY -> getResString(R.string.info_text_sunday)
            WeekendHighlight.OFF -> getResString(R.string.info_text_off)
        }
        mView.setWeekendText(weekendText)
    }

    fun initTimeFormatText() {
        val timeFormat = settings.timeFormat
        val timeFormatText = when (timeFormat) {
            TimeFormat.HOUR_24 -> getResString(R.string.info_text_hour_24)
            TimeFormat.HOUR_12 -> getResString(R.string.info_text_hour_12)
        }
        mView.setTimeFormat(timeFormatText)
    }

    fun initDistanceUnitsText() {
        val distanceUnits = settings.distanceUnits
        val distanceUnitsText = when (distanceUnits) {
            DistanceUnits.METRIC -> getResString(R.string.info_text_distance_units_metric)
            DistanceUnits.IMPERIAL -> getResString(R.string.info_text_distance_units_imperial)
        }
        mView.setDistanceUnitsText(distanceUnitsText)
    }

    /**
     * This method and the debug initializers after it each copy one stored flag straight to the
     * view, with no formatting.
     */
    fun initColorize() {
        mView.setColorize(debugSettings.isColorize)
    }

    fun initHideUntil() {
        mView.setHideUntil(debugSettings.showHideUntil)
    }

    fun initDebugServer() {
        mView.setDebugServer(debugSettings.isDebugServer)
    }

    fun initExclusion() {
        mView.setExclusion(debugSettings.showExclusion)
    }

    fun initWunderListImport() {
        mView.setWunderListImport(debugSettings.isWunderlistImport)
    }

    fun initShowDebugConditions() {
        mView.setShowDebugConditions(debugSettings.showDebugConditions)
    }

    fun initFeatureToggleFacebookAuth() {
        mView.setFeatureToggleFacebookAuth(featureToggle.facebookAuth)
    }


    /**
     * Reads both the override flag and the stored account fresh on each call, so it can be re-run
     * after any override change to rebuild that display.
     */
    fun initProOverriding() {
        mView.showOverrideValue(signInStorage.isProOverridden(), signInStorage.readAccount())
    }

    fun initOffset() {
        mView.setOffset(debugSettings.offset)
    }

    fun setStartDaySun() {
        setStartDay(MlDate.DayOfWeek.SUNDAY)
    }

    fun setStartDayMon() {
        setStartDay(MlDate.DayOfWeek.MONDAY)
    }

    /**
     * Order matters: the day is saved first, then Post.updateWeekBar() lets the week bar redraw,
     * then the label is rebuilt by reading settings back rather than by using the argument.
     */
    fun setStartDay(day: MlDate.DayOfWeek) {
        settings.startDay = day
        Post.updateWeekBar()
        initStartDayText()
    }

    fun setWeekendSatAndSun() {
        setWeekend(WeekendHighlight.SATURDAY_AND_SUNDAY)
    }

    fun setWeekendSun() {
        setWeekend(WeekendHighlight.SUNDAY)
    }

    fun setNoWeekend() {
        setWeekend(WeekendHighlight.OFF)
    }

    /**
     * Follows the same save, update week bar, relabel sequence as setStartDay.
     */
    fun setWeekend(weekend: WeekendHighlight) {
        settings.weekend = weekend
        Post.updateWeekBar()
        initWeekendText()
    }

    fun set24hFormat() {
        setTimeFormat(TimeFormat.HOUR_24)
    }

    fun set12hFormat() {
        setTimeFormat(TimeFormat.HOUR_12)
    }

    /**
     * Unlike start day and weekend, this only saves the format and relabels; the week bar is not
     * told to update.
     */
    fun setTimeFormat(timeFormat: TimeFormat) {
        settings.timeFormat = timeFormat
        initTimeFormatText()
    }

    fun setDistanceUnits(distanceUnits: DistanceUnits) {
        settings.distanceUnits = distanceUnits
        initDistanceUnitsText()
    }

    /**
     * withRealm supplies the Realm as `this`. clearDatabase and fillLargeDatabase pass true to
     * clearDataBase, while refillDatabase passes false; what that flag changes is decided inside
     * Assets.
     */
    fun clearDatabase() {
        withRealm {
            Assets.clearDataBase(this, true)
        }
    }

    fun refillDatabase() {
        withRealm {
            Assets.clearDataBase(this, false)
            Assets.fillDataBase(this)
        }
    }

    fun fillLargeDatabase() {
        withRealm {
            Assets.clearDataBase(this, true)
            Assets.fillLargeDataBase(this)
        }
    }

    fun onDefaultReminderCheck(checked: Boolean) {
        // Checked maps to NOTIFICATION and unchecked to NO_REMINDER, so no other reminder type can
        // be picked from this switch.
        val reminderType = if (checked) ReminderType.NOTIFICATION else ReminderType.NO_REMINDER
        settings.defaultReminder = reminderType
    }

    /**
     * These debug setters only write the flag; they do not call their init method or refresh the
     * view.
     */
    fun setColorizeVirtualTasks(checked: Boolean) {
        debugSettings.isColorize = checked
    }

    fun setShowHideUntil(checked: Boolean) {
        debugSettings.showHideUntil = checked
    }

    fun setDebugServer(checked: Boolean) {
        debugSettings.isDebugServer = checked
    }

    fun setShowExclusion(checked: Boolean) {
        debugSettings.showExclusion = checked
    }

    fun setWunderlist(checked: Boolean) {
        debugSettings.isWunderlistImport = checked
    }

    fun setShowDebugConditions(checked: Boolean) {
        debugSettings.showDebugConditions = checked
    }

    fun enableFeatureFacebook(checked: Boolean) {
        featureToggle.facebookAuth = checked
    }

    /**
     * The value is stored as given, with no range check.
     */
    fun setOffset(offset: Int) {
        debugSettings.offset = offset
    }

    fun setDndDelay(delay: Int) {
        debugSettings.dndDelay = delay
    }

    /**
     * If write permission is missing, the view is asked to request it with RQ_WRITE_PERMISSION and
     * the method returns. The answer then arrives through the two-argument createLog overload.
     */
    fun createLog() {
        if (!Utils.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mView.requestPermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RQ_WRITE_PERMISSION)
            return
        }

        createLogFile()
    }

    fun createLog(requestCode: Int, grantResults: IntArray) {
        // Results for other request codes are ignored. An empty grantResults, as when the request
        // is dismissed, writes nothing; only a granted first entry writes the file.
        if (requestCode != RQ_WRITE_PERMISSION) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createLogFile()
        }
    }

    fun createLogFile() {
        try {
            val log = Utils.getLog()
            // The timestamp is precise to the second, so two exports in the same second get the
            // same file name and the second createNewFile call returns false.
            val currentTimeStamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
            val fileName = String.format("Log%s.html", currentTimeStamp)
            val file = File(Environment.getExternalStorageDirectory(), fileName)
            // createNewFile returns false when a file with this name already exists, so an
            // existing log is never overwritten.
            if (file.createNewFile()) {
                val fileOutputStream = FileOutputStream(file)
                val outputStreamWriter = OutputStreamWriter(fileOutputStream)
                outputStreamWriter.append(log)
                // The writer is closed before the stream so that its buffered text is flushed into
                // the file first.
                outputStreamWriter.close()
                fileOutputStream.close()

                ToastUtils.showToast("Created log file: $fileName")
            } else {
                throw IllegalStateException("File not created")
            }
        } catch (ex: IOException) {
            // Any IOException from building the log text or writing the file is logged and shown
            // as a failure toast.
            Timber.e(ex)
            ToastUtils.showToast("Log file not created")
        }
    }

    /**
     * After each override change, initProOverriding reloads the state so the view matches
     * signInStorage.
     */
    fun stopProOverriding() {
        signInStorage.stopProOverriding()
        initProOverriding()
    }

    fun setFreeAccount() {
        signInStorage.overridePro(false)
        initProOverriding()
    }

    fun setProAccount() {
        signInStorage.overridePro(true)
        initProOverriding()
    }

    // Every fifth tap toggles the debug settings section
    fun prepareDebugSettings() {
        // Taps one to four only raise the count. On the fifth tap the count goes back to 0, the
        // stored debug flag flips and the view refreshes; five more taps flip it back.
        if (mTapCount < 6) {
            ++mTapCount
            if (mTapCount == 5) {
                mTapCount = 0
                appLocalStorage.isDebugSettings = !appLocalStorage.isDebugSettings
                mView.refreshDebugSettings()
            }
        }
    }

    /**
     * Refreshes the debug section from whatever is stored, without changing the tap count or the
     * flag.
     */
    fun checkDebugSettings() {
        mView.refreshDebugSettings()
    }

    fun clearMessagesDates() {
        // Clearing is left entirely to messagesInfoStorage; the view is not refreshed here.
        messagesInfoStorage.clearMessagesDates()
    }

    companion object {

        /**
         * Ties the permission request made in createLog to the result that is checked in
         * createLog(requestCode, grantResults).
         */
        private val RQ_WRITE_PERMISSION = 35
    }
}
