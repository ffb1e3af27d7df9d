/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus twice: once
 * in a field and once in private SharedPreferences, so the static getStatus helpers let other
 * components query progress without a service instance. The current playlist is kept in a static
 * field. A successful load or expand stores it there, and expand and save read it back, so an
 * expand or save needs an earlier load or a setLoadedPlaylist call. A cancel intent is caught on
 * the main thread in onStartCommand, which flags the running loader or expander.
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

/**
 * An {@link IntentService} subclass for loading, expanding or saving playlists on a
 * background thread. Results are returned to the activity through local broadcasts.
 */
public class Audioplayer_1585019332_4dbf4743d8_PlaylistManager extends IntentService {

    private static final String NAME = "com.talnora.deddy.mp3.Audioplayer_1585019332_4dbf4743d8.PlaylistManager";
    private static final String ACTION_PREFIX = NAME + ".";

    private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX          = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED      = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR           = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED        = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Extras use their own prefix, which is not built from NAME, so extra keys do not share the
     * action prefix.
     */
    private static final String EXTRA_PREFIX                = "com.talnora.deddy.mp3.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening to long.
     * It applies only when a load intent has no max-age extra; createLoadIntent always sets 0,
     * which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String STATUS_PREFS_NAME    = NAME;
    private static final String STATUS_PREFS_STATUS  = "STATUS";

    // The loaded playlist is shared with the activity through the static accessors.
    private static Playlist loadedPlaylist = null;
    static  void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; }

    static  Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread; savePlaylist also reuses playlistLoader for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Mirrors the last value passed to setStatus; broadcasts report its name, and onDestroy checks
     * it so a save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when a cancel intent arrives and never cleared, so it stays true for the rest of this
     * service instance and makes later queued load and expand intents end as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1585019332_4dbf4743d8_PlaylistManager() { super(NAME); }

    /**
     * Creates an intent to load a playlist, suitable for starting this service.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1585019332_4dbf4743d8_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the built playlist, or null when the file is stale, missing or unreadable (status
     * STALE, NOT_FOUND or ERROR_LOADING), or when the loader was cancelled or failed, which leaves
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        try {
            // The time is taken before opening, so the time spent in load() is not counted in the
            // age.
            final long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            // Nothing is read when the loader was cancelled or failed.
            if (playlistLoader.isCancelled() || playlistLoader.hasError())
                return null;

            final long timestamp = playlistLoader.timestamp;
            final long age = now - timestamp;

            // A positive maxAge rejects both old files and timestamps in the future (negative
            // age). Example: maxAge 86,400,000, now 100,000,000 and timestamp 10,000,000 give an
            // age of 90,000,000, which exceeds maxAge, so the status becomes STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than a service field, so it works from any context. A
     * missing key yields UNKNOWN, and a stored name that matches no enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_STATUS)) {
            String statusString = prefs.getString(STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            returnValue = PlaylistStatus.valueOf(statusString);
        }

        return returnValue;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the field and the preference in step: the field feeds this instance's broadcasts, and
     * the preference feeds the static getStatus queries.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(STATUS_PREFS_STATUS, s);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through playlistLoader, so the loader is left alone while status is
        // SAVING; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
            && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (playlistExpander != null
            && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one by one on its worker thread, so a queued cancel would
        // only run after the current job. Checking it here on the main thread flags the running
        // loader and expander at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String  filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra falls back to one day.
            final long    maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            final Playlist playlist;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAge);
            }
            // Cancellation is checked after loading, so it overrides whatever status loadPlaylist
            // set. An expander left cancelled by an earlier expand in this instance also counts.
            if (cancelled
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null playlist without cancellation goes out as NOT_LOADED carrying the status
            // name, for example STALE or NOT_FOUND.
            if (playlist == null)
                broadcastNotLoaded(filename);
            else
                broadcastSuccess(playlist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding works on the static playlist from an earlier load, not on anything carried
            // in the intent.
            final Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String  playlistId = playlist.id;

            // The four string-array resource ids default to 0 when absent. expandPlaylist passes
            // each one to getStringArray, which throws Resources.NotFoundException for an id that
            // names no resource, so callers must supply all four.
            final int     filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int    titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int       descsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename does not equal the empty string, so the flag can be true with no
            // filename; savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            final Playlist expandedPlaylist;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlist.id);
                expandedPlaylist = null;
                return;
            } else {
                expandedPlaylist = playlist == null ? null
                    : expandPlaylist(playlist, filesResid, titlesResid, descsResid, typesResid);
            }

            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, playlistId);
            } else {
                // On success broadcastExpanded puts the expanded playlist in the static field, so
                // a save that follows, here or through a later save intent, writes the expanded
                // version.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(expandedPlaylist);

                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is in the static field, which may be the expanded one;
            // savePlaylist checks for a null playlist or filename.
            savePlaylist(
                getLoadedPlaylist(),
                intent.getStringExtra(EXTRA_FILENAME)
            );
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Builds a new playlist that carries p's id, name, description, artwork, category and
     * language, plus tracks made from the four resource arrays. The expander is kept in the field
     * so a cancel or onDestroy can reach it.
     */
    private Playlist expandPlaylist(Playlist p, int filesResid, int titlesResid,
        int descriptionsResid, int trackTypesResid
    ) {
        Resources res = getResources();
        if (res == null) return null;

        playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
        if (playlistExpander == null) return null;

        final String[] files = res.getStringArray(filesResid);
        final String[] titles = res.getStringArray(titlesResid);
        final String[] descriptions = res.getStringArray(descriptionsResid);
        final String[] trackTypes = res.getStringArray(trackTypesResid);

        playlistExpander.description = p.description;
        playlistExpander.artwork = p.artwork;
        playlistExpander.category = p.category;
        playlistExpander.language = p.language;
        p = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

        return p;
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must expect either
        // one to be absent.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSuccess(Playlist p, String filename) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            //
            // The loaded playlist is also cached statically so the activity
            // can get it through getLoadedPlaylist().
            //
            loadedPlaylist = p;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            //
            // Also cache it statically so a later save can use it.
            //
            loadedPlaylist = p;

            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(p);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before the broadcast that follows it.
        editor.commit();
    }
}
