// Stand-in for Realm Java's io.realm.log.RealmLog: holds the level Realm logs at. This stand-in
// writes no log of its own, so the level is only kept.
package io.realm.log;

public final class RealmLog {
    private static volatile int level = LogLevel.WARN;

    private RealmLog() {
    }

    public static void setLevel(int level) {
        RealmLog.level = level;
    }
}
