/*
 * Keeps an in-memory list of contexts and, on each tick, reports any context whose active state
 * flipped. onTick builds one Container per stored ContextEntity on first use, applies ids queued
 * by the NewContextEvent and DeleteContextEvent handlers, then refreshes each container from the
 * database and compares a freshly computed isActive with its cached active flag. A mismatch is
 * posted through Post.contextChanged. The queues and list stay null until the first tick that
 * finds a ContextChangedEvent subscriber.
 */
package com.evsafen.android.services

import com.evsafen.android.date.MlDateTime
import com.evsafen.android.extensions.remove
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.MlLocation
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.models.logics.isActive
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.Utils
import io.realm.Realm
import io.realm.kotlin.where
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

class ContextChecker : IChecker, KoinComponent {
    private val eventBus: EventBus by inject()

    init {
        Utils.registerEventBus(this)
    }

    /**
     * These are filled by EventBus handlers, which by default run on the posting thread, and
     * drained in onTick, hence the concurrent queue and list types.
     */
    private var mNewContextsIdsQueue: Queue<String>? = null
    private var mDeletedContextsIdsQueue: Queue<String>? = null
    private var mContainers: MutableList<Container>? = null

    override fun onTick() {
        withRealm {
            // With no listener for ContextChangedEvent the whole tick is skipped, initialization
            // included, so containers are neither built nor refreshed until something listens.
            if (!eventBus.hasSubscriberForEvent(ContextChangedEvent::class.java)) return@withRealm
            if (mContainers == null) {
                initialize(this)
            }
            detectNewContexts(this)
            clearFlags()
            mContainers?.forEach { container ->
                updateContainerInfo(this, container)
                // For example, a non-manual context whose condition was inactive last tick and is
                // active now gives active=true against container.active=false, so the cached flag
                // is updated and one change is posted; an unchanged state posts nothing.
                val active = container.isActive()
                if (active != container.active) {
                    Timber.i("Context changed: ${container.name} / active: $active")
                    container.active = active
                    Post.contextChanged(container.id)
                }
            }
        }
    }

    companion object Problems {
        var geofenceLimitReached: Boolean = false
            private set
        var locationPermissionMissing: Boolean = false
            private set
        var emptyCompoundCondition: Boolean = false
            private set
        var genericProblem: Boolean = false

        val problemMessages: MutableList<String> = mutableListOf()
    }

    /**
     * Runs once per tick and resets the message list and every problem flag except
     * geofenceLimitReached, which keeps its value here.
     */
    private fun clearFlags() {
        locationPermissionMissing = false
        emptyCompoundCondition = false
        genericProblem = false

        problemMessages.clear()
    }

    /**
     * Each Container computes its active flag at construction, so a context already active at this
     * first load posts no change on the same tick; only later transitions are reported.
     */
    private fun initialize(realm: Realm) {
        Timber.d("ContextChecker initialize")
        mNewContextsIdsQueue = ConcurrentLinkedQueue()
        mDeletedContextsIdsQueue = ConcurrentLinkedQueue()
        mContainers = CopyOnWriteArrayList()

        realm.where<ContextEntity>().findAll().filter { it.isValid }.forEach { context ->
            mContainers?.add(Container(context.rootCondition?.data, context.manual, context.forced, context.id(), context.name))
        }
    }

    private fun detectNewContexts(realm: Realm) {
        // Each check is true when its queue is null or non-empty; after initialize both queues
        // exist, so the block runs only when an id is pending.
        if (mNewContextsIdsQueue?.isEmpty() != true || mDeletedContextsIdsQueue?.isEmpty() != true) {
            // Queued ids with no matching entity are skipped, and new ids are applied before
            // deleted ids in the same call.
            mNewContextsIdsQueue?.let { newQueue ->
                newQueue.map { id ->
                    realm.where<ContextEntity>().equalTo("id", id).findFirst()
                }.forEach { entity ->
                    entity?.let { context ->
                        mContainers?.add(Container(context.rootCondition?.data, context.manual, context.forced, context.id(), context.name))
                    }
                }
            }
            mNewContextsIdsQueue?.clear()
            // A deleted id is matched against the container ids directly, since its entity may
            // already be gone from the database.
            mDeletedContextsIdsQueue?.let { deletedQueue ->
                deletedQueue.forEach { id ->
                    mContainers?.remove { it.id == id }
                }
            }
            mDeletedContextsIdsQueue?.clear()
        }
    }


    private fun updateContainerInfo(realm: Realm, container: Container) {
        realm.where<ContextEntity>().equalTo("id", container.id)
                .findFirst()?.let { context ->
                    container.updateWith(context)
                }
    }

    @Subscribe
    fun handleNewContexts(event: NewContextEvent) {
        // Before the first initialize the queue is null and the id is not recorded; initialize
        // then reads every valid entity straight from the database.
        mNewContextsIdsQueue?.add(event.id)
    }

    @Subscribe
    fun handleDeleteContext(event: DeleteContextEvent) {
        mDeletedContextsIdsQueue?.add(event.id)
    }

    data class ContextChangedEvent(val id: String)
    data class NewContextEvent(val id: String)
    data class DeleteContextEvent(val id: String)

    /**
     *  Container for Context [ContextEntity] with minimal information
     */
    internal data class Container(
            var condition: Condition?,
            var manual: Boolean,
            var forced: Boolean,
            val id: String,
            var name: String) {

        /**
         * Declared in the body, so it is left out of the data class's equals, hashCode and copy;
         * it holds the last reported state that onTick compares against.
         */
        var active: Boolean

        init {
            active = isActive()
        }

        fun isActive(): Boolean {
            // A manual context follows forced alone, so manual=true with forced=false gives false;
            // otherwise the condition is evaluated at the current time and location, and a missing
            // condition counts as inactive.
            return if (manual && forced) true
            else if (!manual) {
                condition?.let { condition ->
                    condition.isActive(MlDateTime.now(), MlLocation.currentSafe())
                } ?: false
            } else false
        }

        fun updateWith(context: ContextEntity) {
            this.condition = context.rootCondition?.data
            this.manual = context.manual
            this.forced = context.forced
            this.name = context.name
        }
    }
}
