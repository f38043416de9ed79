/*
 * Checks that a device already signed in to the synced database moves its tasks into the local
 * database when the info screen's forward button is pressed, and then signs out. SyncedDevice does
 * its setup in a fixed order before calling super.onCreate, so the app's own startup finds a
 * signed-in account, a remembered sync user and a seeded remote realm. The test then checks that
 * the synced realm is open and holds both tasks. It presses the button, polls the main looper
 * until the screen finishes, and asserts the local realm's tasks, the sign-out, both migration
 * flags and the main screen. tearDown stops Koin, closes and forgets the realms cached in
 * RealmManager.mStore and logs out every sync user, so none of them carries over.
 */
package com.evsafen.android.jobs

import android.os.Looper
import android.view.View
import com.evsafen.android.AppTestRunner
import com.evsafen.android.ApplicationLocalStorage
import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.TuskarrApplication
import com.evsafen.android.db.Assets
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.DefaultModule
import com.evsafen.android.db.RealmManager
import com.evsafen.android.db.SyncRealmManager
import com.evsafen.android.free.InfoScreenActivity
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.network.SignInStorage
import com.evsafen.android.reminders.RemindersLocalStorage
import com.evsafen.android.utils.BunchOfKeys
import com.evsafen.network.ISignInStorage
import com.evsafen.network.domain.Account
import com.evsafen.network.domain.LoginSession
import io.realm.ObjectServerError
import io.realm.Realm
import io.realm.SyncConfiguration
import io.realm.SyncCredentials
import io.realm.SyncUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A signed-in user of the synced database moves its data to the local one. The device is
 * prepared before the app starts (see [SyncedDevice]), so TuskarrApplication itself opens the synced realm.
 */
@RunWith(AppTestRunner::class)
@Config(application = MigrationJobTest.SyncedDevice::class, qualifiers = "w360dp-h640dp-xhdpi")
class MigrationJobTest {

    /**
     * The app on a legacy sync user's device: before TuskarrApplication.onCreate runs, a signed-in account
     * is stored (SignInStorage), its sync user is logged in and remembered, and the server's copy of its
     * data (the Realm sync stand-in's file) holds the tasks below; local mode is not set.
     */
    class SyncedDevice : TuskarrApplication() {
        override fun onCreate() {
            instance = this
            // Realm.init has to run before any Realm or SyncUser call below.
            Realm.init(this)
            SignInStorage(RemindersLocalStorage, BunchOfKeys(), ApplicationLocalStorage).signIn(LoginSession(
                Account(42, "Ann", null, "ann@example.com", false, false, false, false, true, true,
                    isGoogle = false, facebookId = null, appleId = null, appleEmail = null), "token", false))
            // loginAsync reports through a callback, so the result is captured in this local
            // variable.
            var user: SyncUser? = null
            SyncUser.loginAsync(SyncCredentials.custom("42", SyncRealmManager.ML_AUTH_PROVIDER, mapOf("token" to "token")),
                "https://sync.app.example:9443/auth", object : SyncUser.Callback<SyncUser> {
                    override fun onSuccess(result: SyncUser) { user = result }
                    // A failed login is rethrown, so the setup stops instead of leaving user null.
                    override fun onError(error: ObjectServerError) = throw error
                })
            // Idling the main looper lets the login finish and its callback run; without this,
            // user!! on the next line would throw.
            shadowOf(Looper.getMainLooper()).idle()
            SyncRealmManager.Storage().setLastLoggedSyncUserId(user!!.identity)
            // The remote realm uses DefaultModule's schema and its own file name.
            val server = SyncConfiguration.Builder(user, "realms://sync.app.example:9443/~/tasks")
                .modules(DefaultModule()).name("remote").build()
            Realm.getInstance(server).use { realm ->
                realm.executeTransaction {
                    it.createObject(AppEntity::class.java)
                    Assets.parseAsset(SERVER_DATA, it)
                }
            }
            super.onCreate()
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        // Cached realms are closed before the map is cleared; clearing alone would leave them
        // open.
        RealmManager.mStore.values.forEach { it.close() }
        RealmManager.mStore.clear()
        SyncUser.all().values.forEach { it.logout() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Titles are sorted, so the order they are stored in does not matter: "Buy milk" sorts before
     * "Call the bank" even though SERVER_DATA lists them the other way round.
     */
    private fun titles(realm: Realm) = DataStorage.getAllTasks(realm).map { it.title }.sorted()

    @Test
    fun theButtonMovesTheSyncedTasksIntoTheLocalDatabaseAndSignsOut() {
        // These Koin lookups work only because the app started Koin during onCreate.
        val signIn = KoinJavaComponent.get<ISignInStorage>(ISignInStorage::class.java)
        val appStorage = KoinJavaComponent.get<IAppLocalStorage>(IAppLocalStorage::class.java)
        // the app opened the server's copy at start
        assertTrue(signIn.isSignedIn())
        // A SyncConfiguration as the default shows that startup chose the synced realm.
        assertTrue(Realm.getDefaultConfiguration() is SyncConfiguration)
        Realm.getDefaultInstance().use { assertEquals(listOf("Buy milk", "Call the bank"), titles(it)) }

        val screen = StartAppTest.start()
        assertTrue(screen is InfoScreenActivity)
        screen.findViewById<View>(R.id.forward_button).performClick()
        // Polls for up to 10 s and stops as soon as the screen finishes. If it never finishes, the
        // assertions that follow fail.
        val end = System.currentTimeMillis() + 10_000
        while (!screen.isFinishing && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        // nextStartedActivity is the intent the info screen started; a null component would throw
        // here.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertFalse(Realm.getDefaultConfiguration() is SyncConfiguration)
        // The local realm is opened from its own config rather than as the default.
        Realm.getInstance(DataStorage.buildLocalConfig()).use { assertEquals(listOf("Buy milk", "Call the bank"), titles(it)) }
        assertFalse(signIn.isSignedIn())
        assertTrue(appStorage.isMigratedToLocalDatabase)
        assertTrue(appStorage.successfulMigration)

        // Today shows the tasks and the migration's success message
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        JobTestSupport.frames(main, 100)
        assertEquals(listOf("Buy milk", "Call the bank"), JobTestSupport.rowTitles(main).sorted())
        assertTrue(StartAppTest.texts(main.window.decorView).contains(main.getString(R.string.warning_text_migration_successful)))
    }

    companion object {
        /**
         * One default box holding two tasks, listed out of alphabetical order.
         */
        const val SERVER_DATA = """{"boxes": [{"name": "Inbox", "default": true, "tasks": [{"name": "Call the bank"}, {"name": "Buy milk"}]}]}"""
    }
}
