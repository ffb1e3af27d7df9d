/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and mirrors every status change into private
 * SharedPreferences, so other components can poll progress with the static helpers. A load reads a
 * file through Playlist.PlaylistLoader, and the result becomes the static current playlist. An
 * expand takes that current playlist, appends tracks from four parallel string-array resources
 * through Playlist.PlaylistExpander, and can chain straight into a save. Cancel requests skip the
 * queue: onStartCommand flags the active loader or expander on the main thread, and the worker
 * checks those flags after each step.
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

public class Audioplayer_1610246584_507c87aeea_PlaylistManager extends IntentService {
    /**
     * These action strings pick the branch in onHandleIntent; ACTION_CANCEL is also caught
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD                     = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND                   = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                     = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL                   = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them;
     * ERROR and PLAYLIST_NOT_LOADED carry the current status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME                  = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID               = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                    = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID              = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * setStatus stores the status name under this key in the PREFS_NAME preferences file, and
     * readStatus reads the same key back.
     */
    private static final String EXTRA_STATUS_KEY                = "STATUS";

    private static final String PREFS_NAME                      = "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager";

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * It is static, so the loaded or expanded playlist outlives this service instance and is what
     * a later EXPAND or SAVE intent works on.
     */
    private static Playlist currentPlaylist;
    /**
     * This in-memory copy of the last status feeds the broadcast extras, while other components
     * read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1610246584_507c87aeea_PlaylistManager() {
        super("Audioplayer_1610246584_507c87aeea_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService. The explicit 0 replaces the one-day default that
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1610246584_507c87aeea_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0: accept a stored playlist of any age
        return intent;
    }

    /**
     * Loads on the calling worker thread and returns null after a cancel, a loader error, a stale
     * file or a missing file; only the fresh path builds a playlist and notifies AudioService. On
     * a cancel or a loader error that throws nothing, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the request rather
                // than from the end of the read.
                long creationTime = System.currentTimeMillis();
                loader.load(this, filename);
                boolean isCancelled = loader.isCancelled();
                boolean hasFailed = loader.hasError();

                if (!isCancelled && !hasFailed) {
                    long ageMillisecs = creationTime - loader.timestamp;

                    // Example: with a maxAge of 86,400,000 and a file timestamp 90,000,000 ms old,
                    // the age is over the limit and STALE is set. A negative age, meaning a
                    // timestamp in the future, is stale too, and a maxAge of 0 skips the test.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Playlist files are stale if they become too old, in which case no playlist is returned
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so the NOT_LOADED broadcast can tell it
                // apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; any context of the app sees the status the
     * worker last persisted.
     */
    static PlaylistStatus readStatus(ContextWrapper persistentStatus) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = persistentStatus.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
            if (settings.contains(EXTRA_STATUS_KEY))
                s = PlaylistStatus.valueOf(settings.getString(EXTRA_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    public static String getPackagePrefix() {
        return "com.talnora.deddy.mp3.Audioplayer_1610246584_507c87aeea.PlaylistManager.";
    }

    /**
     * Lets other code replace the shared static playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610246584_507c87aeea_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name before touching storage, reporting
     * ERROR_SAVING. Otherwise it wraps the playlist in a loader only to write it out, and sets
     * SAVING first so that onDestroy leaves the write running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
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
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist playlist status so that the UI may know exactly where we are
        writeStatus(EXTRA_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * it is sent.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null, in which case it is left out; the status extra lets receivers
     * tell which operation failed.
     */
    private void broadcastError(String filename, String pid) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (pid != null) intent.putExtra(EXTRA_PLAYLIST_ID, pid);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they reflect the worker's
     * last setStatus even when called from another component.
     */
    static boolean isExpanding(ContextWrapper persistentStatus) {
        return (readStatus(persistentStatus) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper persistentStatus) {
        PlaylistStatus s = readStatus(persistentStatus);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper persistentStatus) {
        PlaylistStatus s = readStatus(persistentStatus);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; only a pending or running load is stopped, by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            // Notify worker thread to stop
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent has no such extra;
                // createLoadIntent always supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // This is checked after loading because a cancel from onStartCommand can
                    // arrive while the loader runs; the cancel wins even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // One last chance check for cancellation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;

                            bIntent.putExtra(EXTRA_FILENAME, filename);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    } else {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // This carries the reason set inside loadPlaylist, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    // Malformed action intent: raise an error condition
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    // The id is kept so that error broadcasts can still name the playlist if
                    // expanding fails.
                    String pid = playlist.id;

                    // Expand current playlist
                    Playlist expanded = null;
                    // Each resource id falls back to 0 when missing, and the four arrays are
                    // handed to addTracks as parallel lists.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only the flag set by onStartCommand is checked here, and returning skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Construct PlaylistExpander object
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] types = res.getStringArray(typesResId);

                                // Metadata is copied from the current playlist, so the expanded
                                // playlist keeps its name, author, description and category.
                                expander.name = playlist.name;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancellation during addTracks or build takes precedence over any result
                    // that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);  // Notify AudioService

                        if (expanded != null) {  // Broadcast PLAYLIST_EXPANDED intent
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the broadcast
                            // and before the optional save, so the save writes the new playlist.
                            currentPlaylist = expanded;
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        // The save runs inline on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    // With no current playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // loader or expander while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Asks the service to stop, which leads to onDestroy, where cancellation of any
                // still-pending work is repeated.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the superclass and queued, and onHandleIntent
        // ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }
}
