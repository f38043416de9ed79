// Stand-in for Realm Java's io.realm.SyncSession (the link of a synchronized realm to the Realm
// Object Server). The server can't be had and the local file is its copy: the session is active
// while its user is logged in, uploads and downloads are complete at once.
package io.realm;

public class SyncSession {
    private final SyncConfiguration configuration;

    SyncSession(SyncConfiguration configuration) {
        this.configuration = configuration;
    }

    SyncConfiguration configuration() {
        return configuration;
    }

    public State getState() {
        return configuration.user().isLoggedIn() ? State.ACTIVE : State.INACTIVE;
    }

    /**
     * Returns at once, unlike Realm, which blocks until the server's changes are downloaded.
     */
    public void downloadAllServerChanges() throws InterruptedException {
    }

    public void uploadAllLocalChanges() throws InterruptedException {
    }

    /** The listener is told at once that every upload is complete. */
    public void addUploadProgressListener(ProgressMode mode, ProgressListener listener) {
        if (mode == null) throw new IllegalArgumentException("Non-null 'mode' required.");
        if (listener == null) throw new IllegalArgumentException("Non-null 'listener' required.");
        listener.onChange(new Progress(0, 0));
    }

    public enum State {
        INACTIVE,
        ACTIVE
    }

    public interface ErrorHandler {
        void onError(SyncSession session, ObjectServerError error);
    }
}
