package com.evsafen.android.jobs

import android.os.Looper
import android.view.View
import com.evsafen.android.AppTestRunner
import com.evsafen.android.MainActivity
import com.evsafen.android.R
import com.evsafen.android.StartAppTest
import com.evsafen.android.db.DataStorage
import com.evsafen.android.db.RealmManager
import com.evsafen.android.db.SyncRealmManager
import com.evsafen.android.free.InfoScreenActivity
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.network.ISignInStorage
import com.evsafen.network.domain.Account
import com.evsafen.network.domain.LoginSession
import io.realm.Realm
import io.realm.SyncConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Shadows.shadowOf

/** Issue 21: a signed-in user of the synced database moves its data to the local one. */
@RunWith(AppTestRunner::class)
class MigrationJobTest {

    @After
    fun tearDown() {
        stopKoin()
        RealmManager.mStore.values.forEach { it.close() }
        RealmManager.mStore.clear()
        io.realm.SyncUser.all().values.forEach { it.logout() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun titles(realm: Realm) = DataStorage.getAllTasks(realm).map { it.title }.sorted()

    @Test
    fun theButtonMovesTheSyncedTasksIntoTheLocalDatabaseAndSignsOut() {
        val signIn = KoinJavaComponent.get<ISignInStorage>(ISignInStorage::class.java)
        signIn.signIn(LoginSession(Account(42, "Ann", null, "ann@example.com", false, false, false, false, true, true,
                isGoogle = false, facebookId = null, appleId = null, appleEmail = null), "token", false))
        assertTrue(signIn.isSignedIn())
        // the server's copy holds the local data; the local database is then emptied
        val local = DataStorage.buildLocalConfig()
        val app = Realm.getInstance(local).use { it.copyFromRealm(it.where(AppEntity::class.java).findFirst()!!) }
        val expected = Realm.getInstance(local).use { titles(it) }
        assertTrue(expected.isNotEmpty())
        KoinJavaComponent.get<SyncRealmManager>(SyncRealmManager::class.java).reLoginRealmServer("token", "42") { _, _ -> }
        idle()
        assertTrue(Realm.getDefaultConfiguration() is SyncConfiguration)
        Realm.getDefaultInstance().use { remote -> remote.executeTransaction { it.deleteAll(); it.copyToRealm(app) } }
        Realm.getInstance(local).use { realm -> realm.executeTransaction { it.deleteAll() } }

        val screen = StartAppTest.start()
        assertTrue(screen is InfoScreenActivity)
        screen.findViewById<View>(R.id.forward_button).performClick()
        val end = System.currentTimeMillis() + 10_000
        while (!screen.isFinishing && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertFalse(Realm.getDefaultConfiguration() is SyncConfiguration)
        Realm.getInstance(local).use { assertEquals(expected, titles(it)) }
        assertFalse(signIn.isSignedIn())
    }
}
