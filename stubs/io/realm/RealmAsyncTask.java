// Stand-in for Realm Java's io.realm.RealmAsyncTask: the handle of an asynchronous open or login;
// cancelling it stops the callback from being called.
package io.realm;

public interface RealmAsyncTask {
    void cancel();

    boolean isCancelled();
}
