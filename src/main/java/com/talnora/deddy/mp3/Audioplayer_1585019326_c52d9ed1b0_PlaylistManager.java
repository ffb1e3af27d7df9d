/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding let other code in the app ask about progress without a reference to the
 * service. A loaded or expanded playlist becomes the static currentPlaylist, which expand and save
 * requests then read as their input. An expand or save therefore has something to work on only
 * after a load or a setCurrentPlaylist call. Cancel requests are acted on in onStartCommand on the
 * main thread, which flags the running loader or expander, and onHandleIntent checks those flags
 * before announcing a result.
 */
package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.talnora.deddy.mp3.Playlist.PlaylistExpander;
import com.talnora.deddy.mp3.Playlist.PlaylistLoader;
import com.talnora.deddy.mp3.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1585019326_c52d9ed1b0_PlaylistManager extends IntentService {

    /**
     * Shared across the whole process. It is set by setCurrentPlaylist or when a load or expand is
     * broadcast, and expand and save requests read it as their input. It stays null until one of
     * those happens.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX =
            "com.example.mp3.Audioplayer_1585019326_c52d9ed1b0.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String SHARED_PREFS_NAME =
            "com.example.mp3.Audioplayer_1585019326_c52d9ed1b0.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
    /**
     * Every result broadcast uses this prefix, carries CATEGORY_DEFAULT and goes out through
     * LocalBroadcastManager, so only receivers inside this app process get it.
     */
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // Broadcast after an existing Playlist has been successfully loaded from file
    static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX =
            "com.example.mp3.PlaylistManager." + "extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Mirrors the value last written to shared preferences. It is volatile because onDestroy and
     * broadcast code read it while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request on the main thread and checked on the worker thread before a load
     * result or an expansion is used.
     */
    private volatile boolean cancelled;

    /**
     * Each load or save builds a new loader and each expand a new expander. Keeping the latest one
     * here lets onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    public Audioplayer_1585019326_c52d9ed1b0_PlaylistManager() {
        super("Audioplayer_1585019326_c52d9ed1b0_PlaylistManager");
    }

    /**
     * Reads the stored status rather than the field of a running instance, so it answers whether
     * or not the service is alive. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Read the status from preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistVars =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistVars != null && playlistVars.contains(SHARED_PREFS_STATUS_KEY)) {
            // saveStatus stores status.name(), so valueOf maps the string back to the same
            // constant. A stored string that matches no constant would make valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(playlistVars.getString(
                    SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return Audioplayer_1585019326_c52d9ed1b0_PlaylistManager.readStatus(context)
                == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers does one preferences read. The worker thread keeps updating the
     * status, so the answer can change right after it is returned.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1585019326_c52d9ed1b0_PlaylistManager
                .readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1585019326_c52d9ed1b0_PlaylistManager
                .readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request for one file. Passing it to startService queues it for onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent;
        loadIntent = new Intent(
                Audioplayer_1585019326_c52d9ed1b0_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1585019326_c52d9ed1b0_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved copy of any age is
        // accepted. Without this extra the limit defaults to 24 hours, or 86,400,000 ms.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this manager. IntentService calls onCreate before
        // any intent is handled, so the manager is ready in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * savePlaylist reuses the playlistLoader field, so the SAVING check keeps a save in progress
     * from being marked cancelled. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel loading or expanding, unless a playlist is being saved
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = State.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. A CANCEL intent also
     * arrives here after onStartCommand has handled it, matches no branch and does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING holds for the whole load. loadPlaylist replaces it with FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING, or leaves it unchanged when the loader reports that
                // it was cancelled or failed.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The cancel check comes after the load, so a cancel that arrives mid-load
                    // keeps the result from being broadcast. The expander is checked as well,
                    // because a cancel during an earlier expand leaves it marked.
                    final Playlist newlyLoadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // If the operation was cancelled return without touching the playlist
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers stale, missing and unreadable files. The not-loaded
                        // broadcast carries the status name so that receivers can tell these cases
                        // apart.
                        if (newlyLoadedPlaylist != null)
                            broadcastPlaylistLoaded(filename, newlyLoadedPlaylist);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist. With none set, the request ends in
                // ERROR_EXPANDING and the error broadcast carries no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audioplayer_1585019326_c52d9ed1b0_PlaylistManager
                        .currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag extra and a filename other than the
                    // empty string.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before expansion starts ends the request here and reports
                    // the current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and name, copies its
                            // artist, genre, album and artwork, and takes its tracks from the four
                            // string-array resources named in the extras.
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String files[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] =
                                        resources.getStringArray(descriptionsResId);
                                final String trackTypes[] =
                                        resources.getStringArray(trackTypesResId);
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.album = playlist.album;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built by an
                    // expander that was cancelled part way through is dropped rather than
                    // announced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // If we have been cancelled return without touching the playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // broadcastPlaylistExpanded stores the expanded playlist as
                        // currentPlaylist before the optional save, and the save then writes that
                        // same expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                            broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first so that onDestroy leaves the loader that does the writing
                // alone. savePlaylist then sets SAVING again and reports SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audioplayer_1585019326_c52d9ed1b0_PlaylistManager
                        .currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference are updated
     * together and readStatus stays in step with this instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    /**
     * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist on receipt
     * already sees the new playlist. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1585019326_c52d9ed1b0_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Replaces currentPlaylist before sending, as broadcastPlaylistLoaded does. Only the id goes
     * in the intent, so receivers get the playlist itself through getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1585019326_c52d9ed1b0_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is whatever loadPlaylist left behind, for example STALE when the file was
     * older than the max age.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each caller sets the matching status just before calling this, so the status extra names the
     * failure, for example CANCELLED_LOADING or ERROR_SAVING. The filename and id extras are added
     * only when they are known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored value is in place before
     * the broadcast that follows it.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences playlistVars = getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistVars != null) {
            SharedPreferences.Editor playlistVarEditor = playlistVars.edit();
            if (playlistVarEditor != null) {
                playlistVarEditor.putString(key, status.name());
                playlistVarEditor.commit();
            }
        }
    }

    /**
     * Returns the built playlist only when the file loaded, the load was not cancelled and the age
     * check passes. Otherwise it returns null, and the reason is recorded in status.
     */
    private Playlist loadPlaylist(
            final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    // Cancelled or failed: nothing is loaded
                } else {
                    long playlistAge = now - playlistLoader.timestamp;
                    // With the default max age of 86,400,000 ms and a file stamped 90,000,000 ms
                    // before now, playlistAge exceeds the limit and the status becomes STALE. A
                    // timestamp later than now gives a negative age, which is also STALE unless
                    // the max age is 0 or less.
                    if (maxAgeMillisecs <= 0L || (playlistAge <= maxAgeMillisecs &&
                            playlistAge >= 0L)) {
                        // No age limit, or playlist isn't older than max age limit.
                        // Load it.
                        playlist = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before any loader is
     * created. On success it sets SAVED and broadcasts the filename; an IOException gives
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, so a later cancel or onDestroy acts on this saving loader
            // rather than on an earlier one.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * can reach a load or expand that is still running on the worker thread. The cancel intent
     * itself is still passed on to the queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
       }
       return super.onStartCommand(intent, flags, startId);
    }
}
