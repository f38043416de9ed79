/*
 * Owns one lazily opened Realm instance and the change listeners registered through it. Each add
 * method records the observed object or collection and attaches its listener. clear later removes
 * listeners from the recorded entries that are still valid, empties both lists and closes the
 * realm. Registration is skipped entirely when isMigratedToLocalDatabase is set or when the
 * updater was built off the main thread. While the realm is in a transaction, entries are recorded
 * but no listener is attached.
 */
package com.evsafen.android.sections

import com.evsafen.android.IAppLocalStorage
import com.evsafen.android.db.RealmManager
import com.evsafen.android.utils.Utils

import io.realm.OrderedRealmCollection
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults

import org.koin.core.KoinComponent
import org.koin.core.inject

import timber.log.Timber

class RealmUpdater : KoinComponent {
    private val appStorage: IAppLocalStorage by inject()
    /**
     * Utils.nextId() makes the tag distinct per updater, and the tag is the key passed to
     * RealmManager.getInstance and close.
     */
    private val tag: String = RealmUpdater::class.simpleName + ":" + Utils.nextId()
    /**
     * Evaluated once at construction, so later calls from any thread follow this value.
     */
    private val inMainThread: Boolean = Utils.inMainThread()
    /**
     * Recorded so clear can detach the listeners later.
     */
    private val objectReferencesList = mutableListOf<RealmObject>()
    private val collectionReferencesList = mutableListOf<OrderedRealmCollection<*>>()

    private var _realm: Realm? = null

    companion object {
        fun create() = RealmUpdater()
    }

    /**
     * First access opens and caches the instance and registers clear as a close-all listener;
     * after clearRealm, the next access opens it again.
     */
    val realm: Realm
        get() = _realm
                ?: run {
                    Timber.v("[Lifecycle] Create realm [$tag]")
                    RealmManager.getInstance(tag).also {
                        _realm = it
                        RealmManager.addOnCloseAllListener(::clear)
                        RealmManager.log()
                    }
                }

    /**
     * Closes only the realm and leaves the recorded listeners alone; clear does the full teardown.
     */
    fun clearRealm() {
        Timber.v("[Lifecycle] Clear realm [$tag]")

        RealmManager.close(tag)
        RealmManager.log()

        _realm = null
    }

    /**
     * Skipped registrations are never recorded, so they do not count here.
     */
    fun isEmpty() =
            objectReferencesList.isEmpty() && collectionReferencesList.isEmpty()

    fun clear() {
        clearRealmObjectsList(objectReferencesList);
        clearRealmCollectionsList(collectionReferencesList);

        clearRealm()
    }

    /**
     * Only entries that are still valid get their listeners removed, but every entry is dropped
     * from the list.
     */
    private fun clearRealmObjectsList(list: MutableList<RealmObject>) {
        list
                .filter {
                    it.isValid
                }
                .forEach {
                    it.removeAllChangeListeners()
                }
        list.clear()
    }

    /**
     * Only RealmResults and RealmList entries get their listeners removed; any other collection
     * type is just dropped by the final clear.
     */
    private fun clearRealmCollectionsList(list: MutableList<OrderedRealmCollection<*>>) {
        list
                .filterIsInstance(RealmResults::class.java)
                .filter {
                    it.isValid
                }
                .forEach {
                    it.removeAllChangeListeners()
                }
        list
                .filterIsInstance(RealmList::class.java)
                .filter {
                    it.isValid
                }
                .forEach {
                    it.removeAllChangeListeners()
                }

        list.clear()
    }

    fun <T : RealmObject> addEntityChangeListener(
            entity: T,
            listener: RealmObjectChangeListener<T>
    ) = apply {
        // No listener is added when isMigratedToLocalDatabase is set or when off the thread that
        // created this updater, and the entity is not tracked either.
        if (appStorage.isMigratedToLocalDatabase) return@apply
        if (!inMainThread) return@apply
        objectReferencesList.add(entity)

        // The transaction check reads this updater's own realm and opens it if needed.
        if (!realm.isInTransaction) {
            entity.addChangeListener(listener)
        }
    }

    /**
     * The realm is opened and getEntity runs even when the guards in the delegated call then skip
     * registration.
     */
    fun <T : RealmObject> addEntityChangeListener(
            listener: RealmObjectChangeListener<T>,
            getEntity: (Realm) -> T
    ) = apply {
        val entity = getEntity(realm)
        addEntityChangeListener(entity, listener)
    }

    /**
     * One transaction check covers the whole list, so either every entity gets the listener or
     * none does.
     */
    fun <T : RealmObject> addEntitiesChangeListener(
            list: List<T>,
            listener: RealmObjectChangeListener<T>
    ) = apply {
        if (appStorage.isMigratedToLocalDatabase) return@apply

        if (!inMainThread) return@apply
        objectReferencesList.addAll(list)

        if (!realm.isInTransaction) {
            list.forEach {
                it.addChangeListener(listener)
            }
        }
    }

    fun <T : RealmObject> addEntitiesChangeListener(
            listener: RealmObjectChangeListener<T>,
            getEntities: (Realm) -> List<T>
    ) = apply {
        val entities = getEntities(realm)
        addEntitiesChangeListener(entities, listener)
    }

    /**
     * Keeps the same guards as the entity methods, applied to a query result.
     */
    fun <T : RealmObject> addLazyChangeListener(
            results: RealmResults<T>,
            listener: OrderedRealmCollectionChangeListener<RealmResults<T>>
    ) = apply {
        if (appStorage.isMigratedToLocalDatabase) return@apply

        if (!inMainThread) return@apply
        collectionReferencesList.add(results)

        if (!realm.isInTransaction) {
            results.addChangeListener(listener)
        }
    }

    fun <T : RealmObject> addLazyChangeListener(
            listener: OrderedRealmCollectionChangeListener<RealmResults<T>>,
            getResults: (Realm) -> RealmResults<T>
    ) = apply {
        val results = getResults(realm)
        addLazyChangeListener(results, listener)
    }

    /**
     * Same as the overload above, except the listener receives the whole results without a change
     * set.
     */
    fun <T : RealmObject> addLazyChangeListener(
            results: RealmResults<T>,
            listener: RealmChangeListener<RealmResults<T>>
    ) = apply {
        if (appStorage.isMigratedToLocalDatabase) return@apply

        if (!inMainThread) return@apply
        collectionReferencesList.add(results)

        if (!realm.isInTransaction) {
            results.addChangeListener(listener)
        }
    }

    /**
     * Recorded in the collection list, so the RealmList branch of clearRealmCollectionsList
     * handles it later.
     */
    fun <T : RealmObject> addLazyChangeListener(
            list: RealmList<T>,
            listener: OrderedRealmCollectionChangeListener<RealmList<T>>
    ) = apply {
        if (appStorage.isMigratedToLocalDatabase) return@apply

        if (!inMainThread) return@apply
        collectionReferencesList.add(list)

        if (!realm.isInTransaction) {
            list.addChangeListener(listener)
        }
    }
}
