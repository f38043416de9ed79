// Stand-in for Realm Java's io.realm.Progress (upload/download progress of a SyncSession).
package io.realm;

public class Progress {
    private final long transferredBytes;
    private final long transferableBytes;

    Progress(long transferredBytes, long transferableBytes) {
        this.transferredBytes = transferredBytes;
        this.transferableBytes = transferableBytes;
    }

    public boolean isTransferComplete() {
        return transferredBytes >= transferableBytes;
    }
}
