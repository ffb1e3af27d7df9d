package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Audioplayer_1585019339_482e4b9e31_PlaylistManager extends IntentService {
    /**
     * Status is persisted in this preferences file under the STATUS key as the enum name, so the
     * static getters can read it from any Context.
     */
    private static final String PREFERENCES_NAME =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.action.CANCEL";

    /**
     * Receivers register for these action strings; every broadcast also carries CATEGORY_DEFAULT,
     * so their filters must declare that category to match.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.example.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A static/persistent reference to the currently-loaded playlist.
     *
     * @see Playlist
     */
    private static Playlist currentPlaylist;
    /**
     * The current status of the PlaylistManager.
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus status;
    /**
     * The LocalBroadcastManager instance used for interacting with
     * Intents/Actions and registered BroadcastReceivers.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Loads and saves playlist files in storage.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expands the current playlist with the tracks given as string array
     * resources.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A flag indicating that a requested action has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates the IntentService with its worker thread name.
     */
    public Audioplayer_1585019339_482e4b9e31_PlaylistManager() {
        // IntentService handles queued intents one at a time on a worker thread with this name.
        super(Audioplayer_1585019339_482e4b9e31_PlaylistManager.class.getSimpleName());
        // Only the in-memory field starts as UNKNOWN; the persisted status keeps whatever an
        // earlier instance wrote.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an Intent that asks this service to load the specified {@link Playlist}.
     *
     * @param context The Context within which to work.
     * @param filename The path of the file to load from persistent storage.
     * @return An Intent describing the load request that can be used to start
     * this IntentService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019339_482e4b9e31_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a <code>Playlist</code> from persistent storage.<br/>
     * If the specified ‘filename’ cannot be opened, <code>loadPlaylist</code>
     * returns <code>null</code>.
     *
     * @param filename The path of the file to load from persistent storage.
     * @param maxAgeMillisecs The maximum allowable age (in milliseconds) of the specified filename.
     *
     * @return The <code>Playlist</code> data loaded from the specified ‘filename'.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh loader per load is kept in the field so onStartCommand and onDestroy can cancel
        // it.
        loader = new Playlist.PlaylistLoader();

        if(loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            long millis = System.currentTimeMillis();
            loader.load(this, filename);

            // On cancel or abort, the status stays LOADING here and null is returned;
            // onHandleIntent then checks for cancellation.
            if(loader.isCancelled() || loader.hasError()) {
                return playlist;
            }

            // Example: with maxAge 86400000 and timestamp 90000000 ms ago, age 90000000 >
            // 86400000 gives STALE. A negative age (timestamp in the future) is also STALE. A
            // maxAge of zero or less skips the check.
            final long ageMillisecs = millis - loader.timestamp;
            if((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before currentPlaylist is replaced and the LOADED broadcast is
            // sent.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Obtains the saved status of the PlaylistManager.
     *
     * @param service a valid <code>ContextWrapper</code> instance.
     * @return The saved <code>PlaylistStatus</code> code.
     */
    static PlaylistStatus getStatus(ContextWrapper service) {
        // UNKNOWN is returned when no status has been written yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences
                preferences =
                service.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if((preferences != null) && (preferences.contains(PLAYLIST_MANAGER_STATUS))) {
            final String statusName =
                    preferences.getString(PLAYLIST_MANAGER_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Returns a string intended to uniquely identify the set of messages used
     * to communicate with the PlaylistManager service.
     *
     * @return A string intended to uniquely identify the set of messages.
     */
    public static String getPrefix() {
        // Every ACTION_ string in this class starts with this value; keep them in step.
        return "com.example.mp3.Audioplayer_1585019339_482e4b9e31.PlaylistManager.";
    }

    /**
     * Assigns the current <code>Playlist</code>.
     *
     * @param playlist A new instance of <code>Playlist</code>.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives each service instance within the process.
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist into persistent storage.
     *
     * @param playlist The <code>Playlist</code> to save in persistent storage.
     * @param filename The path of the file to save in persistent storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If the filename is null, the error broadcast goes out without EXTRA_FILENAME.
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replacing the field lets onDestroy see this loader; onDestroy leaves it running while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // Status is written before the broadcast, so receivers calling getStatus see SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Assigns the current status of the PlaylistManager.
     *
     * @param newStatus A new PlaylistStatus code.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously on the worker thread, so the persisted status is in place
        // before any broadcast that follows.
        writeStatus(PLAYLIST_MANAGER_STATUS, newStatus);
    }

    /**
     * Sends a LocalBroadcast to notify the registered listener that a save
     * operation has succeeded.
     */
    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(ACTION_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Used to persist status and other asynchronous data.
     *
     * @param property The property name.
     * @param value The new property value.
     */
    private void writeStatus(String property, PlaylistStatus value) {
        final SharedPreferences
                preferences =
                this.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(property, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a LocalBroadcast to notify the registered listener that a playlist
     * operation has failed.
     */
    private void broadcastError(String filename, String id) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus before broadcastError.
        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Obtains the currently-loaded playlist.
     *
     * @return The currently-loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether or not the PlaylistManager is currently expanding a
     * playlist.
     *
     * @param context A valid ContextWrapper.
     * @return true if the PlaylistManager is currently expanding; false,
     *         otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether or not the PlaylistManager is currently loading or
     * expanding a playlist.
     *
     * @param context A valid ContextWrapper.
     * @return true if the PlaylistManager is currently loading or expanding;
     *         false, otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether or not the PlaylistManager is currently saving or
     * expanding a playlist.
     *
     * @param context A valid ContextWrapper.
     * @return true if the PlaylistManager is currently saving or expanding;
     *         false, otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this field; IntentService runs onCreate before any onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads that are starting or running are marked cancelled, but a loader is left alone
        // while the status is SAVING.
        if((status != PlaylistStatus.SAVING) && (loader != null) &&
           (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // LOADING was already persisted, so a missing or empty filename goes straight to
            // ERROR_LOADING.
            if((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // A cancel handled in onStartCommand during the load overrides whatever status
            // loadPlaylist set.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null) {
                if(playlist != null) {
                    final Intent loaded = new Intent();
                    loaded.setAction(ACTION_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load.
                    currentPlaylist = playlist;

                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else {
                final Intent loaded = new Intent();
                loaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);

                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING after an aborted load.
                loaded.putExtra(EXTRA_STATUS, status.name());
                loaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loaded);
            }
        } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the current playlist, so a load must have succeeded first;
            // otherwise the error carries no id.
            Playlist original = currentPlaylist;
            String id = null;
            if(original != null) {
                id = original.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;
            // Each extra must name a string-array resource; a missing extra yields 0.
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
            boolean savedAfterExpanding = false;
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            if(!"".equals(savedFilename)) {
                savedAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false) ;
            }
            // A cancel that arrived before this point stops the work before any expander is built.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            }
            if(original != null) {
                Resources res = getResources();
                if(res != null) {
                    expander =
                            new Playlist.PlaylistExpander(original.id, original.name);
                    if(expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] desc = res.getStringArray(descResId);
                        final String[] types = res.getStringArray(typesResId);
                        // The expanded playlist keeps the original's id and title through the
                        // constructor, and these fields are copied across.
                        expander.author = original.author;
                        expander.source = original.source;
                        expander.info = original.info;
                        expander.description = original.description;
                        expanded =
                                expander.addTracks(files, titles,
                                                desc, types).build();
                    }
                }
            }
            // Catches a cancel from onStartCommand or onDestroy made while expand ran.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if(expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the original playlist, before currentPlaylist is swapped
                // for the expanded one.
                AudioService.onPlaylistExpanded(original);

                if(expanded != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers calling getCurrentPlaylist get
                    // the expanded playlist.
                    currentPlaylist = expanded;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs after the EXPANDED broadcast and moves the status on to SAVING,
                // then SAVED or ERROR_SAVING.
                if(savedAfterExpanding) {
                    savePlaylist(expanded, savedFilename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if(ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
            // missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before queued intents
     * reach onHandleIntent: flags the cancellation, stops any running load
     * or expansion and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while onHandleIntent runs on the worker thread, which is
                // why these fields are volatile. Nothing in this class clears the flag, so it
                // stays set for the life of this instance.
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super queues the intent, so CANCEL also reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
