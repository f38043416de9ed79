// Stand-in for Realm Java's io.realm.Realm: an in-memory store with file persistence; Realm's
// native core (librealm-jni.so) can't load on a JVM. Every instance opened on one file shares one
// store (the objects are the stored instances); a commit writes the file and, on the loopers of
// the threads that registered them, calls the change listeners. See RealmStore and RealmFile.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

import org.jetbrains.annotations.Nullable;

import java.io.Closeable;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Realm implements Closeable {
    private static File defaultDirectory;
    private static RealmConfiguration defaultConfiguration;

    /** As in Realm: one instance per realm and thread, counted; close() ends it at the last reference. */
    private static final ThreadLocal<Map<RealmStore, Realm>> THREAD_INSTANCES = ThreadLocal.withInitial(HashMap::new);

    final RealmStore store;
    private volatile boolean closed;
    private int references;

    Realm(RealmStore store) {
        this.store = store;
    }

    /** Realm files go to the context's files directory; the default configuration is "default.realm" there. */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultDirectory = app.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File defaultDirectory() {
        if (defaultDirectory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return defaultDirectory;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    @Nullable
    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        RealmStore store = RealmStore.acquire(configuration);
        Realm realm = THREAD_INSTANCES.get().get(store);
        if (realm == null || realm.closed) {
            realm = new Realm(store);
            THREAD_INSTANCES.get().put(store, realm);
        }
        realm.references++;
        return realm;
    }

    /** Opens the realm on the calling thread's looper and hands it to the callback from there. */
    public static RealmAsyncTask getInstanceAsync(RealmConfiguration configuration, Callback callback) {
        if (callback == null) throw new IllegalArgumentException("A non-null callback must be provided");
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Realm instances cannot be loaded asynchronously on a non-looper thread.");
        Task task = new Task();
        // Unlike Realm, which does the opening work on a background thread, getInstance runs here
        // on the looper itself, so a slow open blocks that thread. Any RuntimeException, including
        // the one for a null configuration, reaches callback.onError.
        new Handler(looper).post(() -> {
            if (task.isCancelled()) return;
            Realm realm;
            try {
                realm = getInstance(configuration);
            } catch (RuntimeException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(realm);
        });
        return task;
    }

    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        return RealmStore.instanceCount(configuration);
    }

    /** Deletes the realm's file; its instances must all be closed. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.deleteFile(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return RealmQuery.ofClass(store, clazz);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkOpen();
        return store.createObject(clazz, false, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, @Nullable Object primaryKeyValue) {
        checkOpen();
        return store.createObject(clazz, true, primaryKeyValue);
    }

    /** Stores a copy of the object (deep through links and lists) and returns the stored copy. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        return store.copyIn(object, false);
    }

    /** As copyToRealm, but an object whose primary key is stored already updates the stored one. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.copyIn(object, true);
    }

    public void insertOrUpdate(RealmModel object) {
        checkOpen();
        store.copyIn(object, true);
    }

    /** A deep unmanaged copy of a stored object. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        return store.copyOut(realmObject);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.deleteAll(clazz);
    }

    public void deleteAll() {
        checkOpen();
        store.deleteAll(null);
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    public void cancelTransaction() {
        checkOpen();
        store.cancel();
    }

    /** A transaction belongs to the thread: every instance of this realm on the thread shares it. */
    public boolean isInTransaction() {
        return !closed && store.inTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    /** Writes the realm's current data to a new file, which Realm.getInstance can open. */
    public void writeCopyTo(File destination) {
        checkOpen();
        if (destination == null) throw new IllegalArgumentException("The destination argument cannot be null");
        if (destination.exists()) throw new RealmException("File at " + destination + " already exists");
        store.writeCopy(destination);
    }

    /** Nothing to do: every instance of a realm shares its store, so each sees every commit. */
    public void refresh() {
        checkOpen();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) return;
        store.release();
        if (--references > 0) return;
        closed = true;
        THREAD_INSTANCES.get().remove(store, this);
    }

    /**
     * Only closing is checked here. Realm also throws IllegalStateException when an instance is
     * used from a thread other than the one that opened it.
     */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public abstract static class Callback {
        public abstract void onSuccess(Realm realm);

        public void onError(Throwable exception) {
            throw new RealmException("Exception happens when initializing Realm in the background thread.", exception);
        }
    }

    private static final class Task implements RealmAsyncTask {
        private volatile boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
