/*
 * Builds the list of context elements from the section's realm and keeps it current.
 * calculateItems registers this section on the event bus and installs realm listeners for the app
 * entity, all boxes and all contexts, and these are served by the OnChanges instance held in
 * change. Context-changed events, manual and auto toggles, deletions and context edits reload one
 * element where they can. Changes to the app's contexts field reload the whole list. Most paths
 * also post a drawer refresh. reload and clear unregister from the event bus before delegating,
 * and the next calculateItems registers again.
 */
package com.evsafen.android.sections

import com.daimajia.swipe.SwipeLayout
import com.evsafen.android.R
import com.evsafen.android.db.DataStorage
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.ContextElement
import com.evsafen.android.models.list.IListElement
import com.evsafen.android.reminders.RemindersAlgorithm
import com.evsafen.android.services.BackgroundService
import com.evsafen.android.services.ContextChecker
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.dialogs.IDeletionDialog
import io.realm.ObjectChangeSet
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Section with all contexts.
 */
class ContextsSection : RealmSection() {
    override fun calculateItems(): HighLevelElementsList {

        // Registration is repeated on every rebuild, and it is paired with the unregister calls in
        // reload and clear.
        Utils.registerEventBus(this)

        val contexts = DataStorage.getAllContexts(sectionRealm)

        // The previous updater is cleared before it is replaced, so only the updater built here is
        // kept in realmUpdater.
        realmUpdater?.clear()
        val updater = RealmUpdater.create()
        updater.addEntityChangeListener(change.app) { DataStorage.getAppEntity(it) }
        updater.addEntitiesChangeListener(change.box) { DataStorage.getAllBoxes(it) }
        updater.addEntitiesChangeListener(change.context) { DataStorage.getAllContexts(it) }
        realmUpdater = updater

        val list = ContextElement.fromContextEntityList(contexts)
        // Each element is given this section as its owner, so it can refer back to this section.
        for (i in list) {
            i.section = this
        }

        return list.toHighLevelList()
    }

    override fun reload(notifyChange: Boolean) {
        Utils.unregisterEventBus(this)
        super.reload(notifyChange)
    }

    override fun clear() {
        Utils.unregisterEventBus(this)
        super.clear()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ContextChecker.ContextChangedEvent) {
        // Only valid elements are searched, because entries backed by deleted realm objects are
        // skipped. The first element whose id matches is reloaded, and an event with an unknown id
        // does nothing.
        val elements = items.filter { it.isValid }
        elements.firstOrNull { it.id() == event.id }?.let {
            reload(it, true)
        }
    }

    fun onManualClick(context: ContextElement) {
        // A manual click flips isForced and always sets isOverridden, so forced=false with
        // overridden=false becomes forced=true with overridden=true. If sectionRealm is null, no
        // change is written, but the element is still reloaded and reminders still run.
        sectionRealm?.executeTransaction {
            context.isForced = !context.isForced
            context.isOverridden = true
        }
        reload(context, true)
        RemindersAlgorithm.run()
    }

    fun onAutoClick(context: ContextElement) {
        // An auto click only toggles the override flag and leaves isForced as it was.
        sectionRealm?.executeTransaction { context.isOverridden = !context.isOverridden }
        reload(context, true)
        RemindersAlgorithm.run()
    }

    override fun onRightSwipe(element: IListElement, layout: SwipeLayout) {
        if (element !is ContextElement) {
            /* We only expect context here. */
            layout.close()
            return
        }

        // A context that no task uses gets the plain deletion message. One used by any task gets
        // the used-context message instead.
        val messageId = if (DataStorage.getTasksWithContext(sectionRealm, element.id()).isEmpty())
            R.string.info_message_delete_context
        else
            R.string.info_message_delete_used_context

        Utils.makeDeletionDialog(messageId, layout.context, DeletionDialog(element, layout))
    }

    inner class DeletionDialog(
            val element: ContextElement,
            val swipeLayout: SwipeLayout
    ) : IDeletionDialog {
        override fun onOk() {
            // If the element became invalid before the user confirmed, this only logs and returns,
            // and the swipe layout is left open.
            if (!element.isValid) {
                Timber.e("The element is not valid: %s", element)
                return
            }
            // The delete is posted before the database deletion, while element.id() can still be
            // read from the live object.
            Post.deleteContext(element.id())
            DataStorage.deleteContext(sectionRealm, element.id())

            reload(element, true)
            swipeLayout.close()

            // After deletion, the context checker is ticked if the background service has one,
            // then reminders are recomputed and the drawer list is refreshed.
            BackgroundService.contextChecker?.onTick()
            RemindersAlgorithm.run()
            Post.updateDrawerContextsList()
        }

        override fun onCancel() { swipeLayout.close() }
        override fun onDismiss() { swipeLayout.close() }
    }

    inner class OnChanges : RealmChangeListeners() {
        override fun onAppChange(appEntity: AppEntity, changeSet: ObjectChangeSet) {
            // Only a change to the contexts field reloads this section. A change to boxes only
            // refreshes the drawer's box list.
            if (changeSet.isFieldChanged("contexts")) {
                reload(true)
                Post.updateDrawerContextsList()
            }
            if (changeSet.isFieldChanged("boxes")) {
                Post.updateDrawerBoxesList()
            }
        }

        override fun onBoxChanged(boxEntity: BoxEntity, changeSet: ObjectChangeSet) {
            Post.updateDrawerBoxesList()
        }

        override fun onContextChanged(contextEntity: ContextEntity, changeSet: ObjectChangeSet) {
            // For a valid context, the matching element is reloaded, or the whole list if no
            // element has that id. A context that is no longer valid always reloads the whole
            // list.
            if (contextEntity.isValid) {
                val element = findItemById(contextEntity.id())
                if (element != null) reload(element, true) else reload(true)
            } else {
                reload(true)
            }
            Post.updateDrawerContextsList()
        }
    }

    val change: RealmChangeListeners = OnChanges()
}
