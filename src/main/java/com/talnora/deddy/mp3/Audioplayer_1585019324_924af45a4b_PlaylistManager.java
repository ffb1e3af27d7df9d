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
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is also written to shared preferences, so the static getters can read it from
 * other components.
 */
public class Audioplayer_1585019324_924af45a4b_PlaylistManager extends IntentService {
    // Prefix of the actions and broadcasts handled by this service.
    private static final String ACTION_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019324_924af45a4b.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    // Local broadcast action constants.
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // Used for broadcasts that are sent when a playlist has been loaded.
    private final static String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    // Used for broadcasts that are sent if a playlist could not be loaded.
    private final static String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    // Used for broadcasts that are sent when loading, expanding or saving a playlist fails or is
    // cancelled.
    private final static String ERROR = BROADCAST_PREFIX + "ERROR";
    // Used for broadcasts that are sent when a playlist has been successfully expanded into tracks.
    private final static String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    // Used for broadcasts that are sent when a playlist has been successfully saved to disk.
    private final static String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    // Intent action constants.
    // Loads a playlist into a Playlist object directly from disk and then broadcasts it.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Expands a playlist into a list of audio tracks using metadata from the resources.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Cancels loading or expanding of a playlist.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Saves the Playlist to disk.
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    // Intent extra constants.
    private static final String EXTRA_BASE = "com.talnora.deddy.mp3.PlaylistManager.extra.";
    // The filename of the playlist to load (in the case of loading from disk) or save the playlist
    // to on disk.
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    // The maximum age of the playlist that we will accept.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    // The playlist's ID.
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    // The current status of the playlist manager.
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    // The list of files to be used for expanding a playlist
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    // The list of titles to be used for expanding a playlist
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    // The list of descriptions to be used for expanding a playlist
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    // The list of track types to be used for expanding a playlist
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    // The playlist is to be saved to disk after expanding.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    
    // Preferences
    private static final String PREFERENCES_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019324_924af45a4b.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name().
     */
    private static final String PREF_STATUS = "STATUS";
    
    // The current playlist.
    private static Playlist currentPlaylist;
    // The status of the current playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The playlist file itself that we are loading or saving.
    private volatile Playlist.PlaylistLoader playlistFile;
    // The playlist expander that we are using if we are expanding a playlist.
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it.
     */
    private volatile boolean cancelled;
    // Used to send status feedback and playlist loaded events.
    private LocalBroadcastManager broadcaster;
    
    public Audioplayer_1585019324_924af45a4b_PlaylistManager() {
        super("Audioplayer_1585019324_924af45a4b_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Only a missing extra gets the
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1585019324_924af45a4b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when loading is cancelled or paused, or when the playlist is stale, missing or
     * unreadable. The status set along the way tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long timeLimitMilliseconds) {
        long ms = timeLimitMilliseconds;
        Playlist pl = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return pl;
        }
        try {
            // Get the system time first.
            long currentTime = System.currentTimeMillis();
            // Load the playlist.
            playlistFile.load(this, filename);
            // Stop here if loading was cancelled or paused.
            if (playlistFile.isCancelled() || playlistFile.hasError()) {
                return pl;
            }
            // If the user has specified a maximum age for the playlist, then check to see if the
            // playlist is too old.
            long age = currentTime - playlistFile.timestamp;
            // A timestamp in the future (negative age) also counts as stale. For example, with ms
            // = 86400000 a file stamped 90000000 ms before currentTime is STALE. The time is read
            // before load(), so time spent loading never adds to the age.
            if (ms > 0 && (age < 0 || age > ms)) {
                // playlist is too old. Set status accordingly.
                setStatus(PlaylistStatus.STALE);
            } else {
                // Now actually get the containing Playlist instance.
                pl = playlistFile.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }
    
    /**
     * The stored name must match a PlaylistStatus constant, otherwise valueOf throws
     * IllegalArgumentException. With no stored value the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * This is a static field shared by all instances. It is replaced only after a successful load
     * or expand.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless we are saving, cancel a loader that is still at work.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Cancel an expander that is still at work.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A null intent is ignored. Cancel requests still reach this method, but only after
     * onStartCommand has already acted on them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist playlist = null;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the work starts, so isLoadingOrExpanding() reports true
            // for the whole load.
            setStatus(PlaylistStatus.LOADING);
            // Load the requested playlist in the background.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours. This default applies only when the extra is absent;
            // createLoadIntent always passes 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Default 1 day.
            if (filename != null && !"".equals(filename) ) {
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist loaded after a cancel
                // request is neither made current nor announced.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Make the loaded playlist current and announce it.
                    savePlaylistLoadedStatus(playlist, filename);
                } else {
                    // The playlist was not found, is too old or could not be read.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding works on currentPlaylist, so a playlist must have been loaded or set
            // first. Otherwise the result is ERROR_EXPANDING with no id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if (current != null) {
                String playlistId = current.id;
                // Every resource id defaults to 0, which getStringArray cannot resolve. Callers
                // must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because only "" is rejected. savePlaylist then
                // turns it into ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                if (cancelled) {
                    // Reported once below.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                } else {
                    // Obtain the playlist's track lists from the resources.
                    Resources resources = getResources();
                    if (resources != null) {
                        // Instantiate a playlist expander object and set its fields.
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = current.description;
                            expander.artwork = current.artwork;
                            expander.author = current.author;
                            expander.version = current.version;
                            playlist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the AudioService.
                    AudioService.onPlaylistExpanded(current);
                    // Make the expanded playlist current and announce it.
                    savePlaylistExpandedStatus(playlist);
                    // If requested, write the playlist to disk.
                    if (saveAfterExpanding) {
                        // The save runs after the PLAYLIST_EXPANDED broadcast. Listeners therefore
                        // see EXPANDED first, and the status ends as SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist is current, savePlaylist reports ERROR_SAVING.
            playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }
    
    /**
     * Requires a non-null playlist and a non-empty filename. The SAVING status keeps onDestroy
     * from cancelling the loader that is doing the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set the status.
            setStatus(PlaylistStatus.SAVING);
            // From here on, playlistFile is the save loader, so a cancel request sets the
            // CANCELLED state on it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Alert the application that the Playlist has been saved.
                    savePlaylistSavedStatus(filename);
                } catch (IOException e) {
                    // Log the exception stack and set the status.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // Nothing to save.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The in-memory copy feeds EXTRA_STATUS in broadcasts. commit() writes the preference
     * synchronously on this thread, so the stored status is current before any following
     * broadcast.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        saveStatusPreference(PREF_STATUS, st);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The playlist is made current before broadcasting, so receivers calling getCurrentPlaylist()
     * see the new one.
     */
    private void savePlaylistLoadedStatus(Playlist pl, String filename) {
        Audioplayer_1585019324_924af45a4b_PlaylistManager.setCurrentPlaylist(pl);
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * EXTRA_STATUS carries whatever status was set last, so callers must call setStatus before
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    private void savePlaylistExpandedStatus(Playlist pl) {
        Audioplayer_1585019324_924af45a4b_PlaylistManager.setCurrentPlaylist(pl);
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void savePlaylistSavedStatus(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * This runs on the main thread before the intent is queued. That lets a cancel request reach
     * the loader or expander while onHandleIntent is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the current operation of loading or expanding a playlist.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels an expander that is still running or
                // waiting.
                stopSelf();
            }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

}
