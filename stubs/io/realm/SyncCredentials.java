// Stand-in for Realm Java's io.realm.SyncCredentials (Realm Object Server login data); the server
// can't be had, so the credentials only name the user: custom(...) logs in as that identity.
package io.realm;

import java.util.Map;

public final class SyncCredentials {
    final String identity;

    private SyncCredentials(String identity) {
        this.identity = identity;
    }

    /**
     * Provider and userInfo are ignored; the token becomes the identity.
     */
    public static SyncCredentials custom(String token, String provider, Map<String, Object> userInfo) {
        if (token == null || token.isEmpty()) throw new IllegalArgumentException("Non-null 'token' required.");
        return new SyncCredentials(token);
    }
}
