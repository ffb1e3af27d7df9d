/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread. The
 * result is kept in a static current playlist shared with other classes. Each stage's status is
 * written to shared preferences, so readStatus and the isLoading, isExpanding and isSaving helpers
 * can report it from any context. Outcomes go out as local broadcasts whose actions begin with
 * ACTION_PREFIX (loaded, not loaded, expanded, saved or error) and carry the filename, the
 * playlist id or both. A cancel intent is caught in onStartCommand on the main thread, which flags
 * the loader and expander that the worker checks between steps.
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

public class Audioplayer_1585019339_749a2274cb_PlaylistManager extends IntentService {
    /**
     * Ends with a dot; every action and broadcast action is built by appending to it, and
     * PREFS_NAME is it without the dot.
     */
    final private static String ACTION_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019339_749a2274cb.PlaylistManager.";

    // extras use a shorter prefix than actions and broadcasts
    final private static String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.";

    /**
     * onHandleIntent dispatches on LOAD, EXPAND and SAVE; CANCEL does its work in onStartCommand
     * instead.
     */
    final private static String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";
    final private static String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";
    final private static String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";
    final private static String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";

    /**
     * The resource id extras are read with a default of 0 when absent.
     */
    final private static String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";
    final private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    final private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    final private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    final private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    final private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    final private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    final private static String EXTRA_STATUS = EXTRA_PREFIX
            + "extra.STATUS";
    final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot, so the preferences file is named by the prefix string minus its last
     * character.
     */
    final private static String PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);
    /**
     * The status is stored under this key as the enum constant's name; readStatus falls back to
     * DEFAULT_STATUS when the key is absent.
     */
    final private static String STATUS_KEY = "STATUS";
    final private static PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always puts 0, which
     * skips the age check. 86,400,000 = 24 × 60 × 60 × 1000.
     */
    final private static long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24
                                                                            // hours

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * this class only ever sets it to true.
     */
    private volatile boolean cancelled;

    // local broadcast
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * while EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by the worker thread on each load, save or expand and read from the main thread by
     * onStartCommand and onDestroy to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1585019339_749a2274cb_PlaylistManager() {
        super(Audioplayer_1585019339_749a2274cb_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585019339_749a2274cb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 accepts a saved playlist of any age
        intent.putExtra(Audioplayer_1585019339_749a2274cb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * @param filename
     * @param maxAgeMillisecs a value of 0 or less accepts any age
     * @return a new Playlist containing tracks loaded from filename, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null without changing status when the loader was cancelled or reported an error,
        // so the caller's LOADING status stays in place.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // Taken before loading so the age is measured from the moment of the attempt, not from
            // when reading finished.
            final long tryTimestamp = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                final long ageMillisecs = tryTimestamp - playlistLoader.timestamp;
                // check age only if a positive maximum age is given
                if (maxAgeMillisecs>0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before the caller broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Static so any ContextWrapper can query the status without a service instance; valueOf
     * expects the stored string to be an exact constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus defaultStatus = DEFAULT_STATUS;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        } else {
            return defaultStatus;
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // An empty or null filename, or no playlist, is reported as ERROR_SAVING with an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Status moves SAVING, then SAVED or ERROR_SAVING, each paired with a saved or error
        // broadcast.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so broadcastError, which reads it, reports the new status; the
     * preference copy is what other components see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(final String key,
                             final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is up to
                // date before any broadcast that follows.
                edit.commit();
            }
        }

    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (PlaylistStatus.EXPANDING == Audioplayer_1585019339_749a2274cb_PlaylistManager
                .readStatus(cw));
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = Audioplayer_1585019339_749a2274cb_PlaylistManager
                .readStatus(cw);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = Audioplayer_1585019339_749a2274cb_PlaylistManager
                .readStatus(cw);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not cut
        // off; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before anything else so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING and no attempt to
                // load.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading: the service flag or a cancelled loader or expander,
                // including an expander left from an earlier expand, turns the result into
                // CANCELLED_LOADING.
                if (cancelled
                        || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander
                        .isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX
                            + "broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast so receivers calling
                    // getCurrentPlaylist get the new one.
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX
                            + "broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
                    // why nothing was loaded.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist; it keeps the original id and name and builds
                // new tracks from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist origPlaylist = getCurrentPlaylist();

                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = origPlaylist.id;

                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // True only when the extra is set and the filename is not the empty string; a null
                // filename is passed on to savePlaylist, which rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) == false
                        && (intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;

                // A cancel that arrived before expanding started stops here without touching
                // resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    playlist = null;
                    return;
                } else if (origPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                origPlaylist.id,
                                origPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // The metadata is copied from the original. The tracks come from four
                            // arrays read in parallel: files, titles, descriptions and track
                            // types.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.author = origPlaylist.author;
                            expander
                                    .copyright = origPlaylist.copyright;
                            expander.description = origPlaylist.description;
                            expander.artwork = origPlaylist.artwork;

                            playlist = expander.addTracks(
                                    files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked again after building, since onStartCommand may cancel the expander while
                // addTracks runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the original playlist, which is about to be replaced
                    // as current.
                    AudioService.onPlaylistExpanded(origPlaylist);

                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX
                            + "broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast so receivers see the
                    // expanded one.
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);

                    // Saving follows the broadcast, so status goes EXPANDED, then SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; with no current playlist savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander already working on the worker thread. super still queues the cancel intent, which
     * onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service, and onDestroy then cancels any expander still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
