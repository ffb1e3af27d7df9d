/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and stops loading or expanding work when a cancel request arrives. Each phase is written by
 * setStatus to both a field and private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read the last phase from other components. The loaded or expanded
 * playlist is kept in a static field that outlives the service instance. Save reads that same
 * field. Results and failures go out as local broadcasts, and failures carry the status name so
 * receivers can tell them apart. Cancel intents are caught in onStartCommand on the main thread,
 * which sets flags that the worker thread checks after loading or expanding.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586875704_14ad619c2b_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance. It is replaced by successful load and expand
     * requests or by setCurrentPlaylist, and it is what SAVE writes out.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read it, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load or save. It is volatile because onStartCommand and
     * onDestroy run on the main thread and mark it CANCELLED while the worker thread may be using
     * it.
     */
    private volatile com.talnora.deddy.mp3.Playlist.PlaylistLoader playlistStore;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the expander of the current EXPAND request so that a cancel or onDestroy on the main
     * thread can call cancel() on it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never reset in this instance, so every later load or expand
     * in the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    // Used to name the worker thread, important only for debugging.
    public Audioplayer_1586875704_14ad619c2b_PlaylistManager() {
        super("Audioplayer_1586875704_14ad619c2b_PlaylistManager");
    }

    /**
     * Creates an intent for loading the playlist stored in the file whose name
     * is given.
     *
     * @param context  the context creating the intent
     * @param filename the name of the file containing the playlist
     * @return the intent
     */
    /* package */
    static Intent createLoadIntent(Context context, String filename) {
        // The action must equal the string onHandleIntent compares against, or the intent is
        // queued but does nothing.
        Intent intent = new Intent(
                "com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.action.LOAD", null, context,
                Audioplayer_1586875704_14ad619c2b_PlaylistManager.class);
        intent.putExtra("com.example.app.mp3.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 always loads the stored playlist, whatever its age
        intent.putExtra("com.example.app.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load completed with no exception, was not cancelled,
     * reported no error, and passed the age test. Otherwise it returns null and sets STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader was cancelled or reported an error without
     * throwing, it returns null and leaves the status at LOADING, as set by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load() so that a cancel arriving during the load can mark
        // this loader CANCELLED.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load(), so the time spent opening does not add to the playlist's
                // age.
                long timeNow = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    // Example: with timeNow at 100,000,000 and a stored timestamp of 10,000,000,
                    // the age is 90,000,000 ms.
                    long playlistAgeMillis = timeNow - playlistStore.timestamp;
                    // A maxAgeMillis of zero or less accepts any age. Otherwise the age must lie
                    // in 0..maxAgeMillis. In the example, 90,000,000 is more than the one-day
                    // default of 86,400,000, so the result is STALE. A timestamp later than
                    // timeNow gives a negative age and is also STALE.
                    if (maxAgeMillis <= 0
                            || (playlistAgeMillis >= 0
                            && playlistAgeMillis <= maxAgeMillis)) {
                        playlist = playlistStore.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the status of the playlist manager service
     *
     * @return the status of the playlist manager service
     */
    /* package */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status that setStatus persisted, or returns UNKNOWN when the key is absent. A
        // stored string that is not a PlaylistStatus constant name makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(
                "com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            String statusStr = statusPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getPreferencesName() {
        return "com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.";
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING, then SAVED with a saved broadcast, or
     * ERROR_SAVING if save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy does not cancel this loader, so a save already
            // in progress is left to finish.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the persisted value in step. Every phase change goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.mp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(
                "com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so a getStatus call made
                // right after sees the new value.
                statusEditor.commit();
            }
        }
    }

    /**
     * The extra carries the current status name, for example CANCELLED_LOADING or ERROR_EXPANDING,
     * so one error action covers every failure. The filename and playlist id extras are added only
     * when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.example.app.mp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.app.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the singleton current playlist, or null if no playlist has been
     * set yet.
     */
    /* package */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, not the instance field, so they work without a
     * service instance and report the last phase written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to set to the current playlist
     */
    /* package */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load when the service is destroyed, unless the status is
        // SAVING, so that an unfinished save is not cut off.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one queued intent at a time, so
        // LOAD, EXPAND and SAVE never overlap each other.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.example.app.mp3.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(
                        "com.example.app.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading finishes. Any of the three signals turns the result
                    // into CANCELLED_LOADING, even if a playlist was built.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A non-null playlist means the age test passed. The broadcast carries
                        // both the filename and the playlist id.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent
                                        .setAction(
                                                "com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Set the current playlist singleton, since we
                                // are sure now that we are not cancelled
                                currentPlaylist = playlist;
                                bcastIntent.putExtra(
                                        "com.example.app.mp3.PlaylistManager.extra.FILENAME", filename);
                                bcastIntent.putExtra(
                                        "com.example.app.mp3.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader error that
                            // left LOADING in place. The status extra tells receivers which of
                            // these happened.
                            Intent bcastIntent = new Intent();
                            bcastIntent
                                    .setAction(
                                            "com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra("com.example.app.mp3.PlaylistManager.extra.STATUS",
                                    status.name());
                            bcastIntent.putExtra("com.example.app.mp3.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                }
            } else if ("com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND adds tracks from four string-array resources to the current playlist and
                // can then save the result.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesArrayResId = intent.getIntExtra(
                            "com.example.app.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra(
                            "com.example.app.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra(
                            "com.example.app.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra(
                            "com.example.app.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent
                            .getStringExtra("com.example.app.mp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag true a save
                    // is still attempted, and savePlaylist then reports ERROR_SAVING. An empty
                    // filename always turns saving off.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.example.app.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before expansion started ends the request here, and no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] filesArray = resources
                                            .getStringArray(filesArrayResId);
                                    String[] titlesArray = resources
                                            .getStringArray(titlesArrayResId);
                                    String[] descriptionsArray = resources
                                            .getStringArray(
                                                    descriptionsArrayResId);
                                    String[] trackTypesArray = resources
                                            .getStringArray(
                                                    trackTypesArrayResId);
                                    // Copies the playback index, position, shuffle and repeat
                                    // settings so the expanded playlist resumes where the current
                                    // one was.
                                    playlistExpander.currentIndex = playlist.currentIndex;
                                    playlistExpander.currentPosition = playlist.currentPosition;
                                    playlistExpander.shuffle = playlist.shuffle;
                                    playlistExpander.repeat = playlist.repeat;
                                    expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray,
                                            descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // Re-checked after build(), because a cancel may have reached the expander
                    // while tracks were being added.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent
                                    .setAction(
                                            "com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist singleton, since we
                            // are sure now that we are not cancelled
                            currentPlaylist = expandedPlaylist;
                            bcastIntent.putExtra(
                                    "com.example.app.mp3.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        // Saving runs only after currentPlaylist is replaced and PLAYLIST_EXPANDED
                        // is sent, so receivers hear of the expansion before the save outcome.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // A null result from the expander counts as an expansion error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the playlist id
                    // sent stays null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes out whatever currentPlaylist holds at this moment. savePlaylist sets
                // SAVING again, or ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent
                        .getStringExtra("com.example.app.mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is already running. Super is still called, so the CANCEL intent is also
        // queued, and onHandleIntent takes no action on it.
        if (intent != null
                && "com.example.app.mp3.Audioplayer_1586875704_14ad619c2b.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
