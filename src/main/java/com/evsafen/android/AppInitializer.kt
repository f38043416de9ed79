/*
 * Runs the app's startup sequence from init. It first records first-open and return-visit
 * analytics and registers the application as a process lifecycle observer. If this is the
 * LeakCanary analyzer process it stops there; otherwise it enables Crashlytics, plants the log
 * tree, sets up Realm, clears dialog block state and starts reminders. Dependencies are injected
 * lazily through Koin. The Realm step picks a sync or local configuration from the sign-in state,
 * the current sync user and the migration flag in local storage.
 */
package com.evsafen.android

import androidx.lifecycle.ProcessLifecycleOwner

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.threetenabp.AndroidThreeTen
import com.evsafen.android.date.MlDateTime
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.RealmManager
import com.evsafen.android.db.SyncRealmManager
import com.evsafen.android.models.TuskarrLogTree
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.purchases.GooglePlayBilling
import com.evsafen.android.reminders.ReminderManager
import com.evsafen.android.utils.DialogUtils
import com.evsafen.android.utils.IAnalytics
import com.evsafen.network.ISignInStorage
import com.squareup.leakcanary.LeakCanary

import io.realm.Realm
import io.realm.SyncUser
import io.realm.log.LogLevel
import io.realm.log.RealmLog

import org.koin.core.KoinComponent
import org.koin.core.inject

import timber.log.Timber

class AppInitializer(private val app: TuskarrApplication) : KoinComponent {

    val appLocalStorage by inject<IAppLocalStorage>()
    val syncRealm by inject<SyncRealmManager>()
    val signInStorage by inject<ISignInStorage>()
    val billing by inject<GooglePlayBilling>()

    fun init() {
        firstLaunch()
        foregroundBackgroundEvents()
        // A false result marks the heap-analysis process, so crash reporting, logging, Realm and
        // reminders are never set up there, while firstLaunch and the lifecycle observer above
        // have already run.
        if (!leakCanary()) return
        crashlytics()
        // This runs before realm so that Timber.e calls from the Realm consistency check reach the
        // planted tree.
        logs()
        realm()
        dialogBlockState()
        reminders()
    }

    fun firstLaunch() {
        val analytics by inject<IAnalytics>()
        val launchTime = MlDateTime.now()
        val storedFirstLaunch = appLocalStorage.firstOpenTime
        if (storedFirstLaunch == null) {
            // The launch time is stored only on the very first launch, so every later launch
            // measures days from that same moment.
            appLocalStorage.firstOpenTime = launchTime
            analytics.logFirstLaunch()
        } else {
            val daysBetweenLaunches = launchTime.daysBetween(storedFirstLaunch)
            // Each milestone is logged at most once because its persisted flag is set on first
            // firing, and several can fire together: if daysBetweenLaunches is 10 and no flag is
            // set yet, both the 1-day and 1-week events are logged on this launch, but the 30-day
            // event is not.
            if (!appLocalStorage.wasOpenedAfter1Day && daysBetweenLaunches >= 1) {
                appLocalStorage.wasOpenedAfter1Day = true
                analytics.logFirstLaunchAfter1Day()
            }
            if (!appLocalStorage.wasOpenedAfter7Days && daysBetweenLaunches >= 7) {
                appLocalStorage.wasOpenedAfter7Days = true
                analytics.logFirstLaunchAfter1Week()
            }
            if (!appLocalStorage.wasOpenedAfter30Days && daysBetweenLaunches >= 30) {
                appLocalStorage.wasOpenedAfter30Days = true
                analytics.logFirstLaunchAfter1Month()
            }
        }
    }

    fun foregroundBackgroundEvents() {
        // addObserver takes a LifecycleObserver, so the application object itself must implement
        // it to receive process foreground and background events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(app)
    }

    fun leakCanary(): Boolean {
        if (LeakCanary.isInAnalyzerProcess(app)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return false
        }
        // The returned watcher is kept on the application so other code can reach it.
        app.refWatcher = LeakCanary.install(app)
        return true
    }

    fun crashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    fun logs() {
        Timber.plant(TuskarrLogTree())
        AndroidThreeTen.init(app)
    }

    fun realm() {
        // Realm.init must come before any configuration or instance call below.
        Realm.init(app)

        val user = syncRealm.currentUser()

        // The sync configuration is used only when signed in, a sync user exists and
        // isMigratedToLocalDatabase is false; any other case falls back to the local Realm
        // configuration.
        if (signInStorage.isSignedIn() && user != null && !appLocalStorage.isMigratedToLocalDatabase) {
            // The pro status is refreshed only on the sync path.
            billing.refreshProStatus(AppInitializer::class.java)
            syncRealm.setSyncConfig(user)
        } else {
            val localConfiguration = DataStorage.buildLocalConfig()
            Realm.setDefaultConfiguration(localConfiguration)
        }

        // The check below runs asynchronously on RealmManager's configuration, so it finishes
        // after realm() returns. A wrong count is only logged, never thrown.
        RealmLog.setLevel(LogLevel.INFO)
        // verify there is exactly one AppEntity and one default BoxEntity
        Realm.getInstanceAsync(RealmManager.getRealmConfiguration(), object : Realm.Callback() {
            override fun onSuccess(realm: Realm) {
                checkOneElement(realm.where(AppEntity::class.java).findAll()) {
                    "Realm has $it AppEntity instances."
                }
                checkOneElement(realm.where(BoxEntity::class.java).apply {
                    equalTo("isDefault", true)
                }.findAll()) {
                    "Realm has $it default BoxEntity instances."
                }
                realm.close()
            }
        })
        // The listener is added whichever configuration was chosen above.
        syncRealm.addListenerForContextsMigration()
    }

    /**
     * Both an empty and a duplicated result produce the error, and messageProvider is called only
     * in that case, with the actual size.
     */
    fun <T> checkOneElement(list: Collection<T>, messageProvider: (Int) -> String) {
        if(list.size != 1){
            Timber.e(IllegalStateException(messageProvider(list.size)))
        }
    }

    fun dialogBlockState(){
        DialogUtils.clearBlockState()
    }

    fun reminders(){
        ReminderManager.init()
    }

}
