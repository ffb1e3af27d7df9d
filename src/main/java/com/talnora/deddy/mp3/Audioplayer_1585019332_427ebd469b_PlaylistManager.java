/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, while a cancel request is caught earlier in onStartCommand on the main thread and flagged
 * through volatile fields. Every stage change goes through setStatus, which keeps the status in
 * memory and also commits it to private SharedPreferences, so other components can poll it with
 * readStatus and the isLoading, isExpanding and isSaving helpers. Outcomes are announced through
 * LocalBroadcastManager broadcasts that carry the file name, the playlist id or the status name.
 * The static currentPlaylist ties the actions together: a load sets it, an expand reads and
 * replaces it, and a save writes it out.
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

public class Audioplayer_1585019332_427ebd469b_PlaylistManager extends IntentService {
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while another
     * request is still being worked on.
     */
    private static final String ACTION_CANCEL =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.action.SAVE";
    /**
     * Sent for several kinds of failure; receivers tell them apart by the EXTRA_STATUS value.
     */
    static final String BROADCAST_ERROR =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without being cancelled, for example a stale
     * playlist, a missing file or a loader error.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * One day in milliseconds; it applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file where setStatus stores the status, so static readers can see it without a
     * service instance.
     */
    private static final String PREFS_NAME =
            "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Shared by the worker thread and the static accessors; a successful load or expand replaces
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster = null;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * The expander and loader of the request in progress; onStartCommand and onDestroy reach them
     * from the main thread to cancel them.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored one, and the
     * broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1585019332_427ebd469b_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audioplayer_1585019332_427ebd469b_PlaylistManager");
    }

    /**
     * Builds a load request for the given file; a max age of 0 turns off the staleness check in
     * loadPlaylist, so the file is accepted however old it is.
     */
    static Intent newLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019332_427ebd469b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null with the status giving the cause: STALE, NOT_FOUND or
     * ERROR_LOADING. When the loader is cancelled or reports its own error, it returns null and
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (this.loader != null) {
            PlaylistStatus failure;
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    // Example: a playlist stamped two hours before now has an age of 7,200,000 ms,
                    // under the one-day default of 86,400,000, so it is accepted; a timestamp
                    // later than now gives a negative age and is rejected.
                    long playlistAge = now - this.loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = this.loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told once the status is FRESH; the caller then makes
                    // the playlist current and sends the broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
                return result;
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other read failures.
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return result;
    }

    /**
     * Reads the stored status, so it works from any component without a running service. It
     * returns UNKNOWN if nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    // Common prefix of this service's action and broadcast names
    public static String getActionPrefix() {
        return "com.talnora.deddy.mp3.Audioplayer_1585019332_427ebd469b.PlaylistManager.";
    }

    /**
     * Installs the playlist that a later expand or save request will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path reports ERROR_SAVING with an error broadcast. An
     * IOException does the same after printing the stack trace. Success sets SAVED and broadcasts
     * the path.
     */
    private void savePlaylist(Playlist toSave, String path) {
        boolean hasError = false;
        if (toSave == null || path == null || "".equals(path)) {
            hasError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing; keeping it in the field lets
            // onDestroy find it, and the SAVING status keeps onDestroy from cancelling it.
            this.loader = new Playlist.PlaylistLoader(toSave);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, path);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(path);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                hasError = true;
            }
        }
        if (hasError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Every status change comes through here, so the field and the stored preference are updated
     * together on the calling thread.
     */
    private void setStatus(PlaylistStatus status2) {
        this.status = status2;
        saveStatus(PREF_STATUS, status2);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Receivers' intent filters must list the DEFAULT category to match these broadcasts.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes synchronously with commit, so a readStatus right after sees the new value; a null
     * preferences object or editor skips the write without an error.
     */
    private void saveStatus(String prefName, PlaylistStatus status2) {
        SharedPreferences.Editor prefEditor;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            prefEditor = prefs.edit();
        } else {
            prefEditor = null;
        }
        if (prefEditor != null) {
            prefEditor.putString(prefName, status2.name());
            prefEditor.commit();
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; path and id
     * are added only when given, so expand errors send an id and no path.
     */
    private void broadcastError(String path, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (path != null) {
            intent.putExtra(EXTRA_FILENAME, path);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not the field, so they reflect whatever an instance
     * last stored.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status2 = readStatus(contextWrapper);
        return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status2 = readStatus(contextWrapper);
        return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, by writing the loader state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the path check, so pollers see the request even when it
                // fails at once.
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty file name ends the request with ERROR_LOADING and an error
                // broadcast.
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(path, maxAge);
                // Cancellation takes precedence over any result, whether it was flagged by a
                // cancel intent or is found on the loader or on an expander left from an earlier
                // request.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The new playlist becomes current before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist see it.
                        currentPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, path);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status names the cause: STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING when the loader itself reported an error.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, path);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that is already current; without one, the request
                // ends with ERROR_EXPANDING and an error broadcast carrying neither path nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String newPlaylistId = playlist.id;
                    // Missing resource-id extras default to 0, so all four arrays must be supplied
                    // for getStringArray to find them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToPath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path with the flag set still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveToPath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist2 = null;
                    // The cancel flag is checked only here, before building; a cancel that arrives
                    // during the build is seen through expander.isCancelled below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's id, name and
                                // metadata, and the resource arrays supply the tracks.
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;
                                newPlaylist2 = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander here means the resources were unavailable, so the null
                    // result leads to ERROR_EXPANDING rather than a cancel.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (newPlaylist2 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist2 != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = newPlaylist2;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist2.id);
                                this.broadcaster.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the expanded broadcast, so receivers get
                            // EXPANDED first and then a saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist2, saveToPath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, newPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int startFlags, int startID) {
        if (startIntent != null) {
            String action = startIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the loader state and the expander's cancel together cover whichever
                // stage the worker is in.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again anything still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it; onHandleIntent later
        // ignores it.
        return super.onStartCommand(startIntent, startFlags, startID);
    }

}
