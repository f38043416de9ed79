// Stand-in for Realm Java's io.realm.RealmList: a java.util.List of model objects. Unmanaged, it is
// a plain list; in a stored object it is managed: objects added to it are copied into the realm
// (or update the stored object with the same primary key); it changes only in a write transaction.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final List<E> items = new ArrayList<>();
    RealmStore store;
    RealmObject owner;

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int location, E object) {
        checkWrite();
        E old = items.set(location, managed(object));
        changed();
        return old;
    }

    @Override
    public void add(int location, E object) {
        checkWrite();
        items.add(location, managed(object));
        modCount++;
        changed();
    }

    @Override
    public E remove(int location) {
        checkWrite();
        E old = items.remove(location);
        modCount++;
        changed();
        return old;
    }

    public RealmQuery<E> where() {
        // An unmanaged list still gives a query here, and that query checks no field names; Realm
        // throws UnsupportedOperationException for where() on an unmanaged list.
        return RealmQuery.ofList(store, items);
    }

    @Override
    public E first(E defaultValue) {
        return items.isEmpty() ? defaultValue : items.get(0);
    }

    @Override
    public boolean isValid() {
        return store == null || owner.isValid();
    }

    @Override
    public boolean isManaged() {
        return store != null;
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        store().addListener(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        store().removeListener(this, listener);
    }

    public void removeAllChangeListeners() {
        if (store != null) store.removeListener(this, null);
    }

    @SuppressWarnings("unchecked")
    private E managed(E object) {
        return store == null || object == null ? object : (E) store.adopt(object);
    }

    /** A managed list changes only in a write transaction, as in Realm. */
    private void checkWrite() {
        if (store != null) store.requireWrite();
    }

    private void changed() {
        if (store != null) store.changed();
    }

    private RealmStore store() {
        if (store == null) throw new IllegalStateException("Only managed RealmLists can be observed.");
        return store;
    }
}
