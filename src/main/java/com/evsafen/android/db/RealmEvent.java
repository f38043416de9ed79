package com.evsafen.android.db;

import org.jetbrains.annotations.NotNull;

/**
 * Various realm events inside the app
 *
 */
public class RealmEvent {
    /**
     * Identifies what the event asks listeners to do.
     */
    public final Kind kind;

    /** Various RealmEvent kinds */
    public enum Kind {
        /** Realm has to be reloaded */
        RELOAD_REALM,
    }

    /**
     * Create basic event kind
     *
     * @param kind Kind
     */
    public RealmEvent(@NotNull Kind kind) {
        this.kind = kind;
    }
}
