// Stand-in for Realm Java's io.realm.RealmObjectSchema: the fields of one class of a realm file
// during a migration; each change is applied to the stored rows at once.
package io.realm;

import java.util.Arrays;

/**
 * Edits the columns of one stored table in place, and fills every row with the column's default
 * value when a field is added. Unlike Realm, addPrimaryKey accepts a field of any type and doesn't
 * check the stored rows for duplicate values. This class has only a few of Realm's schema
 * operations.
 */
public final class RealmObjectSchema {
    private final RealmFile.Table table;

    RealmObjectSchema(RealmFile.Table table) {
        this.table = table;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        byte type = RealmFile.typeOf(fieldType);
        if (type == 0) throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldType);
        boolean required = fieldType.isPrimitive() || Arrays.asList(attributes).contains(FieldAttribute.REQUIRED);
        addColumn(new RealmFile.Column(fieldName, type, null, required));
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) addPrimaryKey(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        addColumn(new RealmFile.Column(fieldName, RealmFile.OBJECT, objectSchema.table.name, false));
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        addColumn(new RealmFile.Column(fieldName, RealmFile.LIST, objectSchema.table.name, false));
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        column(fieldName);
        table.columns.remove(fieldName);
        for (DynamicRealmObject row : table.rows) row.values.remove(fieldName);
        if (fieldName.equals(table.primaryKey)) table.primaryKey = null;
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        if (table.primaryKey == null) throw new IllegalStateException(table.name + " doesn't have a primary key.");
        table.primaryKey = null;
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        column(fieldName);
        if (table.primaryKey != null) {
            throw new IllegalStateException("Field '" + table.primaryKey + "' has been already defined as primary key.");
        }
        table.primaryKey = fieldName;
        return this;
    }

    /** Making a field required turns its null values into the type's default value. */
    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        RealmFile.Column column = column(fieldName);
        column.required = required;
        if (required) {
            for (DynamicRealmObject row : table.rows) {
                if (row.values.get(fieldName) == null) row.values.put(fieldName, column.defaultValue());
            }
        }
        return this;
    }

    public boolean isRequired(String fieldName) {
        return column(fieldName).required;
    }

    private void addColumn(RealmFile.Column column) {
        if (table.columns.containsKey(column.name)) {
            throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + column.name);
        }
        table.columns.put(column.name, column);
        for (DynamicRealmObject row : table.rows) row.values.put(column.name, column.defaultValue());
    }

    private RealmFile.Column column(String fieldName) {
        RealmFile.Column column = table.columns.get(fieldName);
        if (column == null) {
            throw new IllegalStateException("Field name doesn't exist on object '" + table.name + "': " + fieldName);
        }
        return column;
    }
}
