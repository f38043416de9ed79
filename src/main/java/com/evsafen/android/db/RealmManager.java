package com.evsafen.android.db;

import android.os.Handler;
import android.os.Looper;

import com.annimon.stream.Stream;
import com.evsafen.android.TuskarrApplication;
import com.evsafen.android.utils.HashCodeBuilder;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * Manager to handle any active Realm instance
 *
 */
public class RealmManager {

    /** Class representing keys that handle Realm instances */
    public static class Key {
        /**
         * Instances are cached per tag and thread, because a Realm cannot be used off the thread
         * that opened it.
         */
        public String tag;
        public long threadId;

        public Key(@NotNull String tag, long threadId) {
            this.tag = tag;
            this.threadId = threadId;
        }

        @NotNull
        public static RealmManager.Key of(@NotNull String tag) {
            long threadId = Thread.currentThread().getId();
            return new RealmManager.Key(tag, threadId);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key key = (Key) o;
            return threadId == key.threadId && tag.equals(key.tag);
        }

        @Override
        public int hashCode() {
            HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
            hashCodeBuilder.append(tag);
            hashCodeBuilder.append(threadId);
            return hashCodeBuilder.getHashCode();
        }
    }

    /**
     * Callback that transports asynchronously lazy initialized Realm instance
     */
    public interface OnRealmAsync {
        /**
         * Implement to receive and handle lazy initialized Realm instance
         *
         * @param realm Realm
         */
        void realmReceived(@NotNull Realm realm);
    }

    /** Stores all open Realm instances by tag and thread */
    @NotNull
    public static final Map<Key, Realm> mStore = new ConcurrentHashMap<>();

    public interface OnCloseAllCallback {
        void onCloseAll();
    }

    public interface OnCloseErrorCallback {
        void onError();
    }

    /**
     * Interface OnCloseAllListener
     */
    public interface OnCloseAllListener {
        void onCloseAll();
    }

    @NotNull
    public static final Queue<OnCloseAllListener> mListeners = new ConcurrentLinkedQueue<>();

    /**
     * Debug method to log access instances of Realm
     */
    @SuppressWarnings("unused")
    public static void log() {
        // Locking on the map keeps iteration consistent with the compound check-then-act steps in
        // the other methods.
        synchronized (mStore) {
            Stream.of(mStore).forEach(kv ->
                    Timber.i("[Lifecycle] Open: %s", kv.getKey().tag));
        }
    }

    /**
     * This is the only way to access Realm instances in the app
     * All instances are thread bounded and must be closed as soon as possible
     *
     * @param tag Meaningful string identifying instance (i.e., simplified class name)
     * @return Realm
     */
    @NotNull
    public static Realm getInstance(@NotNull String tag) {
        synchronized (mStore) {
            Key key = Key.of(tag);
            // Asking twice with the same tag on the same thread returns the same Realm, so a
            // single close() releases it for both callers.
            if (mStore.containsKey(key)) {
                return mStore.get(key);
            }
            Realm realm = Realm.getDefaultInstance();
            mStore.put(key, realm);
            return realm;
        }
    }

    /**
     * This is the only way to access Realm instances in the app
     * All instances are thread bounded and must be closed as soon as possible
     *
     * @param tag Meaningful string identifying instance (i.e., simplified class name)
     * @param callback Callback to deliver lazy initialized Realm instance
     */
    @SuppressWarnings("unused")
    public static void getInstanceAsync(@NotNull String tag, @NotNull OnRealmAsync callback) {
        synchronized (mStore) {
            Key key = Key.of(tag);
            if (mStore.containsKey(key)) {
                callback.realmReceived(mStore.get(key));
                return;
            }
            Realm.Callback cb = new Realm.Callback() {
                @Override
                public void onSuccess(Realm realm) {
                    // The Realm is stored when the callback runs, not under the lock, so two async
                    // requests racing for one key can each open an instance and the later put
                    // replaces the earlier.
                    mStore.put(key, realm);
                    callback.realmReceived(realm);
                }
            };
            Realm.getInstanceAsync(Realm.getDefaultConfiguration(), cb);
        }
   }

    /**
     * This is the only way to dispose Realm instances. All parameters are the same.
     *
     * @param tag Meaningful string identifying instance (i.e., simplified class name)
     */
    public static void close(@NotNull String tag) {
        synchronized (mStore) {
            Key key = Key.of(tag);
            if (!mStore.containsKey(key)) {
                return;
            }
            Realm realm = mStore.get(key);
            if (!realm.isClosed()) realm.close();
            // The key is dropped even when the Realm was already closed, so the next getInstance
            // opens a new one.
            mStore.remove(key);
        }
    }

