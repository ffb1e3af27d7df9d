package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map under that name
 * with AudioCacheService.registerCache and answers LOADED. A missing file answers FILE_NOT_FOUND
 * and an unreadable one ERROR. Every answer carries the request's extras, MERGE_AND_DELETE among
 * them when present.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache file of name, as AudioCacheSaver writes it, into a map with no listeners.
     */
    static AudioCacheMap read(Context context, String name) throws IOException {
        InputStream in = new AtomicFile(context.getFileStreamPath(name)).openRead();
        try {
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String name = intent.getStringExtra("com.example.mp3.extra.FILENAME");
        try {
            final AudioCacheMap cache = read(this, name);

            // Registered on the main thread, where AudioCacheService uses the registry.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AudioCacheService.registerCache(name, cache);
                    broadcast(intent, "LOADED");
                }
            });
        } catch (FileNotFoundException e) {
            broadcast(intent, "FILE_NOT_FOUND");
        } catch (IOException | IllegalArgumentException e) {
            broadcast(intent, "ERROR");
        }
    }

    private void broadcast(Intent request, String result) {
        Intent intent = new Intent("com.example.mp3.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
