/*
 * Runs a set of checkers on the IntentService worker thread. For each intent it builds one checker
 * per true boolean extra, then loops once a second, calling tick whenever updateBlock allows,
 * until onDestroy sets the stop flag. The running ContextChecker and PermissionsChecker are also
 * published through the companion object, which builds the start intent with all four extras and
 * restarts the service by stopping and then starting it.
 */
package com.evsafen.android.services

import android.app.IntentService
import android.content.Context
import android.content.Intent

import com.evsafen.android.TuskarrApplication
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.utils.Utils

import java.util.concurrent.CopyOnWriteArrayList

import org.koin.core.KoinComponent
import org.koin.core.inject

import timber.log.Timber

class BackgroundService : IntentService("BackgroundService"), KoinComponent {

    private val updateBlock: IUpdateBlock by inject()
    /**
     * Filled on the worker thread and iterated in tick; the copy-on-write list lets iteration go
     * on while entries are added.
     */
    private val mCheckers = CopyOnWriteArrayList<IChecker>()
    /**
     * Volatile because onDestroy writes it on the main thread while the loop in start reads it on
     * the worker thread.
     */
    @Volatile
    private var mStopped = false
    /**
     * Minute of the day at the last tick; it starts at 0, so a first tick at minute 0 skips the
     * minute-gated checkers.
     */
    private var mMinutes = 0

    override fun onCreate() {
        super.onCreate()
        Timber.i("BackgroundService started")
    }

    override fun onDestroy() {
        mStopped = true
        Timber.i("BackgroundService stopped")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The system restarts a killed service and redelivers the last intent, so the checkers are
        // rebuilt from its extras.
        return START_REDELIVER_INTENT
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        createCheckerFromIntent("ContextChecker", intent)
        createCheckerFromIntent("HideUntilChecker", intent)
        createCheckerFromIntent("DateChecker", intent)
        createCheckerFromIntent("PERMISSIONSChecker", intent)
        start()
    }

    private fun createCheckerFromIntent(checkerId: String, intent: Intent) {
        if (intent.getBooleanExtra(checkerId, false)) {
            mCheckers.add(createChecker(checkerId))
        }
    }

    private fun createChecker(checkerId: String?): IChecker {
        requireNotNull(checkerId) { "Argument can't be null." }
        return when (checkerId) {
                "ContextChecker" -> {
                    ContextChecker().also { contextChecker = it }
                }
                "DateChecker" -> DateChecker()
                "HideUntilChecker" -> HideUntilChecker()
                "PERMISSIONSChecker" -> PermissionsChecker().also { permissionsChecker = it }
                else -> throw IllegalArgumentException(
                        "There are no $checkerId. Argument must be in " +
                                listOf("ContextChecker", "HideUntilChecker", "DateChecker", "PERMISSIONSChecker")
                )
            }
    }

    private fun start() {
        Timber.i("BackgroundService start")
        // This loop holds the worker thread, so later intents queue until the service stops.
        while (mStopped.not()) {
            if (updateBlock.isAllowed()) {
                tick()
            }
            Utils.sleep(1000)
        }
    }

    private fun tick() {
        Timber.d("BackgroundService tick")
        val nowMinutes = MlDateTime.now().mlTime.minutesFromDayStart
        mCheckers.forEach {
            // DateChecker and HideUntilChecker run only when the minute changes: with mMinutes 600
            // and now 600, only the other two tick, and at 601 all do.
            if (mMinutes != nowMinutes || it is ContextChecker || it is PermissionsChecker) {
                Timber.d("  ${it.javaClass} tick")
                it.onTick()
            }
        }
        // Written only when a tick runs, so a minute change during a blocked spell still fires the
        // minute-gated checkers once ticks resume.
        mMinutes = nowMinutes
    }

    companion object {

        var contextChecker: ContextChecker? = null
            private set

        var permissionsChecker: PermissionsChecker? = null
            private set

        internal fun startService(context: Context) {
            val intent = Intent(context, BackgroundService::class.java)
                    .putExtra("ContextChecker", true)
                    .putExtra("HideUntilChecker", true)
                    .putExtra("DateChecker", true)
                    .putExtra("PERMISSIONSChecker", true)
            context.startService(intent)
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, BackgroundService::class.java))
        }

        fun reloadService() {
            TuskarrApplication.instance.baseContext.let {
                stopService(it)
                startService(it)
            }
        }
    }
}
