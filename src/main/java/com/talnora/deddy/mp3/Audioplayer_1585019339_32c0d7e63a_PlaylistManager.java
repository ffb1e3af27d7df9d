/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * request at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus through setStatus, which also writes it to shared preferences, so the static
 * query methods can read progress from any context. The loaded or expanded playlist is kept in a
 * static field, and a later save or expand works on that field, so it depends on an earlier load
 * or expand having set it. Cancel requests arrive in onStartCommand on the main thread and reach
 * the running request through volatile fields and the loader and expander state.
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

public class Audioplayer_1585019339_32c0d7e63a_PlaylistManager extends IntentService {

    /**
     * Calling the static getPrefix during class initialisation works because it only returns a
     * constant string.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extras use their own fixed prefix, not getPrefix, so senders and receivers must use these
     * exact keys.
     */
    private static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum playlist age when a load intent has no age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long ONE_DAY = 24L * 60L * 60L * 1000L;  // time difference in milliseconds
    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; load checks it after loading and expand checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Keeps the in-memory status, which broadcastError reports, and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    /**
     * Reads the same preferences file that storeStatus writes, returning UNKNOWN while no status
     * is stored; storeStatus stores name(), so valueOf turns it back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.talnora.deddy.mp3.Audioplayer_1585019339_32c0d7e63a.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.talnora.deddy.mp3.Audioplayer_1585019339_32c0d7e63a.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A maximum age of 0 makes loadPlaylist skip the age check, since 0 >= maxAgeMillisecs passes.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019339_32c0d7e63a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // always load, no matter how old
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * young enough. The age is measured from a time taken before load starts. Example: with
     * ONE_DAY and a timestamp two days old, age is 172,800,000 > 86,400,000, so the status becomes
     * STALE and null is returned. A timestamp in the future gives a negative age, which is STALE
     * too unless maxAgeMillisecs <= 0. A cancelled or failed load leaves the status as LOADING and
     * returns null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (null != playlistIo) {
            try {
                long now = System.currentTimeMillis();
                playlistIo.load(this, fileName);
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    long age = now - playlistIo.timestamp;
                    if (0 >= maxAgeMillisecs || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.notifyPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end at ERROR_SAVING with
     * an error broadcast. The return after a successful save keeps it from reaching those lines.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (null != playlist && null != fileName && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (null == playlistIo) {
                return;
            }
            try {
                playlistIo.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status so receivers can tell which failure happened; file name and
     * playlist id are added only when present.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getPrefix() {
        return "com.talnora.deddy.mp3.Audioplayer_1585019339_32c0d7e63a.PlaylistManager.";
    }

    /**
     * The string names the IntentService worker thread.
     */
    public Audioplayer_1585019339_32c0d7e63a_PlaylistManager() {
        super("Audioplayer_1585019339_32c0d7e63a_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the stored status, and onDestroy does not reset it, so they return the last
     * status written even when no request is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any onHandleIntent call; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader work is marked cancelled unless a save is in progress, so a save is left to
        // finish; the expander is cancelled in either case.
        if (PlaylistStatus.SAVING != status) {
            if (null != playlistIo && (playlistIo.isLoading() || playlistIo.isSaving())) {
                playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (null != expander && (expander.isExpanding() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time in arrival order.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; buildLoadIntent
                // always puts 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Cancellation wins even if a playlist was read; it is then not made current. The
                // expander checked here may be left over from an earlier expand request.
                if (cancelled || (null != playlistIo && playlistIo.isCancelled()) ||
                    (null != expander && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The playlist is made current before the broadcast goes out, so a receiver that
                // calls getCurrentPlaylist sees it.
                if (null != playlist) {
                    if (null != playlist) {
                        // Broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set current playlist.
                        setCurrentPlaylist(playlist);

                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast
                    Intent broadcast = new Intent();
                    // The status sent here can be STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader reported failure or cancellation without throwing.
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;

                // Expanding needs a current playlist from an earlier load or expand; without one
                // the request ends with ERROR_EXPANDING.
                Playlist curPlaylist = getCurrentPlaylist();
                if (null != curPlaylist) {
                    playlistId = curPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Callers must supply all four array resource ids; 0 is not a valid id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file name is null, which does not equal "", so it passes here;
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != curPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypesStr = resources.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's lists before expand
                            // gets the four resource arrays; build then yields the new playlist.
                            expander.tracks = curPlaylist.tracks;
                            expander.titles = curPlaylist.titles;
                            expander.descriptions = curPlaylist.descriptions;
                            expander.trackTypes = curPlaylist.trackTypes;

                            playlist = expander.expand(files, titles, descriptions, trackTypesStr).build();
                        }
                    }
                }

                // Catches a cancel that came in while expand was running.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (null != playlist) {

                    // If the playlist expander completed successfully, set status to expanded.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is handed curPlaylist, the playlist from before expansion,
                    // before the new one replaces it as current.
                    AudioService.notifyPlaylistExpanded(curPlaylist);

                    if (null != playlist) {
                        // Broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set current playlist.
                        setCurrentPlaylist(playlist);

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs on the same worker thread, so the status goes from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING before the next intent starts.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been set, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a running request
     * at once instead of waiting in the queue. The cancel intent is still passed to super and
     * queued, and onHandleIntent ignores it. stopSelf leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistIo) {
                    playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
