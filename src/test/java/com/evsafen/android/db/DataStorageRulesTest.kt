/*
 * Checks DataStorage's rules against a fresh on-disk Realm under Robolectric: the monthly
 * completion quota, deletion of a task with its whole subtree, nesting depth, pruning of
 * conditions no context reaches, and rollback of a failed transaction. Before each test, a
 * signed-out ISignInStorage is registered with Koin, the named realm file is deleted and reopened,
 * and one AppEntity with one BoxEntity is created. The task helper then adds top-level tasks to
 * that box, or children to a given parent, each in its own transaction. Each test calls
 * DataStorage directly and inspects the stored entities; tearDown closes the realm and stops Koin.
 */
package com.evsafen.android.db

import com.evsafen.android.extensions.withTransaction
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ConditionEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.utils.Utils
import com.evsafen.network.ISignInStorage
import com.evsafen.network.domain.Account
import com.evsafen.network.domain.LoginSession
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the task jobs rest on, through DataStorage. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DataTestApp::class)
class DataStorageRulesTest {

    /** A signed-out user: no account, so not pro. */
    private class SignedOut : ISignInStorage {
        /**
         * Every read reports no session: no token, zero saved times, no account and no pro
         * override. Every write is ignored, so nothing a test does can sign this user in.
         */
        override val authToken: String? = null
        override fun isSignedIn() = false
        override fun isSignedOut() = true
        override fun signOut() {}
        override fun signIn(loginSession: LoginSession) {}
        override fun readTime(savedTime: ISignInStorage.SavedTime) = 0L
        override fun writeTime(savedTime: ISignInStorage.SavedTime) {}
        override fun readAccount(): Account? = null
        override fun writeAccount(account: Account) {}
        override fun isProOverridden() = false
        override fun overridePro(value: Boolean) {}
        override fun stopProOverriding() {}
    }

    /**
     * Opened in setUp for each test and closed in tearDown; every DataStorage call and every
     * task() transaction goes through this one instance.
     */
    private lateinit var realm: Realm
    /**
     * The app's only box; task() appends top-level tasks to it, and the deletion test checks its
     * task list.
     */
    private lateinit var box: BoxEntity

    @Before
    fun setUp() {
        // Code that resolves ISignInStorage through Koin gets this signed-out user, which is the
        // non-pro case the quota test expects.
        loadKoinModules(module { single<ISignInStorage> { SignedOut() } })
        Realm.init(RuntimeEnvironment.getApplication())
        val config = RealmConfiguration.Builder().name("rules.realm").modules(DefaultModule()).build()
        // Deleting the named file before opening gives each test an empty database, so counts such
        // as the 150 completions and the zero tasks after a failed transaction start from nothing.
        Realm.deleteRealm(config)
        realm = Realm.getInstance(config)
        // The app entity and the box are created, and the box is linked to the app, in the same
        // transaction.
        realm.executeTransaction {
            val app = it.createObject(AppEntity::class.java)
            box = it.createObject(BoxEntity::class.java, Utils.nextId())
            app.addBox(it, box)
        }
    }

    @After
    fun tearDown() {
        realm.close()
        // Pairs with loadKoinModules in setUp, so the next test registers its module into a fresh
        // context.
        stopKoin()
    }

    /**
     * Creates a task with a fresh id in its own transaction: with no parent it is appended to box,
     * otherwise it is attached under parent with addChildOrUpdate. The local var is needed because
     * the executeTransaction lambda cannot return a value; the managed object is returned after
     * the commit.
     */
    private fun task(parent: TaskEntity? = null): TaskEntity {
        var task: TaskEntity? = null
        realm.executeTransaction {
            task = it.createObject(TaskEntity::class.java, Utils.nextId())
            if (parent == null) box.addTask(it, task!!) else parent.addChildOrUpdate(it, task!!)
        }
        return task!!
    }

