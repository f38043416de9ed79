// Stand-in for Realm Java's io.realm.RealmSchema: the classes of a realm file during a migration.
package io.realm;

import org.jetbrains.annotations.Nullable;

public final class RealmSchema {
    private final RealmFile.Data data;

    RealmSchema(RealmFile.Data data) {
        this.data = data;
    }

    @Nullable
    public RealmObjectSchema get(String className) {
        RealmFile.Table table = data.tables.get(className);
        return table == null ? null : new RealmObjectSchema(table);
    }

    public RealmObjectSchema create(String className) {
        if (data.tables.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmFile.Table table = new RealmFile.Table(className, "", null);
        data.tables.put(className, table);
        return new RealmObjectSchema(table);
    }

    public void remove(String className) {
        if (data.tables.remove(className) == null) {
            throw new IllegalArgumentException("Cannot remove class because it is not in this Realm: " + className);
        }
    }
}
