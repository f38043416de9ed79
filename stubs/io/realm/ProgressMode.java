// Stand-in for Realm Java's io.realm.ProgressMode: whether a progress listener follows the
// transfers pending now or every transfer.
package io.realm;

public enum ProgressMode {
    CURRENT_CHANGES,
    INDEFINITELY
}
