// Stand-in for Realm Java's io.realm.DynamicRealm: the stored data of a realm file, by class name,
// handed to a RealmMigration before the objects are built from it.
package io.realm;

import io.realm.exceptions.RealmException;

public final class DynamicRealm {
    private final RealmFile.Data data;
    private final RealmSchema schema;

    DynamicRealm(RealmFile.Data data) {
        this.data = data;
        this.schema = new RealmSchema(data);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return RealmQuery.ofRows(table(className).rows);
    }

    /**
     * Nothing here checks for a write transaction, unlike Realm, where creating an object outside
     * one throws IllegalStateException.
     */
    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        RealmFile.Table table = table(className);
        if (table.primaryKey == null) {
            throw new IllegalArgumentException("'" + className + "' has no primary key defined.");
        }
        for (DynamicRealmObject row : table.rows) {
            if (RealmQuery.same(row.values.get(table.primaryKey), primaryKeyValue)) {
                throw new RealmException("Primary key value already exists: " + primaryKeyValue);
            }
        }
        DynamicRealmObject row = new DynamicRealmObject(table);
        for (RealmFile.Column column : table.columns.values()) {
            row.values.put(column.name, column.defaultValue());
        }
        row.set(table.primaryKey, primaryKeyValue);
        table.rows.add(row);
        return row;
    }

    private RealmFile.Table table(String className) {
        RealmFile.Table table = data.tables.get(className);
        if (table == null) throw new IllegalArgumentException("Class '" + className + "' doesn't exist.");
        return table;
    }
}
