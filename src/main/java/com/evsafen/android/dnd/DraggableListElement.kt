/*
 * Abstract list element that requires subclasses to implement updateEntity against a given Realm.
 */
package com.evsafen.android.dnd

import com.evsafen.android.models.list.AbstractListElement
import io.realm.Realm

abstract class DraggableListElement : AbstractListElement() {
    abstract fun updateEntity(realm: Realm)
}
