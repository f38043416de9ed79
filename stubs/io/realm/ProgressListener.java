// Stand-in for Realm Java's io.realm.ProgressListener (told about SyncSession transfers).
package io.realm;

public interface ProgressListener {
    void onChange(Progress progress);
}
