/*
 * Runs as an Android service that owns one current in-memory AudioCacheMap of audio items keyed by
 * source URI, and serves callers through bound AudioCacheController calls or action intents. It
 * does the work by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services with intents, then reacts to their local broadcasts in four inner
 * receivers that update item statuses and send the service's own AudioCache broadcasts. Shared
 * state ties these together: currentFile and currentCache, a static registry of caches by file
 * name, the savingFile and loadingFile guards, and the pendingDownloads set with the
 * activeDownloads counter that controls the foreground notification. onCreate must run first,
 * because it creates the broadcast manager, the first cache and the receivers. Status changes
 * stamp lastModifiedTime, and a save completion copies its start time into lastSavedTime, which
 * together decide whether a save is needed.
 */
package com.talnora.deddy.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance; started clients send the actions
 * handled in onStartCommand, and both paths work on the same currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Private SharedPreferences file that holds only the not-found flags written by markNotFound
     * and read by mergeCacheFile.
     */
    private static final String PREFERENCES_FILE = "AudioCacheService";

    /**
     * Used as the notification channel id created in onCreate and as the channel of the shared
     * download notification builder, so both must stay equal.
     */
    private static final String CACHE_ID = "audio_cache";

    /**
     * Key prefix for not-found flags; for a cache file named "list1" the stored boolean key is
     * "notfound_list1".
     */
    private static final String NOT_FOUND_PREFERENCE = "notfound_";

    /**
     * Passed as the first AudioCacheMap constructor argument wherever this service creates a fresh
     * cache, in onCreate and switchToFile.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * An empty currentFile means no cache file has been selected yet, which makes selectCacheFile
     * merge the in-memory items into the chosen file's cache instead of saving them under a name.
     */
    private String currentFile = "";
    /**
     * Target of every per-item delegating method; it is null before onCreate and after onDestroy,
     * and the delegating methods then return empty defaults or do nothing.
     */
    private AudioCacheMap currentCache;

    // File currently being saved by AudioCacheSaver
    private String savingFile;

    // File currently being loaded by AudioCacheLoader
    private String loadingFile;

    // Which file to load after save
    private String pendingFile = "";

    /**
     * External listener that cacheListener notifies after it sends the STATUS_CHANGE broadcast,
     * but only when the field is non-null.
     */
    private AudioCacheController.StatusListener listener;
    /**
     * Stamped by cacheListener on each status change and by loader results; isDirty compares it
     * with lastSavedTime.
     */
    private long lastModifiedTime;
    private long lastSavedTime;

    // When the save of savingFile was started
    private long savingStartTime;

    /**
     * Created lazily and set back to null whenever it becomes empty, so null means no download is
     * pending and each reader has to check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Raised once per foreground notification shown by download and lowered by finishing events;
     * each decrement site clamps it at zero and, on reaching zero, saves the cache if dirty and
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Assigned in onCreate; each broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is null while unregistered; onCreate registers only null ones and
     * onDestroy unregisters and nulls them, so a receiver is not registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so it outlives any service instance; created lazily as a ConcurrentHashMap by
     * registerCache, and onDestroy detaches this instance's listeners from every entry.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each call counts as one more active download; startForeground with the same notification id
     * replaces the shown notification, so concurrent downloads share a single one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored; a null cache removes the name, otherwise the cache is
     * stored or replaces the previous entry under that name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (((fileName != null) && (fileName.length() > 0)) && (caches != null)) {
            return caches.get(fileName);
        }

        return null;
    }

    /**
     * apply() writes the flag asynchronously; once set, mergeCacheFile will not ask the loader to
     * merge this file again.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFERENCE + fileName, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * A request for the file already being saved is dropped, so at most one save per file name is
     * in flight at a time from this service.
     */
    private void startSaver(String fileNameToSave, AudioCacheMap cacheToSave) {
        if ((fileNameToSave != null) && (fileNameToSave.length() > 0)
                && (cacheToSave != null)
                && (!fileNameToSave.equals(savingFile))) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The cache is placed in the static registry under the same name the saver intent
            // carries.
            registerCache(fileNameToSave, cacheToSave);
            saverIntent.putExtra("com.example.mp3.extra.FILENAME", fileNameToSave);
            // Set before starting the saver because AudioCacheSaverReceiver accepts only results
            // whose file name equals savingFile.
            savingFile = fileNameToSave;
            // Recorded here because the SAVED handler copies it into lastSavedTime, so changes
            // made after this moment keep the cache dirty.
            savingStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * With no registered cache for the file, a fresh one becomes current at once, receiving the
     * items of the cache being left when asked, and the file's contents arrive later through the
     * loader's LOADED broadcast. With a registered cache, that cache is adopted and, when asked,
     * first receives the items of the cache being left.
     */
    private void switchToFile(String file, boolean mergeCurrentIntoCache) {
        AudioCacheMap cache = getCache(file);
        if (cache == null) {
            // This is a new cache
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            // The status listener is attached separately from the file listener given to the
            // constructor, so status changes mark the new cache dirty and are broadcast.
            currentCache.listener = cacheListener;

            // Keep the items of the cache being left when asked
            if (mergeCurrentIntoCache && (previousCache != null)) {
                currentCache.mergeFrom(previousCache);
            }

            // Load the new cache (asynchronously) from file
            registerCache(file, currentCache);
            loadFile(file);
        } else {
            // Reuse the registered cache
            cache.audioFileListener = mapListener;
            cache.listener = cacheListener;

            // If we already have a current cache with items, merge it first
            if (mergeCurrentIntoCache) {
                // The identity check skips merging a cache into itself, as when the file's
                // registered cache is already the current one.
                if ((currentCache != null) && (cache != currentCache)) {
                    cache.mergeFrom(currentCache);
                }
            }

            currentCache = cache;
        }
        // Updated in both branches, after currentCache, so both fields describe the same file when
        // the method returns.
        currentFile = file;
    }

    /**
     * Called when the last active download finishes and from onDestroy; a clean cache starts no
     * save.
     */
    private void saveCurrentCache() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * Sent by download when the requested item is already on disk, in place of starting a
     * downloader.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mp3.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With a change at time 1000 and a save that started at 900, 1000 > 900 so the cache is dirty;
     * after a save that started at 1200 completes, lastSavedTime is 1200 and the cache is clean.
     */
    private boolean isDirty() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * The builder is created once and reused; setters called on it stay in effect, so each build
     * carries every value set by earlier download and progress updates unless overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CACHE_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Registers and saves currentCache under the given name, whatever file currentCache was loaded
     * from; startSaver ignores an empty or null name.
     */
    private void saveFile(String file) {
        startSaver(file, currentCache);
    }

    /**
     * Turns deletion outcomes reported by an AudioCacheMap into a DELETED broadcast on success or
     * an ERROR broadcast with a formatted message on failure.
     */
    private AudioCacheMap.AudioFileListener mapListener = new AudioCacheMap.AudioFileListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Every status change stamps lastModifiedTime before anything else, which is what makes
     * isDirty report unsaved changes.
     */
    private AudioCacheController.StatusListener cacheListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.mp3.extra.STATUS", status.name());
            intent.putExtra("com.example.mp3.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * ArraySet keeps one entry per URI, so tracking the same URI again from download and from the
     * DOWNLOADING event adds nothing.
     */
    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * A second request for the file already loading is dropped; the result arrives through
     * AudioCacheLoaderReceiver, which clears loadingFile on LOADED, CANCELLED, FILE_NOT_FOUND or
     * ERROR for that file.
     */
    final void loadFile(String file) {
        if ((file != null) && (file.length() > 0)) {
            if (!file.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.mp3.extra.FILENAME", file);
                loadingFile = file;

                startService(loaderIntent);

                // A pending load for this same file is now satisfied, so it is cleared to avoid a
                // second load after the next save result.
                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Each of these setters does nothing when there is no current cache.
     */
    public final void setSeconds(String key, int seconds) {
        if (currentCache != null) {
            currentCache.setSeconds(key, seconds);
        }
    }

    public final void setSecondsAndStatus(String key, int seconds, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setSecondsAndStatus(key, seconds, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setAvailable(String key, boolean available) {
        if (currentCache != null) {
            currentCache.setAvailable(key, available);
        }
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started;
     * returns false for a missing cache, a null or empty URI, or storage that is not writable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If download request is already pending, then just return
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Initiate download or return if not needed
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Only without overwrite is the on-disk copy reused; a downloaded entry whose file is
            // gone from disk falls through to a new download.
            if (!overwrite) {
                if (currentCache.isDownloaded(fromUri)) {
                    String toFile = currentCache.getFilePath(fromUri);
                    File file = new File(toFile);
                    if (file.exists()) {
                        // Setting READY stamps lastModifiedTime through cacheListener, so the
                        // cache becomes dirty even though nothing was downloaded.
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toFile);
                        return true;
                    }
                }
            }

            if (StorageHelper.isWritable()) {
                // QUEUED is set before the downloader starts, which is the state cancelDownload
                // later requires.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Make sure the output folder exists
                File file = new File(currentCache.getFolder());
                // The result of mkdirs is not checked; an existing folder is fine.
                file.mkdirs();

                // The downloader always gets false for OVERWRITE; the overwrite parameter only
                // decides whether the already-in-cache shortcut above is taken.
                boolean alwaysOverwrite = false;
                String toFile = currentCache.generateFileName(fromUri);
                // The generated name is stored before TO_PATH is built, so getFilePath returns the
                // new target path.
                currentCache.setFileName(fromUri, toFile);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.mp3.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.example.mp3.extra.TO_PATH", currentCache.getFilePath(fromUri));
                downloaderIntent.putExtra("com.example.mp3.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.mp3.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file name; FileDownloaderReceiver
                // compares it with currentFile to decide whether a result belongs to the current
                // cache.
                downloaderIntent.putExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.example.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.example.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.example.mp3.extra.OVERWRITE", alwaysOverwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder().setContentText("")
                        .build();

                // The foreground notification is shown and activeDownloads raised before the
                // downloader starts, so the finishing event always finds the count it lowers.
                showForegroundNotification(notification);

                startService(downloaderIntent);

                // Tracking makes further requests for this URI return early until a DOWNLOADED,
                // CANCELLED or ERROR event removes it.
                trackPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    @Override
    public final String getFolder() {
        // Returns an empty string when no cache exists.
        if (currentCache != null) {
            return currentCache.getFolder();
        } else {
            return "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when the failing file is not
     * reported.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE; the result is handled in
     * the merge branch of AudioCacheLoaderReceiver. The argument must not be null, since length()
     * is called on it directly.
     */
    public final void mergeCacheFile(String file) {
        if (file.length() > 0) {
            // If we have already tried to load this file and it's not found, do nothing
            boolean notFound = false;

            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

                if (prefs != null) {
                    notFound = prefs.getBoolean(NOT_FOUND_PREFERENCE + file, false);
                }
            }

            // Skipped for files already flagged not found and for the current file, which would
            // otherwise be merged into itself.
            if (!notFound && !file.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.mp3.extra.FILENAME", file);
                loaderIntent.putExtra("com.example.mp3.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
        }
    }

    final void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.mp3.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Three cases: the same file keeps the current cache; no current file merges the in-memory
     * items into the target; otherwise the current cache is saved under its name and the target
     * replaces it. For current "a" and target "b", "a" is registered and saved, then
     * switchToFile("b", false) runs.
     */
    public final void selectCacheFile(String file) {
        if (file.length() > 0) {
            if (currentCache != null) {
                // If we have a current file cache in memory
                if (file.equals(currentFile)) {
                    // If it's the same file, then just keep it
                    return;
                } else if ((currentFile == null) || (currentFile.length() <= 0)) {
                    // No current file: switch to the target and merge
                    // the current cache into the target cache
                    switchToFile(file, true);

                    return;
                } else {
                    // Register and save the current cache before switching away from it
                    registerCache(currentFile, currentCache);
                    saveFile(currentFile);
                }
            }

            // Switch to the target cache without merging
            switchToFile(file, false);
        }
    }

    /**
     * Null checks come first because pendingDownloads is null whenever nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as a CANCELLED event
     * handled in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = currentCache.getStatus(fromUri);

            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                final Intent intent = new Intent("com.example.mp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.mp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns true once a downloaded item is found, even though the file deletion finishes later
     * in DeleteFilesTask; it returns false when there is no cache, an empty URI, unwritable
     * storage or an item not marked downloaded.
     */
    public final boolean deleteDownload(final String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (StorageHelper.isWritable()) {
                if (currentCache.isDownloaded(fromUri)) {
                    final String toPath = currentCache.getFilePath(fromUri);
                    if ((toPath != null) && (toPath.length() > 0)) {
                        File file = new File(toPath);

                        if (file.exists()) {
                            // The cache is captured so the callback updates the cache that owned
                            // the file, even if currentCache is switched before the deletion
                            // completes.
                            final AudioCacheMap cache = currentCache;
                            DeleteFilesTask deleteTask = new DeleteFilesTask(new DeleteFilesTask.Callback() {
                                @Override
                                public void onComplete(boolean deleted) {
                                    if (deleted) {
                                        cache.setAvailable(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);

                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            deleteTask.execute(toPath);
                        } else {
                            // A file already missing from disk is not deleted; the entry is reset
                            // to unavailable and READY at once, and no DELETED broadcast is sent.
                            currentCache.setAvailable(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current cache.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean contains(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isDownloaded(String targetUrl) {
        if (currentCache != null) {
            return currentCache.isDownloaded(targetUrl);
        } else {
            return false;
        }
    }

    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    public final String getFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    /**
     * LOADED is sent after a normal load of the current file and after a successful merge.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A new binder wrapping this service is returned for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * On Android O and later a low-importance channel is created before any download notification
     * uses CACHE_ID, hidden on the lock screen and without badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CACHE_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing cache or the AudioCacheMap.EMPTY value is replaced with a fresh cache, so
        // currentCache is usable right after onCreate.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }

        // Attached even when a cache already existed, so its status changes stamp lastModifiedTime
        // and are broadcast.
        currentCache.listener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.mp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mp3.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.mp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.mp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.mp3.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing savingFile here means a leftover name cannot make startSaver skip a
                // save.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.mp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.mp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.mp3.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Clearing loadingFile here means a leftover name cannot make loadFile skip a
                // load.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.mp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.mp3.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are removed first so no worker result touches currentCache while the service is
     * being torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before currentCache is nulled, because startSaver needs the cache and a dirty
        // cache would otherwise lose its changes.
        saveCurrentCache();

        if (currentCache != null) {
            currentCache.listener = null;
            currentCache.audioFileListener = null;
        }

        if (caches != null) {
            // Only listeners that point at this instance are cleared, so caches left in the static
            // registry stop calling into the destroyed service.
            for (AudioCacheMap cache : caches.values()) {
                if (cache.listener == cacheListener) {
                    cache.listener = null;
                }
                if (cache.audioFileListener == mapListener) {
                    cache.audioFileListener = null;
                }
            }
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * getAction() is used without a null check, so every start intent must carry an action;
     * unknown actions do nothing and the service is not restarted by the system.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.mp3.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.example.mp3.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.example.mp3.extra.FILENAME");
            // A missing file name falls back to currentFile; if both are empty, saveFile gets an
            // empty or null name and startSaver does nothing.
            if ((file == null) || (file.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    file = currentFile;
                }
            }

            // With ONLY_IF_CHANGED a clean cache is not saved; without it a save is requested
            // regardless of isDirty.
            boolean check = intent.getBooleanExtra("com.example.mp3.extra.ONLY_IF_CHANGED", false);
            if (!check || isDirty()) {
                saveFile(file);
            }
        } else if (action.equals("com.example.mp3.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.example.mp3.extra.FILENAME");
            if ((file == null) || (file.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    file = currentFile;
                }
            }

            // Don't check whether it's dirty, just load it - load from file
            loadFile(file);
        } else if (action.equals("com.example.mp3.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.mp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.mp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.mp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mp3.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.mp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");

            deleteDownload(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the five downloader actions; isCurrent is computed once from the intent's cache file
     * name, and an event is applied to currentCache when it is tagged with the current file or its
     * URI is already a key in currentCache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (cacheFilename != null) && cacheFilename.equals(currentFile);

            if ("com.example.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // currentCache is dereferenced without a null check, so this assumes the
                    // receiver is only registered while currentCache exists, between onCreate and
                    // onDestroy.
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.mp3.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Re-tracking marks the URI pending for this instance, so later download
                        // requests return early until the download finishes.
                        trackPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.mp3.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.mp3.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.mp3.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.example.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Only downloads counted by this service, tagged current or still pending, lower
                // activeDownloads.
                boolean decrementActiveDownloads = false;

                String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.mp3.extra.TO_PATH");
                        // Availability is set before the status so listeners notified of
                        // DOWNLOADED already see the item as available.
                        currentCache.setAvailable(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.mp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mp3.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled autoplay PendingIntent is ignored; the download
                                    // is still recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore exception
                                }
                            }
                        }

                        if (isCurrent || isPendingDownload(fromUri)) {
                            decrementActiveDownloads = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // When the last counted download finishes the cache is saved if dirty and
                        // the foreground notification removed; with two downloads the first
                        // completion takes the count from 2 to 1 and keeps the foreground.
                        if (decrementActiveDownloads) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is handed to AudioCacheUpdater
                    // with the original extras plus cache name, key and path; this also runs when
                    // the URI was updated in currentCache above.
                    if (!isCurrent) {
                        String filename = intent.getStringExtra("com.example.mp3.extra.TO_PATH");
                        if ((cacheFilename != null) && !cacheFilename.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (filename != null) && !filename.isEmpty()) {
                            // Let the updater service mark the download in the other cache
                            final Intent updaterIntent = new Intent("com.example.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.example.mp3.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.mp3.extra.PATH", filename);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // The file name shown is the part after the last '/', else after the last '\\';
            // "/sdcard/music/x.mp3" shows "x.mp3" and a path with no separator is shown whole.
            if ("com.example.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.example.mp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.mp3.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.mp3.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }

                            if (slash >= 0) {
                                filename = toPath.substring(slash + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // Byte counts are cast to int for setProgress; a total of 0 comes from a
                        // missing TOTAL_BYTES extra.
                        Notification notification = getNotificationBuilder().setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.example.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled. Mark as not downloaded
                String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        // CANCELLED is set for any matching item, but the counter and pending set
                        // change only for downloads counted by this service.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A non-empty message is forwarded with the URI as FILE; otherwise the generic error
            // with an empty FILE is sent.
            if ("com.example.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.example.mp3.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.mp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.mp3.extra.FILE", fromUri);
                            errorIntent.putExtra("com.example.mp3.extra.ERROR_MESSAGE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; MERGE_AND_DELETE results merge another cache file into the current
     * one, while normal results are accepted only for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.example.mp3.extra.FILENAME");
                if ((file != null) && (file.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.mp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean cacheLoaded = false;
                        // A merge result for the current file is ignored, so a cache is never
                        // merged into itself this way.
                        if ((file != null) && (file.length() > 0) && !file.equals(currentFile)) {
                            AudioCacheMap cache = getCache(file);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.audioFileListener = mapListener;
                                    cache.listener = cacheListener;

                                    // The loaded cache receives the current items and then becomes
                                    // current, keeping the loaded entries plus whatever was in
                                    // memory.
                                    if ((cache != currentCache) && (currentCache != null)) {
                                        cache.mergeFrom(currentCache);
                                    }

                                    currentCache = cache;
                                    // The adopted cache is registered under currentFile, the name
                                    // it is now saved under; an empty currentFile is ignored by
                                    // registerCache.
                                    registerCache(currentFile, currentCache);
                                }

                                // Cache loaded. Attempt to delete the cache file
                                final File fileToDelete = getFileStreamPath(file);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    DeleteFilesTask deleteTask = new DeleteFilesTask(new DeleteFilesTask.Callback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Flagging the merged file as not found stops mergeCacheFile from
                                // requesting it again after its file is deleted.
                                markNotFound(AudioCacheService.this, file);

                                if ((file != null) && (file.length() > 0) && (caches != null)) {
                                    // The old name is dropped from the registry; the same object
                                    // stays registered under currentFile.
                                    caches.remove(file);
                                }

                                cacheLoaded = true;
                            }
                        }

                        if (cacheLoaded) {
                            // Stamped so the merged result counts as unsaved and the next
                            // saveCurrentCache writes it.
                            lastModifiedTime = System.currentTimeMillis();

                            broadcastLoaded(file);
                        }
                    } else {
                        // Results for a file that is no longer current are dropped and loadingFile
                        // is left unchanged.
                        if (file.equals(currentFile)) {
                            // If the loaded file has a registered cache other than currentCache,
                            // the in-memory items are merged into it and it is adopted; when it is
                            // already currentCache nothing is merged.
                            switchToFile(file, true);

                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastModifiedTime = System.currentTimeMillis();

                            broadcastLoaded(file);

                            // Cleared last, so a later loadFile for the same name is accepted
                            // again.
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.example.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Load was cancelled
                // Send a cancelled broadcast with filename
                // Broadcast will be ignored if not loading that file
                String fileName = intent.getStringExtra("com.example.mp3.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if ("com.example.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Cache file not found: remember it when merging,
                // otherwise report an error if loading that file
                String fileName = intent.getStringExtra("com.example.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.mp3.extra.MERGE_AND_DELETE", false);
                // During a merge a missing file is only flagged; no error is broadcast because the
                // merge was optional.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.example.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Load failed: report an error if loading that file
                // and not merging
                String fileName = intent.getStringExtra("com.example.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.mp3.extra.MERGE_AND_DELETE", false);
                // Merge failures are not reported and do not change loadingFile.
                if (!mergeAndDelete) {
                    if ((fileName != null) && (fileName.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from other cache files;
     * activeDownloads is lowered only for keys still pending in this service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.mp3.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.mp3.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.mp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.mp3.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore any exceptions
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        // isPendingDownload returned true, so pendingDownloads is non-null here.
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // A key not pending here is still broadcast as downloaded, but the counter
                        // is left unchanged.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.example.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.mp3.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.mp3.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes is accepted only for savingFile, clears it, and then starts
     * any load waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.example.mp3.extra.FILENAME");
                // Results for a file other than the one being saved are ignored. lastSavedTime is
                // taken from when the save started, so changes made during the write stay dirty.
                if ((file != null) && (file.equals(savingFile))) {
                    lastSavedTime = savingStartTime;

                    Intent saverIntent = new Intent();
                    saverIntent.setAction("com.example.mp3.AudioCache.broadcast.SAVED");
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra("com.example.mp3.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(saverIntent);

                    // Cleared so startSaver accepts a later save of the same file.
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        // loadFile clears pendingFile itself when the names match; the explicit
                        // reset after it covers the case where the load was skipped because the
                        // file was already loading.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.example.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Save was cancelled
                // Send a cancelled broadcast with filename
                // Broadcast will be ignored if not saving that file
                String fileName = intent.getStringExtra("com.example.mp3.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    broadcastCancelled(fileName);
                    // No save time is recorded on cancel, so the cache stays dirty and a later
                    // saveCurrentCache tries again.
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.example.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Save failed
                // Send an error broadcast
                // Broadcast will be ignored if not saving that file
                String fileName = intent.getStringExtra("com.example.mp3.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    broadcastError();
                    // As with cancel, lastSavedTime is not updated, so unsaved changes remain
                    // dirty.
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
}