    /**
     * Actual initialization of Realm.
     *
     * Reopens stored Realm instances, if any, on the calling thread.
     */
    public static void initRealm() {
        synchronized (mStore) {
            Realm.init(TuskarrApplication.Companion.getInstance());
            Realm.setDefaultConfiguration(getRealmConfiguration());
            // Stored keys of the calling thread are replaced with a new default instance; keys
            // naming other threads are left as they are.
            if (mStore.size() > 0) {
                for (Map.Entry<Key, Realm> kv : mStore.entrySet()) {
                    if (kv.getKey().threadId != Thread.currentThread().getId()) continue;
                    Realm realm = Realm.getDefaultInstance();
                    mStore.put(kv.getKey(), realm);
                }
            }
        }
    }

    /**
     * Get Realm configuration for this app
     *
     * @return RealmConfiguration
     */
    @NotNull
    public static RealmConfiguration getRealmConfiguration() {
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        // Must match the last step handled in Migration; raising it needs a new step there.
        builder.schemaVersion(18L);
        builder.migration(Migration.getInstance());
        builder.modules(new DefaultModule());
        builder.initialData(Assets::createDatabaseAssets);
        return builder.build();
    }

    /**
     * Close all Realm instances (in any thread) and call callbacks when done.
     * Must be called from UI thread. UI thread instances are closed at once,
     * other threads are asked through OnCloseAllListeners.
     *
     * @param allClosedCallback Implement to receive the event on finished closing
     * @param errorCallback Called when some instances stay open after the timeout
     */
    public static void closeAllRealmInstances(
            @NotNull OnCloseAllCallback allClosedCallback, @NotNull OnCloseErrorCallback errorCallback) {
        long timeoutMillis = 8000;

        long uiThreadId = Looper.getMainLooper().getThread().getId();
        // Realms opened on the UI thread can only be closed from it, so any other caller is
        // rejected.
        if (Thread.currentThread().getId() != uiThreadId) {
            throw new IllegalStateException(
                    "closeAllRealmInstances must be called from UI thread");
        }
        if (Realm.getDefaultConfiguration() == null) {
            throw new IllegalStateException("Configuration is null");
        }

        synchronized (mStore) {
            for (Map.Entry<Key, Realm> kv : mStore.entrySet()) {
                RealmManager.Key key = kv.getKey();
                // Realms on other threads cannot be closed from here; the listeners are asked to
                // close them and are drained, so each one is notified at most once per call.
                if (key.threadId != uiThreadId) {
                    Timber.i("Send onCloseAll() to force close realm %s", key.tag);
                    //noinspection Convert2streamapi
                    while (!mListeners.isEmpty()) mListeners.poll().onCloseAll();
                    continue;
                }
                Timber.i("Force close UI realm %s", key.tag);
                Realm realm = kv.getValue();
                realm.close();
                // Removing entries while iterating is allowed because the map is a
                // ConcurrentHashMap.
                mStore.remove(key);
            }
        }
        if (mStore.isEmpty()) {
            allClosedCallback.onCloseAll();
            return;
        }

        // some realms can't be closed immediately
        new Thread(() -> {
            // The loop polls every 100 ms; after about 8000 ms with instances still open it
            // reports an error and never calls the success callback.
            long waitedMillis = 0;
            while (!mStore.isEmpty()) {
                try {
                    if (waitedMillis > timeoutMillis) {
                        for (Map.Entry<Key, Realm> kv : mStore.entrySet()) {
                            Timber.i("Won't close: %s", kv.getKey().tag);
                        }
                        errorCallback.onError();
                        return;
                    }
                    waitedMillis += 100;
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            // The success callback is posted back to the main thread, which is the thread that
            // made this call.
            new Handler(Looper.getMainLooper())
                    .post(allClosedCallback::onCloseAll);
        }).start();
    }

    /**
     * Delete database file and make sure that system is free to initialize once again
     */
    public static void deleteRealm() {
        // The file is deleted only after every instance has closed; if some stay open past the
        // timeout, the exception is thrown on the polling thread.
        closeAllRealmInstances(() -> {
            RealmConfiguration configuration = Realm.getDefaultConfiguration();
            if (configuration == null) {
                throw new IllegalStateException("Configuration is null");
            }
            Realm.deleteRealm(configuration);
        }, () -> {
                throw new IllegalStateException("Can't close instances");
        });
    }

    /**
     * Register OnCloseAll event listener to current instance
     *
     * @param listener Registered OnCloseAllListener
     */
    public static void addOnCloseAllListener(@NotNull OnCloseAllListener listener) {
        mListeners.add(listener);
    }

    /**
     * Unregister OnCloseAll event listener from current instance
     *
     * @param listener Registered OnCloseAllListener
     */
    public static void removeOnCloseAllListener(@NotNull OnCloseAllListener listener) {
        mListeners.remove(listener);
    }
}
