/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts and records a PlaylistStatus in private shared
 * preferences so other components can poll it through the static getStatus helpers. A LOAD reads a
 * saved playlist, may reject it as stale, and stores it in the static currentPlaylist. An EXPAND
 * appends tracks named by four string-array resources to that playlist, replaces it and may save
 * it afterwards. A SAVE writes currentPlaylist to a file. CANCEL is acted on in onStartCommand on
 * the main thread, where it sets the volatile cancelled flag and cancels the live loader or
 * expander so the worker sees it mid-task.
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

public class Audioplayer_1585019332_392ddc151c_PlaylistManager extends IntentService {
    /**
     * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader and expander in progress, kept so a cancel from the main thread can reach them;
     * each load or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL and never cleared, so any later LOAD or EXPAND handled by this same instance
     * also reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every instance in the process and by callers through getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE work on whatever it holds when they run, and it stays
     * null until a load succeeds or a caller sets it.
     */
    static private Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Common prefix of the action and broadcast names; the extra keys use their own fixed prefix
     * instead.
     */
    public static String getActionPrefix() {
        return "com.talnora.deddy.mp3.Audioplayer_1585019332_392ddc151c.PlaylistManager.";
    }

    static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static private final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static private final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
    static private final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_MAX_AGE_MILLISECS =
            "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * IntentService needs a worker name; status starts UNKNOWN until the first request sets it.
     */
    public Audioplayer_1585019332_392ddc151c_PlaylistManager() {
        super(Audioplayer_1585019332_392ddc151c_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Unlike a LOAD intent without the age extra, this one accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585019332_392ddc151c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of zero turns off the staleness check:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist or null; on null the status says why (NOT_FOUND, STALE or
     * ERROR_LOADING), except that a cancelled or erroring loader leaves the status as the caller
     * set it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxSaveAgeMilliseconds) {
        Playlist result = null;
        if (null != (loader = new Playlist.PlaylistLoader())) {
            try {
                // Taken before the read, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // Example: with a limit of 86400000 and a file saved 90000000 ms before now,
                    // age 90000000 exceeds the limit and the result is STALE; a timestamp later
                    // than now gives a negative age and is also STALE.
                    if (maxSaveAgeMilliseconds > 0L && (age < 0L || age > maxSaveAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last persisted by setStatus from the same preferences file, so any
     * component can ask without a service instance; UNKNOWN when nothing is stored. A stored name
     * that is no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.talnora.deddy.mp3.Audioplayer_1585019332_392ddc151c.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Because the status comes from preferences, this reflects the last status written by any
     * instance, even one destroyed mid-task.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; success returns early after SAVED and
     * its broadcast, and every other path, including a failed save, falls through to ERROR_SAVING
     * and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (null != playlist && null != playlistFilename &&
                !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here lets onDestroy see that a save is running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Keeps the field and the persisted copy in step; the field must be set before broadcastError,
     * which copies it into the intent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.talnora.deddy.mp3.Audioplayer_1585019332_392ddc151c.PlaylistManager",
                MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are optional and are left off when null; the status extra always
     * comes from the current field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers need this; onCreate runs before any onHandleIntent call, so it is
        // set in time.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, so a save is
        // left to finish; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && null != loader &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, saved playlists older than 86400000 ms (24 hours) are
                // rejected as STALE; createLoadIntent passes 0 to turn the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails at once; when it was null the error broadcast
                // carries no filename extra.
                if (null == playlistFilename || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist loaded = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked first, so a playlist that loaded before the cancel
                    // arrived is dropped, not published.
                    if (cancelled || null != loader && loader.isCancelled() ||
                            null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (null != loaded) {
                        if (null != loaded) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Receivers learn the reason from the status extra, such as NOT_FOUND or
                        // STALE.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the static current playlist; without one the request ends in
                // ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    Playlist expanded = null;
                    // Kept so error broadcasts name the playlist the request started from.
                    String oldPlaylistId = playlist.id;
                    // The four ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no string array, so the
                    // intent must carry all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename; a null filename passes here and
                    // then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(playlistFilename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (null != playlist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Play mode, sort order, position and settings are copied from the
                                // current playlist so the expanded one keeps them.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.playMode = playlist.playMode;
                                playlistExpander.sortOrder = playlist.sortOrder;
                                playlistExpander.currentPosition = playlist.currentPosition;
                                playlistExpander.settings = playlist.settings;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that reached the expander wins over a playlist already built.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion;
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != expanded) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so listeners get EXPANDED
                        // before SAVED or the saving error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, playlistFilename);
                        }
                    } else if (PlaylistStatus.CANCELLED_EXPANDING != status) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,
                        playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing as this is already handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives, before the worker reaches it, so a
        // cancel stops the task in progress instead of waiting in the queue behind it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
