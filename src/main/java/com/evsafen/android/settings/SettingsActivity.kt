/*
 * Runs the settings screen: it creates a SettingsPresenter, forwards user actions to it, and
 * exposes view methods through which the presenter and the activity itself fill in each
 * SettingsItem label and checkbox. onCreate sets up the layout, toolbar and debug-group
 * visibility, builds the presenter, and only then wires the click listeners, so the listeners
 * reach a presenter that is already set up. Most choices open an AlertDialog whose pick goes to
 * the presenter and then calls setResult with 104 or 105, so the caller gets a result code. Sound,
 * quiet hours, offset and drag-and-drop delay are read from, and partly written to, the injected
 * settings stores directly.
 */
package com.evsafen.android.settings

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat

import com.makedonsky.widget.SwipeToClose
import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.R
import com.evsafen.android.TuskarrApplication
import com.evsafen.android.date.formatString
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.separate
import com.evsafen.android.reminders.ReminderType
import com.evsafen.android.settings.debug.DebugErrorLogActivity
import com.evsafen.android.settings.debug.BackgroundServiceFlagsDebugActivity
import com.evsafen.android.settings.debug.ContextsDebugActivity
import com.evsafen.android.settings.debug.PermissionsDebugActivity
import com.evsafen.android.settings.debug.RemindersDebugActivity
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.DistanceUnits
import com.evsafen.android.utils.IDebugSettings
import com.evsafen.android.utils.IMainSettings
import com.evsafen.android.utils.ToastUtils
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.SettingItemWithCheckBox
import com.evsafen.android.widgets.SettingsItem
import com.evsafen.android.widgets.VersionView
import com.evsafen.android.widgets.dialogs.QuietHoursDialog
import com.evsafen.network.ISignInStorage
import com.evsafen.network.domain.Account

import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Acts as the ISettingsView for SettingsPresenter, and inherits isViewCreated from
 * PermissionsHandleActivity. Nearly every view write here checks isViewCreated first, so calls
 * made before the layout exists do nothing.
 */
class SettingsActivity : PermissionsHandleActivity(), ISettingsView {

    /**
     * Stays null until presenter.onCreate() has returned in onCreate. Every listener uses safe
     * calls, so a tap that arrives while this is null, or after it is cleared, does nothing.
     */
    var mPresenter: SettingsPresenter? = null

    /**
     * Resolved by Koin through inject(), which is lazy: each store is looked up the first time it
     * is accessed, not when the activity is built.
     */
    val signInStorage: ISignInStorage by inject()
    val appLocalStorage: IAppLocalStorage by inject()
    val settings: IMainSettings by inject()
    val debugSettings: IDebugSettings by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("Opening of SettingsActivity")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        SwipeToClose.with(this).bind()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // The debug group is first shown for any signed-in user. refreshDebugSettings later sets
        // the same group's visibility from appLocalStorage.isDebugSettings, which can hide it
        // again.
        if (signInStorage.isSignedIn() && isViewCreated) {
            findViewById<Group>(R.id.debugGroup).visibility = View.VISIBLE
        }
        // The drag-and-drop delay label is filled straight from debugSettings before the presenter
        // exists, so it shows a value even before any presenter callback.
        setDndDelay(debugSettings.dndDelay)

