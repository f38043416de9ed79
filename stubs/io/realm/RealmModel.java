// Stand-in for Realm Java's io.realm.RealmModel (marker interface of model classes); Realm's native
// core can't load on a JVM, so stubs/io/realm holds a small in-memory Realm with file persistence.
package io.realm;

public interface RealmModel {
}
