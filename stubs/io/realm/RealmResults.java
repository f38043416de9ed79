// Stand-in for Realm Java's io.realm.RealmResults: the live result of a query (or of an inverse
// link), a read-only java.util.List that re-runs its query whenever the realm has changed.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmStore store;
    private final Supplier<List<E>> query;
    private List<E> rows;
    private long rowsVersion;

    RealmResults(RealmStore store, Supplier<List<E>> query) {
        this.store = store;
        this.query = query;
    }

    /** The current rows, without the cache (used to compute change sets). */
    List<E> evaluate() {
        return query.get();
    }

    private synchronized List<E> rows() {
        // Without a store, the rows are read once and then kept, while Realm's results follow
        // later changes in the same realm.
        if (rows == null || (store != null && store.version != rowsVersion)) {
            if (store != null) rowsVersion = store.version;
            rows = Collections.unmodifiableList(query.get());
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the rows as they were when iteration began, as Realm's iterators do. */
    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    @Override
    public E first(E defaultValue) {
        List<E> rows = rows();
        return rows.isEmpty() ? defaultValue : rows.get(0);
    }

    @Override
    public boolean isValid() {
        return store == null || !store.closed;
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store().addListener(this, listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        store().addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store().removeListener(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        store().removeListener(this, listener);
    }

    public void removeAllChangeListeners() {
        if (store != null) store.removeListener(this, null);
    }

    private RealmStore store() {
        if (store == null) throw new IllegalStateException("Results of a migration can't be observed.");
        return store;
    }
}
