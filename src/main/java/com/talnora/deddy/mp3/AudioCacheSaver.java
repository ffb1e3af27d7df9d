package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, replacing
 * the file whole, and answers SAVED, or ERROR when nothing is registered or the write fails. Every
 * answer carries the request's extras. AudioCacheService starts it with startForegroundService, so
 * it goes to the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground save, on AudioCacheService's "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes cache to the private file of name through a temporary copy, so a failed write
     * leaves the old file.
     */
    static void write(Context context, String name, AudioCacheMap cache) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(name));
        FileOutputStream out = file.startWrite();
        try {
            cache.writeTo(out);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.example.mp3.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(name);
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, name, cache);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // Answered with ERROR
            }
        }

        Intent reply = new Intent("com.example.mp3.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
