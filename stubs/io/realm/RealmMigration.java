// Stand-in for Realm Java's io.realm.RealmMigration: called with a DynamicRealm over the stored data
// when a realm file holds an older schema version than its configuration.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
