// Stand-in for Realm Java's io.realm.ObjectServerError (an error from the Realm Object Server).
// The server can't be had and the sync stand-in never fails, so none is ever raised.
package io.realm;

public class ObjectServerError extends RuntimeException {
}
