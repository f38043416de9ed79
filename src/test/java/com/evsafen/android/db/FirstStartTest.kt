/*
 * Checks that the first opening of an empty local realm seeds it from the onboarding data, and
 * that a later opening adds nothing. setUp installs the application instance, initialises Realm
 * and deletes any realm file left over, so the first getInstance in the test counts as a first
 * start; tearDown undoes each step.
 */
package com.evsafen.android.db

import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The first start fills the local realm from assets/on_board.json. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DataTestApp::class)
class FirstStartTest {

    /**
     * A getter, so the configuration is built only after setUp has called Realm.init, which Realm
     * needs before any configuration is built.
     */
    private val config get() = DataStorage.buildLocalConfig()

    @Before
    fun setUp() {
        useTuskarrApplication()
        Realm.init(RuntimeEnvironment.getApplication())
        Realm.deleteRealm(config)
    }

    @After
    fun tearDown() {
        forgetTuskarrApplication()
        stopKoin()
        Realm.deleteRealm(config)
    }

    /**
     * Returns the number of AppEntity rows paired with the number of default lists; opening the
     * realm here is the first start.
     */
    private fun countAppsAndDefaultLists(): Pair<Long, Long> = Realm.getInstance(config).use {
        it.where(AppEntity::class.java).count() to it.where(BoxEntity::class.java).equalTo("isDefault", true).count()
    }

    @Test
    fun firstStartCreatesOneAppEntityAndOneDefaultList() {
        assertEquals(1L to 1L, countAppsAndDefaultLists())
        // The default list is the only list, and it arrives with tasks.
        Realm.getInstance(config).use {
            val inbox = DataStorage.getDefaultBox(it)!!
            assertEquals(listOf(inbox.id()), DataStorage.getAllBoxes(it).map { box -> box.id() })
            assertTrue(inbox.tasks.isNotEmpty())
        }
        // a second start finds the data and adds nothing
        assertEquals(1L to 1L, countAppsAndDefaultLists())
    }
}
