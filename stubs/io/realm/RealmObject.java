// Stand-in for Realm Java's io.realm.RealmObject, the base class of the model classes. A managed
// object is the stored instance itself: its fields are the stored data.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient RealmStore realmStore;
    transient boolean realmDeleted;

    /** True for unmanaged objects; false once deleted or once every instance of its realm closed. */
    public final boolean isValid() {
        RealmStore store = realmStore;
        return store == null || (!realmDeleted && !store.closed);
    }

    public final boolean isManaged() {
        return realmStore != null;
    }

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!isValid()) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realmStore.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (realmStore == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        realmStore.addListener(this, listener);
    }

    /**
     * This method and removeAllChangeListeners do nothing for an unmanaged object, where Realm
     * throws IllegalArgumentException.
     */
    public final <E extends RealmModel> void removeChangeListener(RealmObjectChangeListener<E> listener) {
        if (realmStore != null) realmStore.removeListener(this, listener);
    }

    public final void removeAllChangeListeners() {
        if (realmStore != null) realmStore.removeListener(this, null);
    }
}
