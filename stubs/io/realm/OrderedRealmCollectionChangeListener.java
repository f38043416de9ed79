// Stand-in for Realm Java's io.realm.OrderedRealmCollectionChangeListener: called after a commit
// that changed a RealmResults or RealmList, with the positions inserted and deleted.
package io.realm;

import org.jetbrains.annotations.Nullable;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, @Nullable OrderedCollectionChangeSet changeSet);
}
