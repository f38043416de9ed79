// Stand-in for Realm Java's io.realm.OrderedCollectionChangeSet: what a commit did to a collection.
// Deletions are positions in the collection before the commit, insertions positions after it.
package io.realm;

public interface OrderedCollectionChangeSet {
    int[] getDeletions();

    int[] getInsertions();
}
