/*
 * Stand-in for the download engine's progress model.
 */
package download.engine.core.model;

public final class DownloadStatus {
    private final long downloaded;
    private final long total;

    public DownloadStatus(long downloaded, long total) {
        this.downloaded = downloaded;
        this.total = total;
    }

    /** Bytes downloaded so far. */
    public long getDownloadedBytes() {
        return downloaded;
    }

    /** Percent done, 0 to 100; 0 while the total is unknown. */
    public long getPercent() {
        return total > 0 ? downloaded * 100 / total : 0;
    }

    /** Total bytes, or -1 when the server does not say. */
    public long getTotalBytes() {
        return total;
    }
}
