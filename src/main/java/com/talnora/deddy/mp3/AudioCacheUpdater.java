package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. AudioCacheService
 * starts it with startForegroundService when FileDownloader reports DOWNLOADED for a download
 * started under another cache file. On item KEY it sets the file name of PATH, available and
 * DOWNLOADED, in the map registered under AUDIO_CACHE_FILENAME or else in the one read from that
 * file (a new map if there is none), and writes the file. Answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private static void setDownloaded(AudioCacheMap cache, Intent request) {
        String key = request.getStringExtra("com.example.mp3.extra.KEY");
        cache.setFileName(key, new File(request.getStringExtra("com.example.mp3.extra.PATH")).getName());
        cache.setAvailable(key, true);
        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
    }

    /**
     * A registered map may be in use by AudioCacheService, so it is changed here, on the main
     * thread; the worker then only writes it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));

        AudioCacheMap cache = AudioCacheService.getCache(intent.getStringExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME"));
        if (cache != null) {
            setDownloaded(cache, intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, name);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }

                setDownloaded(cache, intent);
            }

            AudioCacheSaver.write(this, name, cache);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.example.mp3.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
