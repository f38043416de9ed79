/*
 * Goes down through a task's children recursively and resets each child's depthLevel to the nested
 * level that DataStorage reports for its id in the given Realm.
 */
package com.evsafen.android.extensions

import com.evsafen.android.db.DataStorage
import com.evsafen.android.models.entities.TaskEntity

import io.realm.Realm

infix fun TaskEntity.setDepthLevelToChildren(realm: Realm)
{
	children.forEach {
		it.depthLevel = DataStorage.getNestedLevel(realm, it.id())
		it.setDepthLevelToChildren(realm)
	}
}
