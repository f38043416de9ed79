// Stand-in for Realm Java's io.realm.SyncUser (a Realm Object Server user). The server can't be
// had: logging in with custom credentials gives, at once, a user with that identity; the users
// logged in are kept in memory for the life of the process.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncUser {
    private static final Map<String, SyncUser> USERS = new LinkedHashMap<>();

    private final String identity;

    private SyncUser(String identity) {
        this.identity = identity;
    }

    /** The users logged in, by identity. */
    public static synchronized Map<String, SyncUser> all() {
        return new LinkedHashMap<>(USERS);
    }

    /** Logs in on the calling thread's looper and calls the callback from there. */
    public static RealmAsyncTask loginAsync(SyncCredentials credentials, String authenticationUrl, Callback<SyncUser> callback) {
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Asynchronous login is only possible from looper threads.");
        boolean[] cancelled = new boolean[1];
        // The url is ignored and onError is never called, unlike Realm, which asks the server and
        // reports failures there.
        new Handler(looper).post(() -> {
            if (cancelled[0]) return;
            SyncUser user;
            synchronized (SyncUser.class) {
                user = USERS.get(credentials.identity);
                if (user == null) {
                    user = new SyncUser(credentials.identity);
                    USERS.put(user.identity, user);
                }
            }
            callback.onSuccess(user);
        });
        return new RealmAsyncTask() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public boolean isCancelled() {
                return cancelled[0];
            }
        };
    }

    public String getIdentity() {
        return identity;
    }

    public void logout() {
        synchronized (SyncUser.class) {
            if (USERS.get(identity) == this) USERS.remove(identity);
        }
    }

    boolean isLoggedIn() {
        synchronized (SyncUser.class) {
            return USERS.get(identity) == this;
        }
    }

    public List<SyncSession> getAllSessions() {
        return SyncManager.sessionsOf(this);
    }

    public interface Callback<T> {
        void onSuccess(T result);

        void onError(ObjectServerError error);
    }
}
