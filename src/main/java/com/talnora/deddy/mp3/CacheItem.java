package com.talnora.deddy.mp3;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache folder, whether that file is
 * available, the download status and a position in seconds.
 */
public class CacheItem {

    /**
     * Download status of an item. The names are broadcast in STATUS_CHANGE.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String fileName = "";
    boolean available;
    Status status = Status.READY;
    int seconds;

    CacheItem() {
    }

    /**
     * Copies another item, so a caller never holds an item the map still changes.
     */
    CacheItem(CacheItem other) {
        fileName = other.fileName;
        available = other.available;
        status = other.status;
        seconds = other.seconds;
    }

    /**
     * Returns a new item with no file, not available, READY and 0 seconds: the value for a key the
     * cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