        // The presenter's onCreate runs before it is stored in mPresenter. Any presenter work that
        // goes through the view during onCreate therefore cannot reach mPresenter yet.
        val presenter = SettingsPresenter(this)
        presenter.onCreate()
        mPresenter = presenter
        // Listeners are attached last, after mPresenter is assigned, so every forwarding lambda
        // finds a presenter.
        initClickListeners()
    }

    /**
     * Attaches a handler to each settings row, only when the view exists. Some rows open dialogs
     * in this class, some call the presenter directly, and some open other activities through
     * getActivityNavigator.
     */
    fun initClickListeners() {
        if (isViewCreated) {

            findViewById<SettingsItem>(R.id.startDayItem).setOnClickListener { onStartDayClick() }
            findViewById<SettingsItem>(R.id.weekendItem).setOnClickListener { onWeekendClick() }
            findViewById<SettingsItem>(R.id.timeFormatItem).setOnClickListener { onTimeFormatClick() }
            findViewById<SettingsItem>(R.id.distanceUnitsItem).setOnClickListener { onDistanceUnitsClick() }
            findViewById<SettingsItem>(R.id.quietHoursItem).setOnClickListener { onQuietHoursClick() }
            findViewById<SettingItemWithCheckBox>(R.id.defaultRemindersItem).setOnCheckedChangeListener { checked ->
                mPresenter?.onDefaultReminderCheck(checked)
            }
            findViewById<SettingsItem>(R.id.soundItem).setOnClickListener { onSoundClick() }
            findViewById<SettingsItem>(R.id.timeOffsetItem).setOnClickListener { onOffsetClick() }
            findViewById<SettingsItem>(R.id.databaseFillingItem).setOnClickListener { onDebugClick() }
            findViewById<SettingsItem>(R.id.manageDatabaseItem).setOnClickListener {
                getActivityNavigator(AssetsActivity::class.java).show()
            }
            findViewById<SettingsItem>(R.id.overrideProItem).setOnClickListener {
                onSelectAccount()
            }
            findViewById<SettingsItem>(R.id.dndDelayItem).setOnClickListener {
                onDndDelayClick()
            }
            findViewById<SettingsItem>(R.id.clearMessagesItem).setOnClickListener {
                mPresenter?.clearMessagesDates()
            }
            findViewById<SettingsItem>(R.id.createLogItem).setOnClickListener {
                mPresenter?.createLog()
            }
            findViewById<SettingsItem>(R.id.debugScreensItem).setOnClickListener {
                onDebugScreensClick()
            }
            findViewById<SettingsItem>(R.id.errorLogItem).setOnClickListener {
                getActivityNavigator(DebugErrorLogActivity::class.java).show()
            }
            // Changing the virtual-task colouring also sets result 104, the same code the day,
            // weekend, format, units and database dialogs use.
            findViewById<SettingItemWithCheckBox>(R.id.colorizeVirtualTaskItemCheckBox).setOnCheckedChangeListener { checked ->
                mPresenter?.setColorizeVirtualTasks(checked)
                setResult(104)
            }
            findViewById<SettingItemWithCheckBox>(R.id.showHideUntilItemCheckBox).setOnCheckedChangeListener { checked ->
                mPresenter?.setShowHideUntil(checked)
            }
            findViewById<SettingItemWithCheckBox>(R.id.debugServerItemCheckBox).setOnCheckedChangeListener { checked ->
                mPresenter?.setDebugServer(checked)
            }
            findViewById<SettingItemWithCheckBox>(R.id.showExclusionItemCheckBox).setOnCheckedChangeListener { checked ->
                mPresenter?.setShowExclusion(checked)
            }
            findViewById<SettingItemWithCheckBox>(R.id.wunderlistImportItemCheckBox).setOnCheckedChangeListener { checked ->
                mPresenter?.setWunderlist(checked)
            }
            findViewById<SettingItemWithCheckBox>(R.id.showDebugConditionsCheckBox).setOnCheckedChangeListener { checked ->
                mPresenter?.setShowDebugConditions(checked)
            }
            findViewById<SettingItemWithCheckBox>(R.id.facebookAuthFeatureToggle).setOnCheckedChangeListener { checked ->
                mPresenter?.enableFeatureFacebook(checked)
            }

            // A single tap on the version block asks the presenter to prepare the debug settings.
            findViewById<VersionView>(R.id.versionBlock).setOnClickListener { mPresenter?.prepareDebugSettings() }

            // A long tap copies the version text to the clipboard and shows a toast. It returns
            // isViewCreated, so the long click counts as handled only when the view exists.
            findViewById<VersionView>(R.id.versionBlock).setOnLongClickListener {
                if (isViewCreated) {
                    Utils.copyToClipboard(findViewById<VersionView>(R.id.versionBlock).getVersionText())
                    // The message is the clipboard template formatted with the localized word for
                    // version as its single argument.
                    val message = String.format(getResString(R.string.info_message_template_copy_to_clipboard), getResString(R.string.info_text_version))
                    ToastUtils.showToast(message)
                }
                isViewCreated
            }
        }
    }

    override fun refreshQuietHours() {
        if (isViewCreated) {
            // When quiet hours are active, the value is the from-time, the localized till word and
            // the to-time, joined by spaces, with each time formatted for the 12- or 24-hour
            // setting. Otherwise it shows the turned-off text.
            findViewById<SettingsItem>(R.id.quietHoursItem).value = if (settings.quietHoursActive) {
                settings.quietHoursFrom.formatString(settings.isTimeFormat24) + " " + getResString(R.string.info_text_till) + " " + settings.quietHoursTo.formatString(settings.isTimeFormat24)
            } else {
                getResString(R.string.info_text_turned_off)
            }
        }
    }

    override fun refreshDefaultReminder() {
        if (isViewCreated) {
            // The checkbox is ticked only when the default reminder is ReminderType.NOTIFICATION.
            // Any other reminder type shows it unticked.
            findViewById<SettingItemWithCheckBox>(R.id.defaultRemindersItem).setChecked(settings.defaultReminder == ReminderType.NOTIFICATION)
        }
    }

    override fun refreshSound() {
        if (isViewCreated) {
            // Maps each sound label to its enabled flag, so that filtering on the flags leaves
            // just the labels of the enabled sounds.
            val soundToCheckedMap = mapOf(Pair(getResString(R.string.info_text_sound_task_completion), settings.soundTaskCompletion),
                    Pair(getResString(R.string.info_text_sound_notifications), settings.soundNotifications))

            // Keeps only the labels whose flag is true. For example, if task-completion sound is
            // off and notification sound is on, this gives a one-item list with the notifications
            // label.
            val checkedValues = soundToCheckedMap.filterValues { it }.mapTo(ArrayList()) { it.key }
            // With no sound enabled the row shows the turned-off text. Otherwise it shows the
            // enabled labels joined by separate().
            findViewById<SettingsItem>(R.id.soundItem).value = if (checkedValues.size == 0) {
                getResString(R.string.info_text_turned_off)
            } else {
                checkedValues.separate()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on first creation, so the debug state is checked again
        // whenever the screen comes back to the front.
        mPresenter?.checkDebugSettings()
    }

    override fun getBundle(): Bundle? {
        // Gives the presenter the launching intent's extras. This can be null when the activity
        // was started without any.
        return intent.extras
    }

    override fun setStartDayText(text: String) {
        if (isViewCreated) {
            findViewById<SettingsItem>(R.id.startDayItem).value = text
        }
    }

    override fun setWeekendText(text: String) {
        if (isViewCreated) {
            findViewById<SettingsItem>(R.id.weekendItem).value = text
        }
    }

    override fun setTimeFormat(text: String) {
        if (isViewCreated) {
            findViewById<SettingsItem>(R.id.timeFormatItem).value = text
        }
    }

    override fun setDistanceUnitsText(text: String) {
        findViewById<SettingsItem>(R.id.distanceUnitsItem).value = text
    }

    override fun setColorize(colorize: Boolean) {
        if (isViewCreated) {
            findViewById<SettingItemWithCheckBox>(R.id.colorizeVirtualTaskItemCheckBox).setChecked(colorize)
        }
    }

    override fun setHideUntil(hideUntilTags: Boolean) {
        if (isViewCreated) {
            findViewById<SettingItemWithCheckBox>(R.id.showHideUntilItemCheckBox).setChecked(hideUntilTags)
        }
    }

    override fun setDebugServer(debugServer: Boolean) {
        if (isViewCreated) {
            findViewById<SettingItemWithCheckBox>(R.id.debugServerItemCheckBox).setChecked(debugServer)
        }
    }

    override fun setExclusion(showExclusion: Boolean) {
        if (isViewCreated) {
            findViewById<SettingItemWithCheckBox>(R.id.showExclusionItemCheckBox).setChecked(showExclusion)
        }
    }

    override fun setWunderListImport(wunderlistImport: Boolean) {
        if (isViewCreated) {
            findViewById<SettingItemWithCheckBox>(R.id.wunderlistImportItemCheckBox).setChecked(wunderlistImport)
        }
    }

    override fun setShowDebugConditions(showDebugConditions: Boolean) {
        if (isViewCreated) {
            findViewById<SettingItemWithCheckBox>(R.id.showDebugConditionsCheckBox).setChecked(showDebugConditions)
        }
    }

    override fun setFeatureToggleFacebookAuth(checked: Boolean) {
        if (isViewCreated) {
            findViewById<SettingItemWithCheckBox>(R.id.facebookAuthFeatureToggle).setChecked(checked)
        }
    }

    override fun setOffset(offset: Int) {
        if (isViewCreated) {
            // Shows the whole number followed by " hours". For example, an offset of -3 shows as
            // "-3 hours".
            findViewById<SettingsItem>(R.id.timeOffsetItem).value = "$offset hours"
        }
    }

    override fun setDndDelay(dndDelay: Int) {
        if (isViewCreated) {
            // Shows the delay followed by " ms.". For example, the default of 850 shows as "850
            // ms.".
            findViewById<SettingsItem>(R.id.dndDelayItem).value = "$dndDelay ms."
        }
    }

    override fun requestPermission(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    /**
     * The labels in this method are literal English strings rather than resources, so the lint
     * check is suppressed.
     */
    @SuppressLint("SetTextI18n")
    override fun showOverrideValue(isOverriding: Boolean, account: Account?) {
        if (isViewCreated) {
            // There are three outcomes. A null account gives "Not signed in". A Pro account that
            // is being overridden gives "Pro account (Override)". A free account that is not
            // overridden gives "Free account".
            findViewById<SettingsItem>(R.id.overrideProItem).value = if (account == null) {
                "Not signed in"
            } else {
                (if (account.isPro) "Pro account" else "Free account") + if (isOverriding) " (Override)" else ""
            }
        }
    }

    override fun getActivityNavigator(clazz: Class<out AppCompatActivity>): ActivityNavigator =
            ActivityNavigator.forActivity(this, clazz)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permission results go to the presenter's createLog overload, together with the request
        // code, so the presenter can finish the log request that needed them.
        mPresenter?.createLog(requestCode, grantResults)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The base class handles the result first, and then the presenter gets the same request
        // code, result code and data.
        mPresenter?.onResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts as back. The base implementation is still called
            // afterwards, and its result is returned.
            android.R.id.home -> {
                onBackPressed()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        Timber.v("Closing of SettingsActivity")
        // Pending toasts are cancelled and the presenter is destroyed before super.onDestroy().
        ToastUtils.cancel()
        mPresenter?.onDestroy()
        super.onDestroy()

        // After destruction, the activity is handed to the application's refWatcher, if one is
        // set, so that it can be watched.
        val refWatcher = TuskarrApplication.instance.refWatcher
        refWatcher?.watch(this)
    }

    override fun refreshDebugSettings() {
        if (isViewCreated) {
            val isDebugSettings = appLocalStorage.isDebugSettings
            // Both the debug group's visibility and the version block's debug mode follow one
            // flag, so they always change together.
            findViewById<Group>(R.id.debugGroup).visibility = if (isDebugSettings) View.VISIBLE else View.GONE
            findViewById<VersionView>(R.id.versionBlock).setDebugMode(isDebugSettings)
        }
    }

    fun onStartDayClick() {
        val items = arrayOf(getResString(R.string.info_text_sunday), getResString(R.string.info_text_monday))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.info_title_start_day_of_the_week)
        // The choice index follows the items array: 0 means Sunday and 1 means Monday. Result 104
        // is set after any choice, including an index that is not handled.
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> {
                    mPresenter?.setStartDaySun()
                }
                1 -> {
                    mPresenter?.setStartDayMon()
                }
                else -> {
                }
            }
            setResult(104)
        }
        builder.show()
    }

    fun onWeekendClick() {
        val items = arrayOf(getResString(R.string.info_text_saturday_sunday), getResString(R.string.info_text_sunday), getResString(R.string.info_text_off))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.info_title_weekend_highlight)
        // Index 0 highlights Saturday and Sunday, 1 highlights Sunday only, and 2 turns weekend
        // highlighting off.
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> {
                    mPresenter?.setWeekendSatAndSun()
                }
                1 -> {
                    mPresenter?.setWeekendSun()
                }
                2 -> {
                    mPresenter?.setNoWeekend()
                }
                else -> {
                }
            }
            setResult(104)
        }
        builder.show()
    }

    fun onTimeFormatClick() {
        val items = arrayOf(getResString(R.string.info_text_hour_24), getResString(R.string.info_text_hour_12))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.info_title_time_format)
        // Index 0 picks the 24-hour format and 1 picks the 12-hour format, matching the order of
        // the items.
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> {
                    mPresenter?.set24hFormat()
                }
                1 -> {
                    mPresenter?.set12hFormat()
                }
                else -> {
                }
            }
            setResult(104)
        }
        builder.show()
    }

    fun onDistanceUnitsClick() {
        val items = arrayOf(getResString(R.string.info_text_distance_units_metric_full), getResString(R.string.info_text_distance_units_imperial_full))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.info_title_distance_units)
        // Index 0 maps to DistanceUnits.METRIC and 1 maps to DistanceUnits.IMPERIAL.
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> {
                    mPresenter?.setDistanceUnits(DistanceUnits.METRIC)
                }
                1 -> {
                    mPresenter?.setDistanceUnits(DistanceUnits.IMPERIAL)
                }
                else -> {
                }
            }
            setResult(104)
        }
        builder.show()
    }

    fun onQuietHoursClick() {
        val dialog = QuietHoursDialog(this@SettingsActivity)
        // The quiet-hours label is rebuilt whenever the dialog is dismissed, whether or not its
        // values changed.
        dialog.setOnDismissListener { refreshQuietHours() }
        dialog.show()
    }

    fun onSoundClick() {
        val items = arrayOf(getResString(R.string.info_text_sound_task_completion), getResString(R.string.info_text_sound_notifications))
        // The flags are in the same order as the items: index 0 is task completion and index 1 is
        // notifications. The dialog's callback changes this array in place while the user ticks
        // boxes.
        val checked = booleanArrayOf(settings.soundTaskCompletion, settings.soundNotifications)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.info_title_sound)
        builder.setMultiChoiceItems(items, checked) { _, index, value -> checked[index] = value }
        // The settings are written only when OK is pressed. Closing the dialog any other way
        // leaves the stored sound flags as they were, even if boxes were ticked.
        builder.setPositiveButton(R.string.info_action_ok) { _, _ ->
            settings.soundTaskCompletion = checked[0]
            settings.soundNotifications = checked[1]
            refreshSound()
        }
        builder.show()
    }

    fun onDebugClick() {
        val items = arrayOf(getResString(R.string.info_text_clear_data), getResString(R.string.info_text_fill_data), getResString(R.string.info_text_fill_large_data))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.info_title_debug_db_filling)
        // Index 0 clears the database, 1 refills it, and 2 fills it with the large data set. Each
        // choice sets result 104.
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> {
                    mPresenter?.clearDatabase()
                }
                1 -> {
                    mPresenter?.refillDatabase()
                }
                2 -> {
                    mPresenter?.fillLargeDatabase()
                }
                else -> {
                }
            }
            setResult(104)
        }
        builder.show()
    }

    fun onOffsetClick() {
        val input = EditText(this)
        // The keyboard allows a signed whole number, so negative offsets can be typed. The current
        // offset is appended as the starting text.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        input.append(debugSettings.offset.toString())

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Input offset")
        builder.setView(input)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            var offset = 0
            try {
                val length = input.text.toString().length
                // An empty field gives 0. Text that cannot be parsed, such as a lone "-" or a
                // number too large for an Int, throws NumberFormatException; it is logged and the
                // offset stays 0.
                offset = if (length == 0) 0 else Integer.valueOf(input.text.toString())
            } catch (exception: NumberFormatException) {
                Timber.e(exception)
            }

            // The parsed value goes to the presenter, is stored in debugSettings, and is shown on
            // the row, in that order, before result 105 is set.
            mPresenter?.setOffset(offset)
            debugSettings.offset = offset
            setOffset(offset)

            setResult(105)
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    fun onDndDelayClick() {
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        input.append(debugSettings.dndDelay.toString())

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Input Drag'n'Drop delay time in milliseconds")
        builder.setView(input)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            var delay = 0
            try {
                val length = input.text.toString().length
                // This uses the same parsing rule as the offset: empty or unparsable input becomes
                // 0.
                delay = if (length == 0) 0 else Integer.valueOf(input.text.toString())
            } catch (exception: NumberFormatException) {
                Timber.e(exception)
            }

            mPresenter?.setDndDelay(delay)
            debugSettings.dndDelay = delay
            setDndDelay(delay)

            setResult(105)
        }
        // The neutral button resets the delay to 850 in the presenter, the stored setting and the
        // label, and sets result 105 just like OK does.
        builder.setNeutralButton(R.string.info_action_default) { _, _ ->
            mPresenter?.setDndDelay(850)
            debugSettings.dndDelay = 850
            setDndDelay(850)

            setResult(105)
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    fun onSelectAccount() {
        val items = arrayOf("Stop overriding", "Override (Free)", "Override (Pro)")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.info_title_override_pro)
        // Index 0 stops overriding, 1 forces a free account and 2 forces a Pro account. Unlike the
        // other pickers, this one sets no activity result.
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> {
                    mPresenter?.stopProOverriding()
                }
                1 -> {
                    mPresenter?.setFreeAccount()
                }
                2 -> {
                    mPresenter?.setProAccount()
                }
                else -> {
                }
            }
        }
        builder.show()
    }

    fun onDebugScreensClick() {
        val items = arrayOf("Permissions", "Reminders", "Contexts", "Background Service")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select debug screen")
        builder.setItems(items) { _, which ->
            val clazz = when (which) {
                0 -> {
                    PermissionsDebugActivity::class.java
                }
                1 -> {
                    RemindersDebugActivity::class.java
                }
                2 -> {
                    ContextsDebugActivity::class.java
                }
                3 -> {
                    BackgroundServiceFlagsDebugActivity::class.java
                }
                else -> null
            }
            if (clazz != null) {
                getActivityNavigator(clazz).show()
            }
        }
        builder.show()
    }
}
