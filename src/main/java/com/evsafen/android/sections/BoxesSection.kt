/*
 * Shows every box stored in Realm as a list section and keeps it in step with database changes.
 * calculateItems loads the boxes, registers the OnChanges listeners on the app entity and on each
 * box, and links each element to this section. Those listeners reload the list and refresh the
 * drawer. A right swipe on a non-default box opens DeletionDialog, whose confirm removes the box's
 * tasks, then the box, then reloads.
 */
package com.evsafen.android.sections

import com.daimajia.swipe.SwipeLayout
import com.evsafen.android.R
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.copy
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.list.BoxElement
import com.evsafen.android.models.list.IListElement
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.dialogs.IDeletionDialog

import io.realm.ObjectChangeSet

import timber.log.Timber

class BoxesSection : RealmSection() {

    inner class OnChanges : RealmChangeListeners() {
        override fun onAppChange(appEntity: AppEntity, changeSet: ObjectChangeSet) {
            // Only a change to the boxes field triggers a reload, so edits to other app fields
            // leave the list alone.
            if (changeSet.isFieldChanged("boxes")) {
                reload()
                Post.updateDrawerBoxesList()
            }
        }

        override fun onBoxChanged(boxEntity: BoxEntity, changeSet: ObjectChangeSet) {
            val isValid = boxEntity.isValid
            // An invalid entity can no longer be matched to an element by id, so the whole section
            // is reloaded.
            if (isValid) {
                val element = findItemById(boxEntity.id())
                element?.let {
                    reload(it, true)
                } ?: let {
                    reload(true)
                }
            } else {
                reload(true)
            }

            // Once the last box is gone, the presenter is asked to update.
            if (isEmpty()) {
                mChangeListener?.onUpdatePresenter()
            }
            Post.updateDrawerBoxesList()
        }
    }

    override fun calculateItems(): HighLevelElementsList {
        val boxes = DataStorage.getAllBoxes(sectionRealm)
        // Listeners are registered on the exact boxes just queried, so the watched set follows
        // each recalculation.
        realmUpdater =
            RealmUpdater.create().apply {
                addEntityChangeListener(DataStorage.getAppEntity(sectionRealm), change.app)
                addEntitiesChangeListener(boxes, change.box)
            }
        val list = BoxElement.fromBoxEntityList(boxes)
        for (boxElement in list) {
            boxElement.section = this
        }
        return list.toHighLevelList()
    }

    override fun onRightSwipe(element: IListElement, layout: SwipeLayout) {
        // Default boxes cannot be deleted, so the swipe is simply undone.
        if (element is BoxElement && element.isDefault) {
            layout.close()
            return
        } else if (element is BoxElement) {
            val dialog =
                DeletionDialog(element, layout)

            // The confirmation text depends on whether DataStorage reports the box as empty.
            val bodyRes: Int = if (DataStorage.isBoxEmpty(sectionRealm, element.id()))
                R.string.info_message_delete_empty_box
            else
                R.string.info_message_delete_box

            Utils.makeDeletionDialog(bodyRes, layout.context, dialog)
        }
    }

    inner class DeletionDialog(
        @JvmField val element: BoxElement,
        @JvmField val swipeLayout: SwipeLayout
    ) : IDeletionDialog {

        override fun onOk() {
            val isValid = element.isValid
            if (!isValid) {
                Timber.e("The element is not valid: %s", element)
            } else {
                // Task ids are gathered first, and each task is then deleted in its own
                // transaction before the box is removed.
                val boxEntity = DataStorage.getBoxById(sectionRealm, element.id())

                // Delete the box's tasks one by one before removing the box itself
                boxEntity.tasks.copy().map { task ->
                    task.id()
                }.forEach { taskId ->
                    sectionRealm?.executeTransaction { realm ->
                        DataStorage.deleteTask(
                            realm,
                            taskId,
                            DataStorage.EmptyChangeListener()
                        )
                    }
                }

                DataStorage.deleteBox(sectionRealm, element.id())
                reload(element, true)
                swipeLayout.close()
                Post.updateDrawerBoxesList()
            }
        }

        /**
         * Every way the dialog ends closes the swiped row.
         */
        override fun onCancel() {
            swipeLayout.close()
        }

        override fun onDismiss() {
            swipeLayout.close()
        }
    }

    val change: RealmChangeListeners = OnChanges()
}
