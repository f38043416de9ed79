// Part of the stand-in for Realm Java (no counterpart in its API): the in-memory store shared by
// every Realm instance opened on one file. A realm's data is a map class -> list of objects; a
// managed object is the stored instance itself, its persisted fields found by reflection (value
// types, links to model objects, RealmLists of them; static and transient fields and fields of
// other types, such as listeners, are not stored). The primary key is the field "id" (see
// PRIMARY_KEYS for the exception). A RealmResults<Owner> field is an inverse link, computed from
// the one field of Owner that links or lists this class. A commit compares every object with the
// last commit: that gives the change sets for the listeners, and cancelTransaction restores it.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> OPEN = new HashMap<>();

    private final RealmConfiguration config;
    private final File file;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final Map<Object, Watch> watches = new IdentityHashMap<>();
    private Snapshot committed;
    private int openCount;
    volatile long version;
    volatile boolean closed;

    private RealmStore(RealmConfiguration config) {
        this.config = config;
        this.file = config.file().getAbsoluteFile();
        for (Class<?> cls : config.modelClasses()) tables.put(cls, new ArrayList<>());
    }

    // ---- opening and closing

    static RealmStore acquire(RealmConfiguration config) {
        String key = config.file().getAbsolutePath();
        synchronized (OPEN) {
            RealmStore store = OPEN.get(key);
            if (store != null) {
                store.openCount++;
                return store;
            }
            store = new RealmStore(config);
            store.openCount = 1;
            OPEN.put(key, store);
            try {
                store.load();
            } catch (RuntimeException e) {
                OPEN.remove(key);
                store.closed = true;
                throw e;
            }
            return store;
        }
    }

    static int instanceCount(RealmConfiguration config) {
        synchronized (OPEN) {
            RealmStore store = OPEN.get(config.file().getAbsolutePath());
            return store == null ? 0 : store.openCount;
        }
    }

    static boolean deleteFile(RealmConfiguration config) {
        File file = config.file().getAbsoluteFile();
        synchronized (OPEN) {
            if (OPEN.containsKey(file.getPath())) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                        + "Remember to close() all the instances of the Realm before deleting its file: " + file);
            }
            // Only this one file is removed, unlike Realm.deleteRealm, which also removes the lock
            // file and management folder kept beside the realm file.
            return !file.exists() || file.delete();
        }
    }

    /** Closing the last instance saves changes made outside transactions and drops the store. */
    void release() {
        synchronized (OPEN) {
            if (--openCount > 0) return;
            OPEN.remove(file.getPath());
            if (writeLock.isHeldByCurrentThread()) cancel();
            synchronized (this) {
                normalize();
                // Realm has no such changes to save, since its managed accessors throw outside a
                // transaction; here stored objects are plain instances, so direct field writes go
                // through unchecked and are only caught by this comparison.
                if (!diff(committed, new Snapshot()).isEmpty()) save(file);
                closed = true;
                watches.clear();
            }
        }
    }

    private void load() {
        RealmFile.Data data = null;
        boolean created = !file.exists();
        boolean migrated = false;
        if (!created) {
            data = RealmFile.read(file);
            long wanted = config.schemaVersion();
            if (data.version > wanted) {
                throw new IllegalArgumentException("Provided schema version " + wanted
                        + " is less than last set version " + data.version + ".");
            }
            if (data.version < wanted) {
                if (config.deleteRealmIfMigrationNeeded()) {
                    data = null;
                    created = true;
                } else if (config.migration() == null) {
                    // Realm itself throws RealmMigrationNeededException when a migration is needed
                    // and none is set; this stub throws a plain RealmException instead.
                    throw new RealmException("Migration is required: " + file + " has schema version "
                            + data.version + ", the configuration " + wanted + ".");
                } else {
                    config.migration().migrate(new DynamicRealm(data), data.version, wanted);
                    migrated = true;
                }
            }
        }
        synchronized (this) {
            if (data != null) materialize(data);
            committed = new Snapshot();
            diff(new Snapshot(), committed);
        }
        if (created) {
            if (config.initialData() != null) new Realm(this).executeTransaction(config.initialData());
            if (!file.exists()) save(file);
        } else if (migrated) {
            save(file);
        }
    }

    private void materialize(RealmFile.Data data) {
        Map<DynamicRealmObject, RealmObject> made = new IdentityHashMap<>();
        Map<RealmFile.Table, ClassInfo> infos = new LinkedHashMap<>();
        for (RealmFile.Table t : data.tables.values()) {
            Class<?> cls = modelClass(t);
            if (cls == null) continue;
            ClassInfo info = ClassInfo.of(cls);
            infos.put(t, info);
            List<RealmObject> table = table(cls);
            for (DynamicRealmObject row : t.rows) {
                RealmObject o = info.newInstance();
                made.put(row, o);
                table.add(o);
            }
        }
        for (Map.Entry<RealmFile.Table, ClassInfo> e : infos.entrySet()) {
            ClassInfo info = e.getValue();
            for (DynamicRealmObject row : e.getKey().rows) {
                RealmObject o = made.get(row);
                attach(o, info);
                for (FieldInfo f : info.fields) {
                    if (!row.values.containsKey(f.name)) continue;
                    Object v = row.values.get(f.name);
                    if (f.kind == FieldInfo.LINK) {
                        f.set(o, made.get(v));
                    } else if (f.kind == FieldInfo.LIST) {
                        RealmList<Object> list = f.get(o);
                        if (v instanceof List) {
                            for (Object x : (List<?>) v) {
                                RealmObject m = made.get(x);
                                if (m != null) list.items.add(m);
                            }
                        }
                    } else {
                        f.set(o, v);
                    }
                }
            }
        }
    }

    private Class<?> modelClass(RealmFile.Table t) {
        for (Class<?> cls : config.modelClasses()) {
            if (ClassInfo.nameOf(cls).equals(t.name)) return cls;
        }
        if (!config.modelClasses().isEmpty() || t.javaName == null || t.javaName.isEmpty()) return null;
        try {
            Class<?> cls = Class.forName(t.javaName, true, RealmStore.class.getClassLoader());
            return RealmObject.class.isAssignableFrom(cls) ? cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ---- transactions

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + file);
        }
        writeLock.lock();
        if (closed) {
            writeLock.unlock();
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        changed();
    }

    void commit() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        List<Runnable> deliveries = Collections.emptyList();
        try {
            synchronized (this) {
                normalize();
                Snapshot after = new Snapshot();
                Changes changes = diff(committed, after);
                committed = after;
                version++;
                if (!changes.isEmpty()) {
                    save(file);
                    deliveries = notifications(changes);
                }
            }
        } finally {
            writeLock.unlock();
        }
        for (Runnable delivery : deliveries) delivery.run();
    }

    void cancel() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        try {
            synchronized (this) {
                Snapshot s = committed;
                for (RealmObject o : allObjects()) {
                    if (!s.values.containsKey(o)) o.realmDeleted = true;
                }
                tables.clear();
                for (Map.Entry<Class<?>, List<RealmObject>> e : s.tables.entrySet()) {
                    tables.put(e.getKey(), new ArrayList<>(e.getValue()));
                }
                for (Map.Entry<RealmObject, Object[]> e : s.values.entrySet()) {
                    RealmObject o = e.getKey();
                    o.realmDeleted = false;
                    ClassInfo info = ClassInfo.of(o.getClass());
                    Object[] values = e.getValue();
                    for (int i = 0; i < values.length; i++) {
                        FieldInfo f = info.fields.get(i);
                        if (f.kind != FieldInfo.LIST) {
                            f.set(o, values[i]);
                            continue;
                        }
                        RealmList<Object> list = f.get(o);
                        if (list == null || list.store != this || list.owner != o) {
                            list = newList(o);
                            f.set(o, list);
                        }
                        list.items.clear();
                        if (values[i] != null) list.items.addAll(Arrays.asList((Object[]) values[i]));
                    }
                }
                version++;
            }
        } finally {
            writeLock.unlock();
        }
    }

    void requireWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    synchronized void changed() {
        version++;
    }

    // ---- objects

    synchronized <E> List<E> rows(Class<E> cls) {
        @SuppressWarnings("unchecked")
        List<E> rows = (List<E>) new ArrayList<Object>(table(cls));
        return rows;
    }

    synchronized <E extends RealmModel> E createObject(Class<E> cls, boolean withKey, Object key) {
        requireWrite();
        ClassInfo info = ClassInfo.of(cls);
        if (withKey) {
            if (info.pk == null) throw new RealmException("'" + info.name + "' has no primary key defined.");
            if (findByKey(info, key) != null) throw new RealmException("Primary key value already exists: " + key);
        } else if (info.pk != null) {
            throw new RealmException("'" + info.name + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        RealmObject o = info.newInstance();
        if (withKey) info.pk.set(o, key);
        attach(o, info);
        table(cls).add(o);
        version++;
        return cls.cast(o);
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> E copyIn(E object, boolean update) {
        requireWrite();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        RealmObject stored = copy(object, update, new IdentityHashMap<>());
        version++;
        return (E) stored;
    }

    /** An object added to a managed RealmList: stored as it is, or copied in (updating by primary key). */
    synchronized Object adopt(Object object) {
        return isStored(object) ? object : copy(object, true, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> E copyOut(E object) {
        if (!isStored(object)) throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        return (E) detach((RealmObject) object, new IdentityHashMap<>());
    }

    void delete(RealmObject o) {
        requireWrite();
        synchronized (this) {
            remove(Collections.singleton(o));
        }
    }

    void deleteAll(Class<?> cls) {
        requireWrite();
        synchronized (this) {
            Set<RealmObject> gone = identitySet();
            if (cls == null) gone.addAll(allObjects());
            else gone.addAll(table(cls));
            remove(gone);
        }
    }

    private void remove(Set<RealmObject> gone) {
        if (gone.isEmpty()) return;
        Set<Object> set = identitySet();
        set.addAll(gone);
        for (List<RealmObject> table : tables.values()) table.removeIf(set::contains);
        for (RealmObject o : gone) o.realmDeleted = true;
        for (RealmObject o : allObjects()) {
            for (FieldInfo f : ClassInfo.of(o.getClass()).fields) {
                if (f.kind == FieldInfo.LINK) {
                    if (set.contains(f.get(o))) f.set(o, null);
                } else if (f.kind == FieldInfo.LIST) {
                    RealmList<Object> list = f.get(o);
                    if (list != null) list.items.removeIf(set::contains);
                }
            }
        }
        version++;
    }

    private RealmObject copy(Object source, boolean update, Map<Object, RealmObject> cache) {
        if (source == null) return null;
        if (!(source instanceof RealmObject)) {
            throw new IllegalArgumentException("Only RealmObject subclasses can be stored: " + source.getClass());
        }
        RealmObject s = (RealmObject) source;
        if (isStored(s)) return s;
        RealmObject done = cache.get(s);
        if (done != null) return done;
        ClassInfo info = ClassInfo.of(s.getClass());
        RealmObject target = null;
        if (info.pk != null) {
            Object key = info.pk.get(s);
            target = findByKey(info, key);
            if (target != null && !update) {
                throw new RealmException("Primary key value already exists: " + key + " (" + info.name + ")");
            }
        }
        if (target == null) {
            target = info.newInstance();
            attach(target, info);
            table(info.cls).add(target);
        }
        cache.put(s, target);
        for (FieldInfo f : info.fields) {
            Object v = f.get(s);
            if (f.kind == FieldInfo.LINK) {
                f.set(target, copy(v, update, cache));
            } else if (f.kind == FieldInfo.LIST) {
                List<Object> items = new ArrayList<>();
                if (v != null) {
                    for (Object e : new ArrayList<>((List<?>) v)) {
                        RealmObject m = copy(e, update, cache);
                        if (m != null) items.add(m);
                    }
                }
                RealmList<Object> list = f.get(target);
                list.items.clear();
                list.items.addAll(items);
            } else {
                f.set(target, RealmFile.storedValue(f.type, v));
            }
        }
        return target;
    }

    private RealmObject detach(RealmObject o, Map<Object, RealmObject> cache) {
        RealmObject done = cache.get(o);
        if (done != null) return done;
        ClassInfo info = ClassInfo.of(o.getClass());
        RealmObject copy = info.newInstance();
        cache.put(o, copy);
        for (FieldInfo f : info.fields) {
            Object v = f.get(o);
            if (f.kind == FieldInfo.LINK) {
                f.set(copy, v == null ? null : detach((RealmObject) v, cache));
            } else if (f.kind == FieldInfo.LIST) {
                RealmList<Object> list = new RealmList<>();
                if (v != null) for (Object e : (List<?>) v) list.items.add(detach((RealmObject) e, cache));
                f.set(copy, list);
            } else {
                f.set(copy, RealmFile.storedValue(f.type, v));
            }
        }
        return copy;
    }

    /** Makes a new object managed: its lists become managed lists, its inverse links live results. */
    private void attach(RealmObject o, ClassInfo info) {
        o.realmStore = this;
        o.realmDeleted = false;
        for (FieldInfo f : info.fields) {
            if (f.kind != FieldInfo.LIST) continue;
            RealmList<Object> old = f.get(o);
            RealmList<Object> list = newList(o);
            if (old != null) list.items.addAll(old.items);
            f.set(o, list);
        }
        for (Inverse inverse : info.inverses()) {
            inverse.set(o, new RealmResults<Object>(this, () -> owners(inverse, o)));
        }
    }

    private List<Object> owners(Inverse inverse, RealmObject o) {
        List<Object> result = new ArrayList<>();
        for (Object owner : rows(inverse.owner)) {
            Object v = inverse.via.get(owner);
            if (v == o || (v instanceof RealmList && containsIdentity(((RealmList<?>) v).items, o))) result.add(owner);
        }
        return result;
    }

    /**
     * Before a commit: objects that stored objects link to or list but that aren't stored (set on a
     * stored object by a plain assignment) are copied in, as Realm's accessors would have done.
     */
    private void normalize() {
        Map<Object, RealmObject> cache = new IdentityHashMap<>();
        for (RealmObject o : allObjects()) {
            for (FieldInfo f : ClassInfo.of(o.getClass()).fields) {
                if (f.kind == FieldInfo.LINK) {
                    Object v = f.get(o);
                    if (v != null && !isStored(v)) f.set(o, isDeletedHere(v) ? null : copy(v, true, cache));
                } else if (f.kind == FieldInfo.LIST) {
                    RealmList<Object> list = f.get(o);
                    if (list == null || list.store != this || list.owner != o) {
                        RealmList<Object> managed = newList(o);
                        if (list != null) {
                            for (Object e : new ArrayList<>(list.items)) {
                                if (e != null && !isDeletedHere(e)) managed.items.add(isStored(e) ? e : copy(e, true, cache));
                            }
                        }
                        f.set(o, managed);
                    } else {
                        for (int i = list.items.size() - 1; i >= 0; i--) {
                            Object e = list.items.get(i);
                            if (e == null || isStored(e)) continue;
                            if (isDeletedHere(e)) list.items.remove(i);
                            else list.items.set(i, copy(e, true, cache));
                        }
                    }
                }
            }
        }
    }

    private boolean isStored(Object o) {
        return o instanceof RealmObject && ((RealmObject) o).realmStore == this && !((RealmObject) o).realmDeleted;
    }

    private boolean isDeletedHere(Object o) {
        return o instanceof RealmObject && ((RealmObject) o).realmStore == this && ((RealmObject) o).realmDeleted;
    }

    private RealmObject findByKey(ClassInfo info, Object key) {
        for (RealmObject o : table(info.cls)) {
            if (RealmQuery.same(info.pk.get(o), key)) return o;
        }
        return null;
    }

    private List<RealmObject> table(Class<?> cls) {
        return tables.computeIfAbsent(cls, c -> new ArrayList<>());
    }

    private List<RealmObject> allObjects() {
        List<RealmObject> all = new ArrayList<>();
        for (List<RealmObject> table : tables.values()) all.addAll(table);
        return all;
    }

    private RealmList<Object> newList(RealmObject owner) {
        RealmList<Object> list = new RealmList<>();
        list.store = this;
        list.owner = owner;
        return list;
    }

    // ---- the file

    synchronized void writeCopy(File destination) {
        save(destination);
    }

    private void save(File target) {
        try {
            RealmFile.write(target, toData());
        } catch (IOException e) {
            throw new RealmException("Could not write the Realm file " + target, e);
        }
    }

    private RealmFile.Data toData() {
        List<Class<?>> classes = new ArrayList<>(tables.keySet());
        for (int i = 0; i < classes.size(); i++) {
            for (FieldInfo f : ClassInfo.of(classes.get(i)).fields) {
                if (f.target != null && !tables.containsKey(f.target)) {
                    table(f.target);
                    classes.add(f.target);
                }
            }
        }
        RealmFile.Data data = new RealmFile.Data();
        data.version = config.schemaVersion();
        Map<Object, DynamicRealmObject> rows = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            ClassInfo info = ClassInfo.of(e.getKey());
            RealmFile.Table t = new RealmFile.Table(info.name, info.cls.getName(), info.pk == null ? null : info.pk.name);
            for (FieldInfo f : info.fields) {
                t.columns.put(f.name, new RealmFile.Column(f.name, f.type,
                        f.target == null ? null : ClassInfo.nameOf(f.target), f.required));
            }
            for (RealmObject o : e.getValue()) {
                DynamicRealmObject row = new DynamicRealmObject(t);
                rows.put(o, row);
                t.rows.add(row);
            }
            data.tables.put(info.name, t);
        }
        for (RealmObject o : allObjects()) {
            DynamicRealmObject row = rows.get(o);
            for (FieldInfo f : ClassInfo.of(o.getClass()).fields) {
                Object v = f.get(o);
                if (f.kind == FieldInfo.LINK) {
                    row.values.put(f.name, v == null ? null : rows.get(v));
                } else if (f.kind == FieldInfo.LIST) {
                    List<Object> list = new ArrayList<>();
                    if (v != null) {
                        for (Object x : (List<?>) v) {
                            DynamicRealmObject r = rows.get(x);
                            if (r != null) list.add(r);
                        }
                    }
                    row.values.put(f.name, list);
                } else {
                    row.values.put(f.name, RealmFile.storedValue(f.type, v));
                }
            }
        }
        return data;
    }

    // ---- change listeners

    void addListener(Object target, Object listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        synchronized (this) {
            if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
            Watch watch = watches.get(target);
            if (watch == null) {
                watch = new Watch();
                watches.put(target, watch);
            }
            for (Registration r : watch.registrations) {
                if (r.listener == listener) return;
            }
            Registration registration = new Registration(listener, new Handler(looper));
            if (!(target instanceof RealmObject)) registration.seen = members(target);
            watch.registrations.add(registration);
        }
    }

    /** Removes one listener, or all of the target's when listener is null. */
    synchronized void removeListener(Object target, Object listener) {
        Watch watch = watches.get(target);
        if (watch == null) return;
        if (listener == null) watch.registrations.clear();
        else watch.registrations.removeIf(r -> r.listener == listener);
        if (watch.registrations.isEmpty()) watches.remove(target);
    }

    private List<Object> members(Object collection) {
        if (collection instanceof RealmResults) return new ArrayList<>(((RealmResults<?>) collection).evaluate());
        RealmList<?> list = (RealmList<?>) collection;
        return list.owner.realmDeleted ? new ArrayList<>() : new ArrayList<>(list.items);
    }

    /**
     * After a commit: what changed is added to each registration, and a delivery is posted to its
     * looper unless one is pending already (so commits made before the looper runs are delivered
     * together, and a collection's positions match the collection the listener is given).
     */
    private List<Runnable> notifications(Changes changes) {
        List<Runnable> out = new ArrayList<>();
        for (Map.Entry<Object, Watch> e : watches.entrySet()) {
            Object target = e.getKey();
            Watch watch = e.getValue();
            boolean deleted = false;
            Set<String> fields = null;
            boolean modified = false;
            if (target instanceof RealmObject) {
                deleted = changes.deleted.contains(target);
                fields = changes.changed.get(target);
                if (!deleted && fields == null) continue;
            } else {
                for (Object o : members(target)) {
                    if (changes.changed.containsKey(o)) modified = true;
                }
            }
            for (Registration r : watch.registrations) {
                r.deleted |= deleted;
                if (fields != null) r.fields.addAll(fields);
                r.modified |= modified;
                if (r.scheduled) continue;
                r.scheduled = true;
                out.add(() -> r.handler.post(() -> deliver(target, watch, r)));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Object target, Watch watch, Registration r) {
        Runnable call;
        synchronized (this) {
            r.scheduled = false;
            if (closed || watches.get(target) != watch || !watch.registrations.contains(r)) return;
            if (target instanceof RealmObject) {
                ObjectChanges set = new ObjectChanges(r.deleted, new HashSet<>(r.fields));
                r.deleted = false;
                r.fields.clear();
                call = () -> ((RealmObjectChangeListener<RealmModel>) r.listener).onChange((RealmModel) target, set);
            } else {
                List<Object> now = members(target);
                CollectionChanges set = CollectionChanges.between(r.seen, now, r.modified);
                r.seen = now;
                r.modified = false;
                if (set == null) return;
                if (r.listener instanceof OrderedRealmCollectionChangeListener) {
                    call = () -> ((OrderedRealmCollectionChangeListener<Object>) r.listener).onChange(target, set);
                } else {
                    call = () -> ((RealmChangeListener<Object>) r.listener).onChange(target);
                }
            }
        }
        call.run();
    }

    private static final class Watch {
        final List<Registration> registrations = new ArrayList<>();
    }

    /** A listener, its looper, and what changed since its last delivery. */
    private static final class Registration {
        final Object listener;
        final Handler handler;
        final Set<String> fields = new HashSet<>();
        List<Object> seen;
        boolean deleted;
        boolean modified;
        boolean scheduled;

        Registration(Object listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    // ---- snapshots and change sets

    private static final class Snapshot {
        final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>();
    }

    private static final class Changes {
        final Map<RealmObject, Set<String>> changed = new IdentityHashMap<>();
        final Set<RealmObject> deleted = identitySet();
        final Set<RealmObject> inserted = identitySet();

        boolean isEmpty() {
            return changed.isEmpty() && deleted.isEmpty() && inserted.isEmpty();
        }
    }

    /** Fills after with the present state and returns how it differs from before. */
    private Changes diff(Snapshot before, Snapshot after) {
        Changes changes = new Changes();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            after.tables.put(e.getKey(), new ArrayList<>(e.getValue()));
            ClassInfo info = ClassInfo.of(e.getKey());
            for (RealmObject o : e.getValue()) {
                Object[] now = info.capture(o);
                after.values.put(o, now);
                Object[] old = before.values.get(o);
                if (old == null) {
                    changes.inserted.add(o);
                    continue;
                }
                Set<String> fields = null;
                for (int i = 0; i < now.length; i++) {
                    if (!info.fields.get(i).same(old[i], now[i])) {
                        if (fields == null) fields = new HashSet<>();
                        fields.add(info.fields.get(i).name);
                    }
                }
                if (fields != null) changes.changed.put(o, fields);
            }
        }
        for (RealmObject o : before.values.keySet()) {
            if (!after.values.containsKey(o)) changes.deleted.add(o);
        }
        return changes;
    }

    private static final class ObjectChanges implements ObjectChangeSet {
        private final boolean deleted;
        private final Set<String> fields;

        ObjectChanges(boolean deleted, Set<String> fields) {
            this.deleted = deleted;
            this.fields = fields == null ? Collections.emptySet() : fields;
        }

        @Override
        public boolean isDeleted() {
            return deleted;
        }

        @Override
        public boolean isFieldChanged(String fieldName) {
            return fields.contains(fieldName);
        }
    }

    private static final class CollectionChanges implements OrderedCollectionChangeSet {
        private final int[] deletions;
        private final int[] insertions;

        private CollectionChanges(int[] deletions, int[] insertions) {
            this.deletions = deletions;
            this.insertions = insertions;
        }

        /**
         * Null when nothing changed (no object came, left or, when modified is false, changed).
         * Objects that left are deletions (old positions), objects that came are insertions (new
         * positions); when the objects that stayed changed order, all positions count as deleted
         * and inserted.
         */
        static CollectionChanges between(List<Object> old, List<Object> now, boolean modified) {
            Set<Object> oldSet = identitySet();
            oldSet.addAll(old);
            Set<Object> nowSet = identitySet();
            nowSet.addAll(now);
            List<Object> oldKept = new ArrayList<>();
            for (Object o : old) if (nowSet.contains(o)) oldKept.add(o);
            List<Object> nowKept = new ArrayList<>();
            for (Object o : now) if (oldSet.contains(o)) nowKept.add(o);
            // When the objects that stayed change order, every old position becomes a deletion and
            // every new one an insertion, where Realm reports only the positions that actually
            // moved.
            boolean moved = !sameIdentities(oldKept, nowKept);
            List<Integer> deletions = new ArrayList<>();
            for (int i = 0; i < old.size(); i++) if (moved || !nowSet.contains(old.get(i))) deletions.add(i);
            List<Integer> insertions = new ArrayList<>();
            for (int i = 0; i < now.size(); i++) {
                if (moved || !oldSet.contains(now.get(i))) insertions.add(i);
            }
            // A change inside a member object yields a non-null set with no positions at all;
            // Realm's OrderedCollectionChangeSet would list such positions through getChanges,
            // which this set does not report.
            if (deletions.isEmpty() && insertions.isEmpty() && !modified) return null;
            return new CollectionChanges(toArray(deletions), toArray(insertions));
        }

        @Override
        public int[] getDeletions() {
            return deletions.clone();
        }

        @Override
        public int[] getInsertions() {
            return insertions.clone();
        }

        private static int[] toArray(List<Integer> list) {
            int[] array = new int[list.size()];
            for (int i = 0; i < array.length; i++) array[i] = list.get(i);
            return array;
        }
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static boolean containsIdentity(List<?> list, Object o) {
        for (Object e : list) if (e == o) return true;
        return false;
    }

    private static boolean sameIdentities(List<?> a, List<?> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (a.get(i) != b.get(i)) return false;
        return true;
    }

    // ---- model classes by reflection

    private static final class Inverse {
        final Field field;
        final Class<?> owner;
        final FieldInfo via;

        Inverse(Field field, Class<?> owner, FieldInfo via) {
            this.field = field;
            this.owner = owner;
            this.via = via;
        }

        void set(Object o, Object v) {
            try {
                field.set(o, v);
            } catch (IllegalAccessException e) {
                throw new RealmException("Could not set " + field, e);
            }
        }
    }

    static final class ClassInfo {
        private static final Map<Class<?>, ClassInfo> CACHE = new ConcurrentHashMap<>();
        /**
         * Primary keys other than a field called "id": the @PrimaryKey that the model class
         * doesn't carry (Realm's annotation processor isn't run here).
         */
        private static final Map<String, String> PRIMARY_KEYS =
                Collections.singletonMap("TaskContextPastIntervalEndEntity", "taskId");

        final Class<?> cls;
        final String name;
        final List<FieldInfo> fields = new ArrayList<>();
        final FieldInfo pk;
        private final Map<String, Field> readable = new HashMap<>();
        private final List<Field> inverseFields = new ArrayList<>();
        private volatile List<Inverse> inverses;

        static ClassInfo of(Class<?> cls) {
            ClassInfo info = CACHE.get(cls);
            if (info == null) {
                info = new ClassInfo(cls);
                CACHE.putIfAbsent(cls, info);
            }
            return info;
        }

        static String nameOf(Class<?> cls) {
            // Always the simple class name; Realm also honours a name given in @RealmClass, which
            // is not read here.
            return cls.getSimpleName();
        }

        private ClassInfo(Class<?> cls) {
            this.cls = cls;
            this.name = nameOf(cls);
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = cls; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            String keyName = PRIMARY_KEYS.getOrDefault(name, "id");
            FieldInfo key = null;
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int modifiers = f.getModifiers();
                    // Annotations are not read, so a field marked @Ignore is still stored when its
                    // type is storable, unlike Realm, which skips it.
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isSynthetic()) continue;
                    FieldInfo info = FieldInfo.of(f);
                    if (info != null) {
                        f.setAccessible(true);
                        fields.add(info);
                        readable.put(f.getName(), f);
                        if (info.kind == FieldInfo.VALUE && f.getName().equals(keyName)) key = info;
                    } else if (f.getType() == RealmResults.class) {
                        f.setAccessible(true);
                        inverseFields.add(f);
                        readable.put(f.getName(), f);
                    }
                }
            }
            pk = key;
        }

        RealmObject newInstance() {
            try {
                Constructor<?> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new RealmException("Could not create an object of " + cls.getName(), e);
            }
        }

        Field readable(String fieldName) {
            Field f = readable.get(fieldName);
            if (f == null) throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in class " + name);
            return f;
        }

        Object read(Object o, String fieldName) {
            try {
                return readable(fieldName).get(o);
            } catch (IllegalAccessException e) {
                throw new RealmException("Could not read " + fieldName, e);
            }
        }

        /** Inverse links: a RealmResults<Owner> field, fed by the one field of Owner that links or lists this class. */
        List<Inverse> inverses() {
            List<Inverse> list = inverses;
            if (list != null) return list;
            list = new ArrayList<>();
            for (Field f : inverseFields) {
                Type g = f.getGenericType();
                if (!(g instanceof ParameterizedType)) continue;
                Type arg = ((ParameterizedType) g).getActualTypeArguments()[0];
                if (!(arg instanceof Class) || !RealmObject.class.isAssignableFrom((Class<?>) arg)) continue;
                FieldInfo via = null;
                int found = 0;
                for (FieldInfo of : ClassInfo.of((Class<?>) arg).fields) {
                    if (of.target == cls) {
                        via = of;
                        found++;
                    }
                }
                // Realm takes the source field from @LinkingObjects; here it is inferred, so with
                // zero or two candidate fields in the owner class the RealmResults field is never
                // set and stays as the model class left it.
                if (found == 1) list.add(new Inverse(f, (Class<?>) arg, via));
            }
            inverses = list;
            return list;
        }

        Object[] capture(Object o) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                FieldInfo f = fields.get(i);
                Object v = f.get(o);
                if (f.kind == FieldInfo.LIST) values[i] = v == null ? null : ((RealmList<?>) v).items.toArray();
                else if (f.kind == FieldInfo.VALUE) values[i] = RealmFile.storedValue(f.type, v);
                else values[i] = v;
            }
            return values;
        }
    }

    static final class FieldInfo {
        static final int VALUE = 0, LINK = 1, LIST = 2;

        final Field field;
        final String name;
        final int kind;
        final byte type;
        final Class<?> target;
        final boolean required;

        private FieldInfo(Field field, int kind, byte type, Class<?> target, boolean required) {
            this.field = field;
            this.name = field.getName();
            this.kind = kind;
            this.type = type;
            this.target = target;
            this.required = required;
        }

        /** The stored fields: plain values, links to model objects and RealmLists of them. */
        static FieldInfo of(Field f) {
            Class<?> t = f.getType();
            byte type = RealmFile.typeOf(t);
            // Only primitive fields count as required; Realm also treats boxed, String and other
            // fields marked @Required as required, which this flag never reflects.
            if (type != 0) return new FieldInfo(f, VALUE, type, null, t.isPrimitive());
            if (RealmModel.class.isAssignableFrom(t)) return new FieldInfo(f, LINK, RealmFile.OBJECT, t, false);
            if (t == RealmList.class && f.getGenericType() instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                if (arg instanceof Class && RealmModel.class.isAssignableFrom((Class<?>) arg)) {
                    return new FieldInfo(f, LIST, RealmFile.LIST, (Class<?>) arg, false);
                }
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        <T> T get(Object o) {
            try {
                return (T) field.get(o);
            } catch (IllegalAccessException e) {
                throw new RealmException("Could not read " + field, e);
            }
        }

        void set(Object o, Object v) {
            Class<?> t = field.getType();
            if (v == null && t.isPrimitive()) return;
            if (v instanceof Number && kind == VALUE) v = convert((Number) v, t);
            else if (v instanceof Date) v = new Date(((Date) v).getTime());
            try {
                field.set(o, v);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new RealmException("Could not set " + field, e);
            }
        }

        boolean same(Object a, Object b) {
            if (kind == LINK) return a == b;
            if (kind == LIST) {
                if (a == null || b == null) return a == b;
                return sameIdentities(Arrays.asList((Object[]) a), Arrays.asList((Object[]) b));
            }
            return Objects.deepEquals(a, b);
        }

        private static Object convert(Number n, Class<?> t) {
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == byte.class || t == Byte.class) return n.byteValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
            return n;
        }
    }
}
