/*
 * Base for sections backed by a Realm. It holds the section's Realm, an optional RealmUpdater and
 * injected update-block and local-storage services. setRealm stores the Realm and, for synced
 * default configurations, registers an upload progress listener that records sync times and logs
 * unfinished transfers. RealmChangeListeners builds listeners for entities, lists and query
 * results. These pass changes to empty open hooks only while updates are allowed and the app is
 * not migrated to the local database, and they rerun RemindersAlgorithm. Subclasses override the
 * hooks and attach the generated listeners.
 */
package com.evsafen.android.sections

import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.reminders.RemindersAlgorithm
import com.evsafen.android.services.IUpdateBlock
import com.evsafen.android.utils.ErrorLogHolder
import com.evsafen.network.ISignInStorage
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.ProgressListener
import io.realm.ProgressMode
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import io.realm.SyncConfiguration
import io.realm.SyncManager
import java.io.SyncFailedException
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class RealmSection : BaseSection(), KoinComponent {
    /**
     * The private setter leaves setRealm as the only way to assign it from outside, and setRealm
     * decides whether the sync listener is registered.
     */
    var sectionRealm: Realm? = null
        private set
    var realmUpdater: RealmUpdater? = null
    val updateBlock : IUpdateBlock by inject()
    val appStorage : IAppLocalStorage by inject()

    override fun isEmpty(): Boolean {
        // A section whose Realm is closed reports empty. With no Realm set, the Elvis operator
        // yields false and the answer comes from super.isEmpty().
        return (sectionRealm?.isClosed ?: false) || super.isEmpty()
    }

    override fun clear() {
        super.clear()
        // The safe call makes repeated clear() calls harmless, because after the first one
        // realmUpdater is null.
        realmUpdater?.clear()
        realmUpdater = null
    }

    /**
     * Pass false for syncListener to store the Realm without registering an upload progress
     * listener.
     */
    fun setRealm(realm: Realm, syncListener: Boolean = true) {
        this.sectionRealm = realm
        if (syncListener) {
            addSyncListener()
        }
    }

    fun addSyncListener() {
        // A default configuration that is not a SyncConfiguration has no sync session to observe,
        // so the method returns here.
        val config = Realm.getDefaultConfiguration() as? SyncConfiguration ?: return
        // When appStorage.isMigratedToLocalDatabase is set, no upload listener is registered at all.
        if (appStorage.isMigratedToLocalDatabase) { return }
        // INDEFINITELY keeps the listener reporting on every later upload instead of stopping once
        // the current upload finishes.
        config.let { SyncManager.getSession(it) }
            .addUploadProgressListener(ProgressMode.INDEFINITELY, realmProgressListener)
    }

    private val realmProgressListener = ProgressListener {
        // Time is saved only for signed-in users: SUCCESS_SYNC when the upload is complete,
        // TRY_SYNC otherwise.
        if (signInStorage.isSignedIn()) {
            signInStorage.writeTime(
                if (it.isTransferComplete) ISignInStorage.SavedTime.SUCCESS_SYNC
                else            ISignInStorage.SavedTime.TRY_SYNC
            )
        }
        // Every progress event that reports an unfinished transfer is logged, whether or not the
        // user is signed in.
        if (!it.isTransferComplete) {
            ErrorLogHolder.addError(SyncFailedException("Can not sync with Realm Object Server"))
        }
    }

    init {
        RealmChangeListeners()
    }

    /**
     * Each listener property has a custom getter, so every read builds a new listener object, and
     * code that later removes a listener must keep the instance it added. The listeners call the
     * open hooks, so overriding a hook changes what its listener does.
     */
    open inner class RealmChangeListeners {

        //Realm objects listeners
        open fun onTaskChanged(taskEntity: TaskEntity, changeSet: ObjectChangeSet) {}

        open fun onScheduleChanged(scheduleEntity: ScheduleEntity, changeSet: ObjectChangeSet) {}

        val context get() = changeEntityListener<ContextEntity> { context, changeSet -> onContextChanged(context, changeSet) }
        open fun onContextChanged(contextEntity: ContextEntity, changeSet: ObjectChangeSet) {}

        val box get() = changeEntityListener<BoxEntity> { box, changeSet -> onBoxChanged(box, changeSet) }
        open fun onBoxChanged(boxEntity: BoxEntity, changeSet: ObjectChangeSet) {}

        val app get() = changeEntityListener<AppEntity> { app, changeSet -> onAppChange(app, changeSet) }
        open fun onAppChange(appEntity: AppEntity, changeSet: ObjectChangeSet) {}

        //Realm lists(results) listeners
        val schedulesResult get() = changeResultsListener<ScheduleEntity> { onSchedulesResultChanged(it) }
        open fun onSchedulesResultChanged(changeSet: OrderedCollectionChangeSet) {}

        val schedulesList get() = changeListListener<ScheduleEntity> { onSchedulesListChanged(it) }
        open fun onSchedulesListChanged(changeSet: OrderedCollectionChangeSet) {}

        /**
         * recentlyList and completedList are built the same way and differ only in the hook they
         * call.
         */
        val recentlyList get() = changeResultsListener<TaskEntity> { onRecentlyListChanged(it) }
        open fun onRecentlyListChanged(changeSet: OrderedCollectionChangeSet) {}

        val completedList get() = changeResultsListener<TaskEntity> { onCompletedListChanged(it) }
        open fun onCompletedListChanged(changeSet: OrderedCollectionChangeSet) {}

        //Listeners generators
        fun <E: RealmObject> changeEntityListener(function: (E, ObjectChangeSet) -> Unit) = RealmObjectChangeListener<E> { e, objectChangeSet ->
            objectChangeSet?.let {
                // While appStorage.isMigratedToLocalDatabase is set, changes neither reach the
                // callback nor trigger reminders.
                if (!appStorage.isMigratedToLocalDatabase)
                {
                    // An invalid object or a blocked update skips the hook, but reminders are
                    // still recalculated.
                    if (e.isValid && updateBlock.isAllowed()) {
                        function(e, it)
                    }
                RemindersAlgorithm.run()
            }
        }}

        /**
         * This applies the same gating as changeResultsListener, typed for RealmList values such
         * as schedulesList.
         */
        fun <E: RealmObject> changeListListener(function: (OrderedCollectionChangeSet) -> Unit) = OrderedRealmCollectionChangeListener<RealmList<E>> { list: RealmList<E>, changeSet ->

            changeSet?.let {
                if (!appStorage.isMigratedToLocalDatabase)
                {
                    if (list.isValid && updateBlock.isAllowed()) {
                        function(it)
                    }
                    RemindersAlgorithm.run()
                }
            }
        }

        fun <E: RealmObject> changeResultsListener(function: (OrderedCollectionChangeSet) -> Unit) = OrderedRealmCollectionChangeListener<RealmResults<E>> { list, changeSet ->

            changeSet?.let {
                if (!appStorage.isMigratedToLocalDatabase)
                {
                    if (list.isValid && updateBlock.isAllowed()) {
                        function(it)
                    }
                    RemindersAlgorithm.run()
                }
            }
        }

        /**
         * Every name is checked, with no short-circuit. For example, ["completed", "contexts"]
         * with only contexts changed maps to [false, true] and returns true, and an empty list
         * returns false.
         */
        fun ObjectChangeSet.isFieldsChanged(fieldNames : List<String>) : Boolean {
            val changed = fieldNames.map { fieldName ->
                isFieldChanged(fieldName)
            }
            return if (changed.isEmpty()) {
                false
            } else {
                changed.any { it }
            }
        }

        /**
         * This is the vararg form of the same check, and calling it with no names returns false.
         */
        fun ObjectChangeSet.isFieldsChanged(vararg fieldNames: String): Boolean {
            val changed = fieldNames.map { isFieldChanged(it) }
            return if (changed.isEmpty()) {
                false
            } else {
                changed.any { it }
            }
        }

        // Reminders are recalculated only on deletion or when one of the given fields changed
        fun <E : RealmObject> changeEntityListener(fieldsThatCanAffectReminders : List<String>, function: (E, ObjectChangeSet) -> Unit) = RealmObjectChangeListener<E> { realmObject, objectChangeSet ->
            objectChangeSet?.let {
                if (!appStorage.isMigratedToLocalDatabase) {
                    // Unlike the single-argument overload, this has no isValid check, so the hook
                    // also runs for a deleted object when updates are allowed.
                    if (updateBlock.isAllowed()) {
                        function(
                            realmObject,
                            it
                        )
                    }
                    if (it.isDeleted || it.isFieldsChanged(
                            fieldsThatCanAffectReminders)
                    ) {
                        RemindersAlgorithm.run()
                    }
                }
            }
        }
        /**
         * A change to any other ScheduleEntity field still reaches onScheduleChanged but does not
         * rerun reminders.
         */
        val schedule  get() = changeEntityListener(listOf("repeatRegular", "dueDateOffset", "dueTime", "contexts", "huReminder", "contextReminder", "exclusions", "starting", "maxclusion"), ::onScheduleChanged)
        /**
         * The names are literals and must be kept matching the TaskEntity fields by hand.
         */
        val task  get() = changeEntityListener(listOf("completed", "hideUntilDate", "hideUntilTime", "contexts", "huReminder", "contextReminder", "depthLevel", "lastDismissDateTime", "snoozedUntilDateTime"), ::onTaskChanged)
    }
}
