// Stand-in for Realm Java's io.realm.RealmObjectChangeListener: called after a commit that changed
// or deleted the object, with the fields that changed.
package io.realm;

import org.jetbrains.annotations.Nullable;

public interface RealmObjectChangeListener<T extends RealmModel> {
    void onChange(T t, @Nullable ObjectChangeSet changeSet);
}
