/*
 * Shows every schedule grouped under one block per box that has schedules, followed by a trailing
 * FAB placeholder, and keeps the list in sync with Realm. calculateItems builds this tree and, in
 * the same pass, registers listeners on the app entity, boxes, contexts, each box's schedule list
 * and each schedule, then installs them as realmUpdater. OnChanges answers each change with the
 * narrowest reload it can find: the changed element, its parent, or the whole list. Box and
 * context changes also refresh the drawer. A right swipe on a schedule opens a deletion dialog
 * that deletes it through DataStorage and reloads the affected part.
 */
package com.evsafen.android.sections

import com.daimajia.swipe.SwipeLayout
import com.evsafen.android.R
import com.evsafen.android.db.DataStorage
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.ContextEntity
import com.evsafen.android.models.entities.ScheduleEntity
import com.evsafen.android.models.list.BlockElement
import com.evsafen.android.models.list.BoxElement
import com.evsafen.android.models.list.FabPlaceHolderElement
import com.evsafen.android.models.list.IListElement
import com.evsafen.android.models.list.ScheduleElement
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.dialogs.IDeletionDialog
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import timber.log.Timber

class SchedulesSection : RealmSection() {

    override fun isEmpty(): Boolean {
        // Only ScheduleElement entries count, so a list holding just block headers and the FAB
        // placeholder is still empty.
        return items.filterIsInstance<ScheduleElement>().isEmpty()
    }

    val change: RealmSection.RealmChangeListeners = OnChanges()

    inner class OnChanges : RealmSection.RealmChangeListeners() {
        override fun onAppChange(appEntity: AppEntity, changeSet: ObjectChangeSet) {
            // Blocks are built per box, so a change to the app's boxes field rebuilds the whole
            // list; a contexts change only refreshes the drawer.
            if (changeSet.isFieldChanged("boxes")) {
                reload(true)
                Post.updateDrawerBoxesList()
            }

            if (changeSet.isFieldChanged("contexts")) {
                Post.updateDrawerContextsList()
            }
        }

        override fun onBoxChanged(boxEntity: BoxEntity, changeSet: ObjectChangeSet) {
            val item = findItemById(boxEntity.id())
            // When no cached item has the box's id, this falls back to a full reload.
            item?.let { reload(it, true) } ?: reload(true)
            Post.updateDrawerBoxesList()
        }

        override fun onContextChanged(contextEntity: ContextEntity, changeSet: ObjectChangeSet) {
            // Each schedule holding the changed context is reloaded with false, and updateList
            // runs once after the loop; with no flat cache only updateList runs.
            mCacheFlat?.apply {
                filterIsInstance<ScheduleElement>()
                        .filter { it.contexts.contains(contextEntity) }
                        .forEach { reload(it, false) }
            }
            updateList()
            Post.updateDrawerContextsList()
        }

        override fun onScheduleChanged(scheduleEntity: ScheduleEntity, changeSet: ObjectChangeSet) {
            // A deleted Realm object is invalid and its fields can't be read, so the id lookup
            // below is skipped and everything is rebuilt.
            if (!scheduleEntity.isValid()) {
                reload(true)
                return
            }

            val item = mCacheFlat
                    ?.filterIsInstance<ScheduleElement>()
                    ?.filter { it.id() == scheduleEntity.id() }
                    ?.firstOrNull()

            if (item != null) {
                val parent = item.parent
                // A deleted schedule can't be reloaded by itself, so its parent block is reloaded
                // instead; a deleted schedule with no parent falls through to reloading itself.
                if (changeSet.isDeleted && parent != null) {
                    reload(parent, true)
                } else {
                    reload(item, true)
                }
            } else {
                // A schedule missing from the flat cache, for example one not yet listed, forces a
                // full rebuild.
                reload(true)
            }
        }

        override fun onSchedulesListChanged(changeSet: OrderedCollectionChangeSet) {
            reload(true)
        }
    }

    override fun calculateItems(): HighLevelElementsList {
        val highLevelElements = HighLevelElementsList()

        val boxes = DataStorage.getAllBoxes(sectionRealm)
        val updater = RealmUpdater.create()
        updater.addEntityChangeListener(DataStorage.getAppEntity(sectionRealm), change.app)
        updater.addEntitiesChangeListener(boxes, change.box)
        updater.addEntitiesChangeListener(DataStorage.getAllContexts(sectionRealm), change.context)
        // Additions or removals in a box's schedule list reach onSchedulesListChanged, which
        // rebuilds everything.
        boxes.forEach { updater.addLazyChangeListener(it.schedules, change.schedulesList) }

        val boxElements = BoxElement.fromBoxEntityList(boxes)

        boxElements.forEach { boxElement ->
            val schedulesEntities = boxElement.schedules
            updater.addEntitiesChangeListener(schedulesEntities, change.schedule)

            val schedules = ScheduleElement.fromScheduleEntityList(schedulesEntities)

            // Boxes without schedules get no block at all.
            if (!schedules.isEmpty()) {
                val blockElement = BlockElement.fromBoxElement(boxElement)
                blockElement.section = this
                highLevelElements.add(blockElement)

                schedules.forEach { it.section = this }
                schedules.forEach { linkElements(blockElement, it) }
            }
        }

        // The updater is installed only after every listener is registered.
        realmUpdater = updater

        // The placeholder is always added last, even when there are no blocks.
        highLevelElements.add(FabPlaceHolderElement())

        return highLevelElements
    }

    override fun onRightSwipe(element: IListElement, layout: SwipeLayout) {
        // Only schedules can be deleted by swiping; any other element ignores the gesture.
        if (element !is ScheduleElement) {
            return
        }

        val dialog = DeletionDialog(element, layout)
        Utils.makeDeletionDialog(R.string.info_title_delete_schedule, layout.context, dialog)
    }

    inner class DeletionDialog(val element: ScheduleElement, val mLayout: SwipeLayout) : IDeletionDialog {

        override fun onOk() {
            // The schedule may have been deleted while the dialog was open; then nothing is
            // written and only an error is logged.
            if (!element.isValid()) {
                Timber.e("The element is not valid: %s", element)
                return
            }

            DataStorage.deleteSchedule(sectionRealm, element.id(), DataStorage.EmptyChangeListener())
            // Reloads the parent block, or the element itself when it has no parent.
            reload(element.parent ?: element, true)
        }

        override fun onCancel() {
            mLayout.close()
        }

        override fun onDismiss() {
            mLayout.close()
        }
    }
}
