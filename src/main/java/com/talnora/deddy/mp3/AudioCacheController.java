package com.talnora.deddy.mp3;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService: the cache items keyed by source URI, their
 * downloads, and which cache file is current.
 */
public interface AudioCacheController {

    /**
     * Told of every status set on an item, with the item's key (its source URI).
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getFolder();

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void selectCacheFile(String file);
}
