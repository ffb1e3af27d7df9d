/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports outcomes through in-app local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so the static helpers can read progress
 * without a service instance. The resulting playlist is kept in a static field. Later EXPAND and
 * SAVE requests read it, and the loaded and expanded broadcasts update it before sending. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the running loader or
 * expander while its work is still in progress.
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
 * An {@link IntentService} subclass for loading and
 * expanding playlists in a background thread and
 * saving them to file.
 * <p>
 * Broadcasts are made when a LOAD, EXPAND or SAVE operation
 * completes, and an ERROR broadcast when one of them fails
 * or is cancelled.
 */

public class Audioplayer_1585019326_296f9617af_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, which IntentService runs before any intent is handled, so the broadcast
     * helpers can rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. savePlaylist also reuses this field, so it holds the loader of the latest
     * load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and checked in onHandleIntent only at the points where LOAD and
     * EXPAND decide their outcome.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value that setStatus last wrote to preferences; onDestroy and the broadcasts
     * read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE act on whatever it holds when
     * they run.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1585019326_296f9617af_PlaylistManager() {
        super("Audioplayer_1585019326_296f9617af_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0. loadPlaylist treats 0 as no freshness limit, so
     * any file that is read successfully is accepted however old its timestamp.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent in = new Intent(ACTION_LOAD, null, context, 
                Audioplayer_1585019326_296f9617af_PlaylistManager.class);
        in.putExtra(EXTRA_FILENAME, filename);
        in.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return in;
    }

    /**
     * Reads the status that setStatus persisted, or returns UNKNOWN when none has been stored yet.
     * The stored text is a constant name and is turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_BASENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String s = prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is marked cancelled unless a save is under way, because during
     * SAVING the field holds the loader doing the save. The expander is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null) {
            if (playlistLoader.isPending()
                    || playlistLoader.isRunning()) {
                playlistLoader.state =
                        Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the age limit defaults to one day, 86,400,000 ms;
            // createLoadIntent always supplies 0 instead.
            long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
            // An empty or missing filename fails before any loader is created. When the filename
            // is null, the error broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(
                    filename, maxAgeMillis);
            // Cancellation takes priority over the result: if any of the three flags is set, a
            // load is reported as cancelled even when a playlist was already built.
            if ((cancelled) // loading cancelled
                    || (playlistLoader != null
                            && playlistLoader.isCancelled())
                    || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            }
            else {
                // The not-loaded broadcast carries the status that loadPlaylist left, such as
                // NOT_FOUND, STALE or ERROR_LOADING.
                broadcastPlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static current playlist, as set by an earlier LOAD
            // broadcast or by setCurrentPlaylist. With none set there is nothing to expand.
            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = loadedPlaylist.id;
            Playlist playlist = null;
            // Missing resource IDs default to 0. getStringArray cannot resolve 0, so callers must
            // supply all four IDs.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a non-empty filename. A null filename passes this
            // test, but savePlaylist then rejects it with ERROR_SAVING after the expanded
            // broadcast has been sent.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if (loadedPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes the id and name of the loaded playlist, then copies its
                    // description, source, genre and artwork before adding tracks from the four
                    // resource string arrays.
                    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                            loadedPlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] types = res.getStringArray(typesResId);
                        playlistExpander.description = loadedPlaylist.description;
                        playlistExpander.source = loadedPlaylist.source;
                        playlistExpander.genre = loadedPlaylist.genre;
                        playlistExpander.artwork = loadedPlaylist.artwork;
                        playlist = playlistExpander.addTracks(files, titles, descs, types).build();
                    }
                }
            }
            // A CANCEL that arrives during the build shows up here through the expander's own flag
            // and overrides the built playlist.
            if (playlistExpander != null
                && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                // Order matters here. EXPANDED is stored first, then the broadcast replaces the
                // current playlist with the expanded one, and only after that does the save start.
                // The save moves the status on to SAVING, then to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(loadedPlaylist);
                if (playlist != null) {
                    broadcastPlaylistExpanded(playlist);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever the static current playlist holds; when that is null,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation implemented in onStartCommand below
        }
    }

    /**
     * IntentService runs queued intents one at a time on its worker, so a CANCEL handled there
     * would only run after the current job. Handling it here on the main thread lets it flag the
     * loader and expander while they are still working. The intent is still passed to super, so it
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) { 
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file was read without error or cancellation and its data
     * passes the age check. In every other case it returns null, and for a stale, missing or
     * unreadable file it records that reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long loadTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);  // may throw exception 
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasError()) {
                    // Age is measured from the start of this load back to the timestamp the loader
                    // read. With the one-day default, data stamped 3,600,000 ms before the load
                    // has a dataAge of 3,600,000, which is within 86,400,000, so it is FRESH. A
                    // timestamp later than the load start gives a negative age, which counts as
                    // STALE unless maxAgeMillis is 0 or less.
                    long dataAge = loadTimestamp - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0
                            || (dataAge >= 0
                            && dataAge <= maxAgeMillis)) {
                        playlist = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, because stale data is
                        // never built into a playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before the loader
     * field is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before the loader field is replaced, so an onDestroy during the save
        // sees SAVING and leaves this loader's state alone.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader =
                new Playlist.PlaylistLoader(playlist);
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

    /**
     * Updates the in-memory copy and the persisted copy together, so the static status checks and
     * the broadcasts report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * Store a PlaylistManager setting persistently
     *
     * @param key key associated with setting
     * @param value new setting value
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_BASENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast playlist loaded to any interested receivers
     * within the app
     *
     * @param playlist playlist that was just loaded and parsed
     * @param filename name of the file from which the playlist was loaded
     */
    private void broadcastPlaylistLoaded(Playlist playlist,
                                         String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_LOADED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist travels through the static field and the intent carries only its id.
        // Setting the field before sending lets receivers fetch the playlist with
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        in.putExtra(EXTRA_FILENAME, filename);
        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Broadcast playlist NOT loaded to any interested receivers
     * within the app
     *
     * @param filename name of the file that could not be loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        in.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Broadcast playlist expanded to any interested receivers
     * within the app
     *
     * @param playlist playlist that was just expanded
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_EXPANDED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Broadcast playlist saved to any interested receivers
     * within the app
     * @param filename name of the file to which the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(in);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures share one action, so the status extra tells receivers which operation
        // failed or was cancelled. Filename and id are added only when they are known.
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            in.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before it is
     * widened to long.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = (24 * 60 * 60 * 1000);
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_BASENAME =
            "com.talnora.deddy.mp3.Audioplayer_1585019326_296f9617af.PlaylistManager";

    /**
     * Prefixes both the request actions and the broadcast actions; getActionPrefix exposes it to
     * other classes.
     */
    private static final String ACTION_PREFIX =
            "com.talnora.deddy.mp3.Audioplayer_1585019326_296f9617af.PlaylistManager.";

    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX =
            "com.talnora.deddy.mp3.PlaylistManager.extra.";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";     
}