    @Test
    fun quotaBlocksThe151stCompletionOfTheMonth() {
        // All 151 tasks are made up front so the last one exists, but only the first 150 are
        // completed.
        val tasks = (1..151).map { task().id() }
        tasks.take(150).forEach {
            // Checked before each completion, so all of completions 1 through 150 must be allowed
            // and the limit cannot be reached early.
            assertTrue(DataStorage.canCompleteTasks(realm))
            DataStorage.setCompleted(realm, it, DataStorage.EmptyChangeListener())
        }
        // After 150 completions in the month the count reads 150 and canCompleteTasks turns false,
        // which is what blocks the 151st.
        assertEquals(150L, DataStorage.getCompletedTasksCurrentMonth(realm))
        assertFalse(DataStorage.canCompleteTasks(realm))
        // Confirms that setCompleted really marked the tasks, so the count comes from these
        // completions.
        assertTrue(DataStorage.getTaskById(realm, tasks[0])!!.isCompleted)
    }

    @Test
    fun deletingATaskDeletesItsSubtasksOnly() {
        // Three levels under one top task, plus a top-level sibling that must survive the
        // deletion.
        val top = task()
        val child = task(top)
        val grandchild = task(child)
        val other = task()
        DataStorage.deleteTask(realm, top.id(), DataStorage.EmptyChangeListener())
        // The grandchild is gone too, so deletion walks the whole subtree and not only the direct
        // children.
        listOf(top, child, grandchild).forEach { assertNull(DataStorage.getTaskById(realm, it.id())) }
        assertNotNull(DataStorage.getTaskById(realm, other.id()))
        // The box's list keeps only the sibling, so the deleted top task is also unlinked from its
        // box.
        assertEquals(listOf(other.id()), box.tasks.map { it.id() })
    }

    @Test
    fun nestedLevelCountsTheTasksAbove() {
        val top = task()
        val child = task(top)
        val grandchild = task(child)
        // Depth counts ancestors: a task in the box is 0, and each parent step adds one.
        assertEquals(0, DataStorage.getNestedLevel(realm, top.id()))
        assertEquals(1, DataStorage.getNestedLevel(realm, child.id()))
        assertEquals(2, DataStorage.getNestedLevel(realm, grandchild.id()))
    }

    @Test
    fun unattachedConditionsGoConditionsReachableFromAContextStay() {
        // Three conditions are made: a leaf, an AND compound holding the leaf, and an orphan
        // nothing refers to. Only the compound is set as a context's root.
        val leafId = Utils.nextId()
        val rootId = Utils.nextId()
        val orphanId = Utils.nextId()
        realm.executeTransaction {
            val leaf = Condition.EveryN(5, false, "", leafId)
            it.createObject(ConditionEntity::class.java, leafId).data = leaf
            it.createObject(ConditionEntity::class.java, rootId).data =
                    Condition.Compound(Condition.Compound.Operation.AND, listOf(leaf), false, "", rootId)
            it.createObject(ConditionEntity::class.java, orphanId).data = Condition.EveryN(7, false, "", orphanId)
            val context = it.createObject(ContextEntity::class.java, Utils.nextId())
            context.rootCondition = DataStorage.getConditionById(it, rootId)
        }
        // The leaf survives although no context points at it directly, so reachability follows the
        // compound's operands from the root; the orphan is deleted.
        DataStorage.deleteUnattachedConditions(realm)
        assertNotNull(DataStorage.getConditionById(realm, rootId))
        assertNotNull(DataStorage.getConditionById(realm, leafId))
        assertNull(DataStorage.getConditionById(realm, orphanId))
    }

    @Test
    fun aTransactionWhoseWorkFailsIsCancelled() {
        // The exception thrown inside the block must come back out of withTransaction with its
        // type unchanged.
        assertThrows(IllegalStateException::class.java) {
            realm.withTransaction { createObject(TaskEntity::class.java, Utils.nextId()); throw IllegalStateException("failed") }
        }
        // No transaction is left open, and the task created inside the failed block was rolled
        // back.
        assertFalse(realm.isInTransaction)
        assertEquals(0, DataStorage.getAllTasks(realm).size)
        // the realm takes the next transaction
        task()
        // A new transaction succeeds on the same realm, so the failed one was cancelled and not
        // left open.
        assertEquals(1, DataStorage.getAllTasks(realm).size)
    }
}
