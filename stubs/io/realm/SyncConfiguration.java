// Stand-in for Realm Java's io.realm.SyncConfiguration (a realm synchronized with the Realm Object
// Server). The server can't be had: the realm is a local file, under
// <files>/realm-object-server/<user identity>/, that stands for the server's copy.
package io.realm;

import java.io.File;
import java.util.Collections;
import java.util.Set;

public class SyncConfiguration extends RealmConfiguration {
    private final SyncUser user;

    private SyncConfiguration(File directory, String fileName, Set<Class<?>> modelClasses, SyncUser user) {
        super(directory, fileName, 0, null, false, null, modelClasses);
        this.user = user;
    }

    SyncUser user() {
        return user;
    }

    public static final class Builder {
        private final SyncUser user;
        private final File directory;
        private String fileName = DEFAULT_REALM_NAME;
        private Set<Class<?>> modelClasses = Collections.emptySet();

        public Builder(SyncUser user, String uri) {
            if (user == null) throw new IllegalArgumentException("Non-null `user` required.");
            if (uri == null || uri.isEmpty()) throw new IllegalArgumentException("Non-empty 'uri' required.");
            this.user = user;
            // The uri is only checked, never used for the path, so all of a user's realms share
            // this folder; Realm builds the path from the uri.
            this.directory = new File(new File(Realm.defaultDirectory(), "realm-object-server"), user.getIdentity());
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modelClasses = classesOf(baseModule, additionalModules);
            return this;
        }

        /** No server, so no certificate to check. */
        public Builder disableSSLVerification() {
            return this;
        }

        /** The local file is the server's copy: there is nothing to wait for. */
        public Builder waitForInitialRemoteData() {
            return this;
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            fileName = filename;
            return this;
        }

        /** No server, so no session errors. */
        public Builder errorHandler(SyncSession.ErrorHandler errorHandler) {
            if (errorHandler == null) throw new IllegalArgumentException("Non-null 'errorHandler' required.");
            return this;
        }

        public SyncConfiguration build() {
            return new SyncConfiguration(directory, fileName, modelClasses, user);
        }
    }
}
