/*
 * Runs playlist load, expand and save requests as an IntentService: onHandleIntent handles each
 * Intent action one at a time on a worker thread and reports results as local broadcasts carrying
 * the filename, playlist id or status. The current playlist lives in a static field, so EXPAND and
 * SAVE act on whatever the last successful LOAD or EXPAND stored there. Each status change goes
 * both to the status field and to SharedPreferences, so other components can poll it through
 * readStatus and the isLoading-style helpers. Cancel requests are handled in onStartCommand, which
 * flags the volatile cancelled, loader and expander fields that the worker checks after loading
 * and after expanding.
 */
package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talnora.deddy.mp3.Playlist.PlaylistExpander;
import com.talnora.deddy.mp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585019324_b9c09461c0_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; the LOAD and EXPAND branches write it, and
     * the EXPAND and SAVE branches and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;

    // Latest status of playlist loading, saving or expanding
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing shown clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each load or save; onStartCommand and onDestroy reach into it from the main
     * thread to mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run; broadcasts
     * stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // --------------------------------------------------------------------------

    // === Constants ===

    private static final String PREFERENCES_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager";

    // --- Keys for Intent extras:

    private static final String EXTRA_FILENAME =
            "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // --- Keys for SharedPreferences:
    private static final String PREFS_STATUS = "STATUS";

    // --- Broadcast actions:

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager.broadcast.ERROR";

    // --- Actions from Intents:
    private static final String ACTION_LOAD =
            "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.talnora.deddy.mp3.Audioplayer_1585019324_b9c09461c0.PlaylistManager.action.CANCEL";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; used only when a LOAD Intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

    // --------------------------------------------------------------------------

    public Audioplayer_1585019324_b9c09461c0_PlaylistManager() {
        super("Audioplayer_1585019324_b9c09461c0_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness check, so a playlist
     * built this way loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585019324_b9c09461c0_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the built playlist, or null when the loader was cancelled, reported an error, the
     * data was stale, or loading threw; the caller assigns the static field, this method does not.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        // Initialize a loader and load the playlist.
        loader = new PlaylistLoader();

        if (loader == null) {
            return loadedPlaylist;
        }

        try {
            // Taken before load runs, so the time spent loading is not counted in the playlist's
            // age.
            long nowTime = System.currentTimeMillis();
            loader.load(Audioplayer_1585019324_b9c09461c0_PlaylistManager.this, filename);

            // Only proceed if not cancelled in the meantime:
            if (!loader.isCancelled() && !loader.hasError()) {

                // Example: a timestamp two days old gives an age of 172,800,000 ms, which exceeds
                // the one-day default, so the data is STALE and null is returned.
                long ageMilliSecs = nowTime - loader.timestamp;

                // A negative age, meaning a timestamp later than now, is also treated as stale; a
                // max age of 0 or less disables the check entirely.
                if (maxAgeMilliSecs > 0
                        && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    // The data is considered stale.
                    setStatus(PlaylistStatus.STALE);
                    loadedPlaylist = null;
                } else {
                    loadedPlaylist = loader.buildPlaylist(Audioplayer_1585019324_b9c09461c0_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // record NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // When the loader was cancelled or reported an error without throwing, no status is set
        // here, so it stays LOADING as the caller left it.
        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by saveStatus, which lets code outside the running service see
     * it; UNKNOWN is returned when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sp != null && sp.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Null or empty arguments fail at once with ERROR_SAVING; otherwise status goes SAVING, then
     * SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(Audioplayer_1585019324_b9c09461c0_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field copy feeds broadcastError and the NOT_LOADED broadcast, while the persisted copy
     * feeds readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus(PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this to report the
     * right failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    // --------------------------------------------------------------------------

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well as in isSavingOrExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audioplayer_1585019324_b9c09461c0_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not marked cancelled
        // when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Persisted before any work so pollers see LOADING for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // supplies 0.
            final long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

            // The loader can be cancelled by onStartCommand during load; an expander from an
            // earlier EXPAND in this instance is also checked.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Successful?
            if (loadedPlaylist != null) {
                // Class-qualified because the local variable above shadows the static field.
                Audioplayer_1585019324_b9c09461c0_PlaylistManager.loadedPlaylist = loadedPlaylist;

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                broadcastManager.sendBroadcast(i);
            } else {
                // Notify that loading playlist failed.
                Intent i = new Intent();
                // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader reported an error without throwing.
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String[] fileNames;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            String filename;
            boolean saveAfterExpanding;

            // No local shadows the static field in this branch, so this reads the playlist left by
            // the last LOAD or EXPAND.
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // All four resource IDs must be supplied; 0, the default, names no resource, and
            // getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename with the flag set still calls
            // savePlaylist, which then reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Cancelled before expanding started.
            if (cancelled) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                        // Initialize an expander and expand the playlist.
                    expander =
                            new PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        // The four arrays go to addTracks in this order: files, titles,
                        // descriptions, track types.
                        fileNames = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the loaded playlist's media type, category,
                        // source and settings.
                        expander.mediaType = playlist.mediaType;
                        expander.category = playlist.category;
                        expander.source = playlist.source;
                        expander.settings = playlist.settings;

                        // Add the tracks from the resource arrays and build the expanded playlist.
                        playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }

            // The expander may have been cancelled from the main thread while addTracks or build
            // ran.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Successful expanding playlist?
            if (playlist != null) {
                // Set before the broadcast; a following savePlaylist overwrites it with SAVING and
                // then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(loadedPlaylist);

                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // The static field is replaced before the broadcast is sent, so receivers
                    // calling getLoadedPlaylist get the expanded playlist.
                    loadedPlaylist = playlist;
                    broadcastManager.sendBroadcast(i);
                }

                // Save the expanded playlist?
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or reports ERROR_SAVING when no playlist is loaded or
            // the filename is missing.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is done in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle request to cancel.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the Intent is queued, so a cancel
                // reaches work already running on the worker thread.
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL Intent is still queued by the super call below; onHandleIntent does
                // nothing for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
