// Stand-in for Realm Java's io.realm.SyncManager: the sessions of the synchronized realms, one per
// realm file, for users logged in. The Realm Object Server can't be had (see SyncSession).
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SyncManager {
    private static final Map<String, SyncSession> SESSIONS = new LinkedHashMap<>();
    private static SyncSession.ErrorHandler defaultSessionErrorHandler;

    private SyncManager() {
    }

    public static synchronized SyncSession getSession(SyncConfiguration syncConfiguration) {
        if (syncConfiguration == null) throw new IllegalArgumentException("A non-empty 'syncConfiguration' is required.");
        if (!syncConfiguration.user().isLoggedIn()) {
            throw new IllegalStateException("No SyncSession: the user " + syncConfiguration.user().getIdentity() + " is logged out.");
        }
        String path = syncConfiguration.file().getAbsolutePath();
        SyncSession session = SESSIONS.get(path);
        if (session == null || session.configuration().user() != syncConfiguration.user()) {
            session = new SyncSession(syncConfiguration);
            SESSIONS.put(path, session);
        }
        return session;
    }

    /** Kept for sessions; none ever reports an error, as there is no server. */
    public static synchronized void setDefaultSessionErrorHandler(SyncSession.ErrorHandler errorHandler) {
        defaultSessionErrorHandler = errorHandler;
    }

    static synchronized List<SyncSession> sessionsOf(SyncUser user) {
        List<SyncSession> sessions = new ArrayList<>();
        for (SyncSession session : SESSIONS.values()) {
            if (session.configuration().user() == user) sessions.add(session);
        }
        return sessions;
    }
}
