// Stand-in for Realm Java's io.realm.DynamicRealmObject: one stored object seen as a field map
// during a migration (links are DynamicRealmObjects, lists java.util.Lists of them).
package io.realm;

import java.util.HashMap;
import java.util.Map;

public final class DynamicRealmObject {
    final RealmFile.Table table;
    final Map<String, Object> values = new HashMap<>();

    DynamicRealmObject(RealmFile.Table table) {
        this.table = table;
    }

    public String getString(String fieldName) {
        // A non-string column gives a ClassCastException in this stub, unlike Realm, which throws
        // IllegalArgumentException for a field of the wrong type.
        return (String) values.get(column(fieldName).name);
    }

    public void set(String fieldName, Object value) {
        RealmFile.Column column = column(fieldName);
        if (column.type == RealmFile.OBJECT || column.type == RealmFile.LIST) {
            values.put(fieldName, value);
        } else {
            values.put(fieldName, RealmFile.storedValue(column.type, value));
        }
    }

    Object get(String fieldName) {
        return values.get(column(fieldName).name);
    }

    private RealmFile.Column column(String fieldName) {
        RealmFile.Column column = table.columns.get(fieldName);
        if (column == null) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in class " + table.name);
        }
        return column;
    }
}
