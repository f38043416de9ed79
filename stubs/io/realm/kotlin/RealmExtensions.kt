// Stand-in for Realm Java's io.realm.kotlin extensions on Realm (reified forms of where,
// createObject and delete).
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)

inline fun <reified T : RealmModel> Realm.createObject(primaryKeyValue: Any?): T =
    this.createObject(T::class.java, primaryKeyValue)

inline fun <reified T : RealmModel> Realm.delete() {
    this.delete(T::class.java)
}
