/*
 * Runs playlist load, expand and save jobs as an IntentService. Callers send command intents,
 * onHandleIntent handles them one at a time on the worker thread, and results go out as local
 * broadcasts carrying a filename, a playlist id or a status name. Each step is recorded by
 * setStatus, both in a field and in private SharedPreferences, so the static is…/readStatus checks
 * work without a service instance. The last loaded or expanded playlist is kept in a static field,
 * which expand and save then work on, so a load or setCurrentPlaylist must come first. Cancel
 * intents are caught in onStartCommand, which sets flags while the worker may still be busy.
 */
package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585019338_d5d713d9e2_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.example.player.mp3.Audioplayer_1585019338_d5d713d9e2.PlaylistManager.";
    private static final String COMMAND_PREFIX = ACTION_PREFIX + "action.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.example.player.mp3.PlaylistManager.extra.";

    /**
     * Compared with the filename extra in the expand branch to decide whether the save-after flag
     * is read at all.
     */
    private static final String NULL_STRING = "";

    private static final String ACTION_LOAD =
        COMMAND_PREFIX + "LOAD";

    private static final String ACTION_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND =
        COMMAND_PREFIX + "EXPAND";

    private static final String ACTION_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_SAVE =
        COMMAND_PREFIX + "SAVE";

    private static final String ACTION_ERROR =
        BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_CANCEL =
        COMMAND_PREFIX + "CANCEL";

    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that holds only the status under PREF_STATUS; the service writes it
     * and readStatus reads it from any ContextWrapper.
     */
    private static final String PREFS_NAME =
        "com.example.player.mp3.Audioplayer_1585019338_d5d713d9e2.PlaylistManager";

    private static final String PREF_STATUS =
        "STATUS";

    /**
     * Set on the main thread by onStartCommand and read by the worker thread, hence volatile; it
     * is never reset, so it lasts for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last status passed to setStatus; broadcasts send its name, and onDestroy checks
     * it so that a running save is not marked cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled from outside
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Shared by every instance and by static callers; set by successful load and expand broadcasts
     * or by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1585019338_d5d713d9e2_PlaylistManager() {
        super(Audioplayer_1585019338_d5d713d9e2_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * an intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audioplayer_1585019338_d5d713d9e2_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a PlaylistLoader to write it, moving the status to SAVING and then to
     * SAVED with a saved broadcast; a missing playlist or filename, or an IOException, gives
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the file loads, neither cancellation nor an error is reported,
     * and the age check passes. Every other path returns null and leaves the reason in the status
     * (STALE, NOT_FOUND, ERROR_LOADING) or in the loader's cancelled or error state.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        
        try {
            // Age is measured from before the load, so the time spent reading the file does not
            // count.
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            
            if (loader.isCancelled() || loader.hasError()) {
                return playlist;
            }

            long lastModified = loader.timestamp;
            // Example: a start of 10,000 and a timestamp of 4,000 give an age of 6,000; a max of
            // 5,000 makes this STALE, while a max of 0 skips the check and the playlist is built.
            long fileAge = startTime - lastModified;

            // A negative age means the stored time lies in the future
            if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent checks for cancellation, so
            // it is told even when the job is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * These checks read the persisted status, so they report the last state any instance wrote,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING
        );
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Falls back to UNKNOWN when no status was ever written; valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String serializedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(serializedStatus);
        }
        return status;
    }

    /**
     * The field is set first and the same name is then committed, so later broadcasts and outside
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast helper depends on it;
        // LocalBroadcastManager delivers only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; otherwise a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one command per call on the worker thread; an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Written before validation, so status readers see the job as soon as it starts.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 86,400,000 ms, which is one day.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Any of the three cancel signals turns the result into CANCELLED_LOADING with an
            // error broadcast, even when a playlist was built.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result is broadcast with the status that loadPlaylist left, such as STALE or
            // NOT_FOUND, so receivers can tell why.
            if (playlist == null) {
                broadcastPlaylistNotLoaded(filename);
            } else {
                broadcastPlaylistLoaded(playlist, filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // Builds a new playlist with the current one's id, name and metadata and the tracks
            // listed in four parallel string-array resources.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist currentPlaylist = Audioplayer_1585019338_d5d713d9e2_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String plid = currentPlaylist.id;
            // The four ids default to 0, which names no resource, and getStringArray throws
            // Resources.NotFoundException for that, so the intent must carry all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // The save flag is read unless the filename extra is empty; savePlaylist still rejects
            // a null filename with ERROR_SAVING.
            if (!NULL_STRING.equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // A cancel that arrived before the build ends the job here with CANCELLED_EXPANDING
            // and the playlist id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                playlist = null;
                return;
            } else if (currentPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = currentPlaylist.description;
                        expander.creationTime = currentPlaylist.creationTime;
                        expander.author = currentPlaylist.author;
                        expander.version = currentPlaylist.version;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // onStartCommand or onDestroy can cancel the expander during the build, so its flag is
            // checked afterwards.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plid);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist);
                // The broadcast also makes the expanded playlist the static current one; the
                // optional save below writes this same object.
                broadcastPlaylistExpanded(playlist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plid);
                return;
            }

            // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING, with its own broadcast.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist; when none was loaded or set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(Audioplayer_1585019338_d5d713d9e2_PlaylistManager.currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the loader and expander while the worker is still busy. The cancel intent still goes to
        // super and later reaches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Besides broadcasting, this makes the playlist the static current one that later expand and
     * save commands use.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name tells receivers which job and phase failed; the filename and playlist id are
     * added only when they are known.
     */
    private void broadcastError(String filename, String plid) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (plid != null) intent.putExtra(EXTRA_PLAYLIST_ID, plid);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the next
     * step or broadcast; a null prefs or editor skips the write.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

}
