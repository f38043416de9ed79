/*
 * Wraps an entity id and derives an integer menu item id from its hash.
 */
package com.evsafen.android.models

data class DrawerItemIdHolder(val entityId: String){
    val menuItemId = entityId.hashCode()
}
