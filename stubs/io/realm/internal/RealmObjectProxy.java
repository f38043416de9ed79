// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy, the interface of the proxy classes
// Realm's annotation processor generates. Here no proxies exist: objects are stored as they are.
package io.realm.internal;

public interface RealmObjectProxy {
    /**
     * Realm's interface also has realmGet$proxyState.
     */
    void realm$injectObjectContext();
}
