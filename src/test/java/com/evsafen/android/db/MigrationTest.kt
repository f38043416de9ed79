/*
 * Writes a realm in the old schema 15 and opens it as schema 18 to check what the migration makes
 * of old contexts and of preference settings. Both configurations point at the same file,
 * old.realm, so the current one finds the version-15 data and runs Migration. Old classes nested
 * here stand in for the entities at version 15, under the same simple names that Realm maps to
 * tables.
 */
package com.evsafen.android.db

import com.evsafen.android.extensions.getPrivateSharedPreferences
import com.evsafen.android.models.logics.Condition
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.annotations.RealmModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A realm written by schema 15 (contexts with the old JSON logic, settings in preferences) opens as the current schema. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DataTestApp::class)
class MigrationTest {

    // The two classes of schema 15 that the later steps change, in their old shape.
    class AppEntity : RealmObject() {
        /**
         * Only a default field is needed; the test creates one row so DataStorage.getAppEntity has
         * an entity to return.
         */
        var importInProgress = false
    }

    class ContextEntity : RealmObject() {
        var id: String = ""
        var name: String = ""
        var jsonContextLogic: String? = null
        var manual = false
        var forced = false
    }

    /**
     * Limits the old schema to these two classes.
     */
    @RealmModule(classes = [AppEntity::class, ContextEntity::class])
    class Schema15

    /**
     * Lazy, so neither configuration is built before Realm.init in setUp.
     */
    private val old by lazy { RealmConfiguration.Builder().name("old.realm").schemaVersion(15).modules(Schema15()).build() }
    private val current by lazy { RealmConfiguration.Builder().name("old.realm").schemaVersion(18)
            .migration(Migration.getInstance()).modules(DefaultModule()).build() }

    @Before
    fun setUp() {
        useTuskarrApplication()
        Realm.init(RuntimeEnvironment.getApplication())
        Realm.deleteRealm(old)
        // Code that opens the default realm reaches the same file at the current schema.
        Realm.setDefaultConfiguration(current)
    }

    @After
    fun tearDown() {
        forgetTuskarrApplication()
        stopKoin()
        // Deletes the same file that old wrote.
        Realm.deleteRealm(current)
    }

    @Test
    fun schema15RealmMigratesToTheCurrentSchema() {
        // A start day stored in preferences; the last assertion expects it as 1 in the entity.
        getPrivateSharedPreferences("settings").edit().putInt("start_day", 2).commit()
        Realm.getInstance(old).use { realm ->
            realm.executeTransaction {
                it.createObject(AppEntity::class.java)
                it.createObject(ContextEntity::class.java, "weekend").apply {
                    name = "Weekend"
                    // actMode 2 is expected to become automatic; the seven days have first and
                    // last set, which the test reads as Sunday and Saturday.
                    jsonContextLogic = """{"actMode":2,"actDays":[true,false,false,false,false,false,true]}"""
                }
                it.createObject(ContextEntity::class.java, "byHand").apply {
                    name = "By hand"
                    // actMode 0 is expected to become manual with an empty root condition.
                    jsonContextLogic = """{"actMode":0}"""
                }
            }
        }

        Realm.getInstance(current).use { realm ->
            val weekend = DataStorage.getContextById(realm, "weekend")!!
            assertFalse(weekend.manualMode)
            // The old day list becomes one day-of-the-week condition inside a compound root.
            val root = weekend.rootCondition!!.data as Condition.Compound
            val days = root.nestedConditions.single() as Condition.DayOfTheWeek
            assertTrue(days.sunday && days.saturday && !days.monday)

            val byHand = DataStorage.getContextById(realm, "byHand")!!
            assertTrue(byHand.manualMode)
            assertTrue((byHand.rootCondition!!.data as Condition.Compound).nestedConditions.isEmpty())

            assertEquals(1, DataStorage.getAppEntity(realm).settingStartDayOfTheWeek)
        }
    }
}
