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
 * Asynchronously loads, expands and saves playlists in a worker thread.
 * <p/>
 * After loading a playlist, expanding it, or saving it,
 * a local broadcast is sent with information about the playlist
 * and the status is saved in a preference.
 * The status can also be retrieved with {@link #getStatus(ContextWrapper)}.
 * <p/>
 * Loading or expanding a playlist can be cancelled by sending an intent
 * with the CANCEL action.
 * If the cancellation is noticed before the load or expand process
 * is completed, the process is terminated and an error broadcast is sent.
 */
public class Audioplayer_1585019331_977c058dc6_PlaylistManager
                    extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix() also
     * returns; receivers must match these exact strings.
     */
    private static final String ACTION_ROOT =
            "com.talnora.jdoe.mp3" + "." + "Audioplayer_1585019331_977c058dc6.PlaylistManager.";
    //- Actions that can be passed in an intent sent to this PlaylistManager.
    static final String ACTION_LOAD   = ACTION_ROOT + "action.LOAD";
    static final String ACTION_SAVE   = ACTION_ROOT + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

    //- Broadcasts that can be received in an intent by components registered
    //- to listen for them.
    static final String BROADCAST_ROOT = ACTION_ROOT + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ROOT + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ROOT + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";

    //- Constants for extras we can pass in.
    private static final String EXTRA_ROOT =
               "com.talnora.jdoe.mp3" + "." + "PlaylistManager.extra.";
    /**
     * EXTRA_FILENAME names the file in LOAD and SAVE requests and the save target in EXPAND
     * requests, and is echoed in outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_ROOT + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                                                 EXTRA_ROOT + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                                                 EXTRA_ROOT + "TRACK_TYPES_RES_ID";
    /**
     * Extra to embed a milliseconds value in an intent telling this PlaylistManager
     * not to use a saved playlist that is older than this number of milliseconds.
     * A value of 0 means there is no age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
                                                    EXTRA_ROOT + "MAX_AGE_MILLISECS";
    /**
     * Extra to embed an indicator telling this PlaylistManager if we should save
     * the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                               EXTRA_ROOT + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_ROOT + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "PLAYLIST_ID";

    /**
     * The preference key of the status of this manager.
     */
    private static final String STATUS = "STATUS";
    /**
     * The name of the preferences used to set and retrieve the status.
     */
    private static final String PREFERENCES = "com.talnora.jdoe.mp3"
                                + "." + "Audioplayer_1585019331_977c058dc6.PlaylistManager";
    /**
     * Default maximum age of a saved playlist:
     * the number of milliseconds in one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * The playlist we are currently working with.
     */
    private static Playlist currentPlaylist;

    /**
     * An object we use to load and save the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     *  An object we use to expand the playlist we just loaded.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * The status of this manager.
     * Defaults to UNKNOWN.
     * Set it as you transition between one state and another.
     * Also save it to a preference
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing here resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Constructs a new {@code Audioplayer_1585019331_977c058dc6_PlaylistManager}
     * with the name set to its class name.
     */
    public Audioplayer_1585019331_977c058dc6_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1585019331_977c058dc6_PlaylistManager.class.getSimpleName());
    }

    /**
     * Get a prefix for action names passed in intent extras
     * that this IntentService and its consumers use.
     * @return prefix for actions.
     */
    public static String getActionPrefix() {
        return ACTION_ROOT;
    }

    /**
     * Create an intent that will trigger this service to load the specified playlist
     * into the application with the current context.
     * @param context application context.
     * @param filename name of file containing the playlist.
     * @return intent to launch this service with its action set to PlaylistManager.ACTION_LOAD.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
           new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1585019331_977c058dc6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, so a load from this intent accepts a saved playlist of any
        // age; without this extra the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get current status.
     * @return status of this PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the preference rather than the status field, so it works without a running
        // instance; mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, 0);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                // Stored values are enum names written by setStatus; renaming a PlaylistStatus
                // constant makes an older stored name throw IllegalArgumentException here. UNKNOWN
                // is returned when nothing was stored.
                status =
                     PlaylistStatus.valueOf(
                             sharedPreferences.getString(STATUS,
                                                         PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Set the current playlist,
     * so expansion and/or saving can take place later.
     *
     * @param playlist the playlist to work with.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static so the playlist outlives this service instance: IntentService stops itself when
        // its queue empties, and a later EXPAND or SAVE may run in a new instance.
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist,
     * so expansion and/or saving can take place later.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the playlist manager in the process of expanding a playlist?
     * @return true if so, else false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist manager in the process of loading a playlist?
     * @return true if so, else false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist manager in the process of saving a playlist?
     * @return true if so, else false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // All broadcasts go through this LocalBroadcastManager, so they reach only receivers in
        // this app that registered with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // While saving, the loader is left alone so a save in progress is not abandoned; loads and
        // expansions are marked cancelled.
        if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null
            && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the status is left unchanged.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so isLoading is true at once; a null
            // or empty filename then ends in ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day (86,400,000 ms) only when the extra is missing;
            // createLoadIntent always passes 0.
            final long maxAge =
                 intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                     DEFAULT_MAX_AGE_MILLISECS);
            //- A filename is required.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            //- Report a cancellation that arrived while loading.
            if (cancelled
                || (playlistLoader != null
                    && playlistLoader.isCancelled())
                || (playlistExpander != null
                    && playlistExpander.isCancelled())) {
                // A cancellation wins over a finished load: the playlist is dropped, and the FRESH
                // status already set by loadPlaylist is replaced.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only after a successful, uncancelled load.
                currentPlaylist = playlist;
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(bcIntent);
                }
            } else {
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status holds the reason set in loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING if the loader failed without throwing, and is
                // FRESH if buildPlaylist returned null.
                bcIntent.putExtra(EXTRA_STATUS, status.name());
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the whole expansion uses one playlist even if
            // setCurrentPlaylist is called meanwhile.
            Playlist inputPlaylist = currentPlaylist;
            //- There must be a loaded playlist to expand.
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String inputPlaylistId = inputPlaylist.id;
            // All four resource IDs are required; a missing extra gives 0, and getStringArray
            // throws Resources.NotFoundException for it.
            final int fileNamesResId = intent
                                       .getIntExtra(EXTRA_FILES_RES_ID,
                                                    0);
            final int titlesResId = intent
                                           .getIntExtra(EXTRA_TITLES_RES_ID,
                                                        0);
            final int descriptionsResId = intent
                                       .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                    0);
            final int trackTypesResId = intent
                                       .getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                    0);
            final String saveAfterExpandingFilename =
                                       intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename other than "". A null filename passes this
            // test, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                        ! "".equals(saveAfterExpandingFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                  false);
            //- Stop here if a cancel request has already arrived.
            Playlist expandedPlaylist = null;
            // This catches only a cancel that arrived before this point; a later one reaches the
            // expander created below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, inputPlaylist.id);
                return;
            } else {
                if (inputPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so onStartCommand and onDestroy
                        // can cancel it mid-expansion.
                        playlistExpander =
                            new Playlist.PlaylistExpander(
                                    inputPlaylist.id,
                                    inputPlaylist.name);
                        if (playlistExpander != null) {
                            String[] fileNames =
                                resources.getStringArray(fileNamesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            //- Carry the playlist's properties over
                            //- to the expanded playlist.
                            playlistExpander.description = inputPlaylist.description;
                            // The expander constructor takes only the id and name, so the
                            // remaining metadata is copied here.
                            playlistExpander.version = inputPlaylist.version;
                            playlistExpander.author = inputPlaylist.author;
                            playlistExpander.creationTime = inputPlaylist.creationTime;
                            expandedPlaylist = playlistExpander
                                          .addTracks(fileNames, titles, descriptions,
                                             trackTypes)
                                          .build();
                        }
                    }
                }
            }
            //- Report a cancellation that arrived while expanding.
            if (playlistExpander != null
                && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, inputPlaylistId);
            } else if (expandedPlaylist != null) {
                // Order: EXPANDED is set and AudioService is given the unexpanded playlist, then
                // currentPlaylist is replaced and the broadcast sent. An optional save then moves
                // the status on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(inputPlaylist);
                if (expandedPlaylist != null) {
                Intent bcIntent = new Intent();
                // This action has no constant; receivers must build the same BROADCAST_ROOT +
                // "PLAYLIST_EXPANDED" string.
                bcIntent.setAction(BROADCAST_ROOT + "PLAYLIST_EXPANDED");
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                bcIntent.putExtra(EXTRA_PLAYLIST_ID,
                                  expandedPlaylist.id);
                broadcastManager.sendBroadcast(bcIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, inputPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist inputPlaylist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
            // error broadcast.
            savePlaylist(inputPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //- Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Make a load-file request of the playlist loader.
     * @param filename name of the file to load.
     * @param maxAge maximum age in milliseconds of the saved playlist,
     *               or 0 for no limit.
     * @return the loaded playlist, or null if unsuccessful.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus newStatus = null;
        Playlist inputPlaylist = null;
        // A new loader for each request, kept in the field so a cancel from onStartCommand reaches
        // it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                //- Save the time we started a load so we can detect expired data.
                long now = System.currentTimeMillis();
                playlistLoader.load(this,
                                    filename);
                if (! playlistLoader.isCancelled()
                    && ! playlistLoader.hasError()) {
                    // Example: maxAge 86,400,000 and a file modified 90,000,000 ms before the load
                    // started gives age 90,000,000, so the playlist is STALE. An age below 0 means
                    // the modification time is after now.
                    long age = now - playlistLoader.timestamp;
                    //- A playlist older than the maximum age, or dated
                    //- in the future, is stale and is not used.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        inputPlaylist = playlistLoader.buildPlaylist(this);
                        // FRESH is set even if buildPlaylist returns null; the caller then sends
                        // PLAYLIST_NOT_LOADED with status FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(inputPlaylist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Must come before the IOException catch: FileNotFoundException is a subclass, and
                // the reverse order does not compile.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // newStatus stays null on success, where FRESH is already set, and when the loader was
            // cancelled or failed without throwing; the status is then left as it is.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return inputPlaylist;
    }

    /**
     * Make a save-file request of the playlist loader.
     * @param inputPlaylist playlist to save.
     * @param filename name of the file to write.
     */
    private void savePlaylist(Playlist inputPlaylist, String filename) {
        // saved becomes true only if save returns normally. Every other path, including a null
        // playlist or an empty filename, ends in ERROR_SAVING.
        boolean saved = false;
        if (inputPlaylist != null
            && filename != null
            && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field; onDestroy does not cancel this one because
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(inputPlaylist);
            if (playlistLoader != null) {
                try {
                    //- Save the playlist under the filename passed in.
                    playlistLoader.save(this, filename);
                    // SAVED is set before the broadcast so receivers that call getStatus already
                    // see it.
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (! saved) {
            //- Let the listeners know the playlist was not saved.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Notify everyone who cares that the playlist has been saved.
     *
     * @param filename the name of the file we just saved.
     */
    private void sendPlaylistSavedBroadcast(String filename) {
        Intent bcIntent = new Intent();
        // Same string as BROADCAST_PLAYLIST_SAVED.
        bcIntent.setAction(BROADCAST_ROOT + "PLAYLIST_SAVED");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Notify everyone who cares that something went wrong trying to
     * load, expand or save a playlist, or that the operation was cancelled.
     * @param filename optional filename.
     * @param playlistId ID of playlist in error.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // EXTRA_STATUS comes from the status field, so callers must set the status before sending
        // this broadcast.
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //- Add a status to the broadcast.
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Save the status of this manager.
     * @param newStatus new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then the preference, so getStatus returns the new value once
        // setStatus returns.
        status = newStatus;
        saveStatusPreference(STATUS,
                status);
    }

    /**
     * Save status in a preference.
     * @param key preference key to save value under.
     * @param newStatus value to save.
     */
    private void saveStatusPreference(String key,
                                      PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor =
                    sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key,
                        newStatus.name());
                // commit blocks until the value is written. setStatus is only reached from
                // onHandleIntent's worker thread, so the main thread never waits on it.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Check for a request to cancel loading or expanding a playlist.
     * @param intent if this is a "cancel" request, we set an internal
     *               flag, tell the running loader and expander to stop,
     *               and stop this service.
     * @param flags See {Service#START_FLAG_REDELIVERY}
     *              and {Service#START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     *                start.
     * @return the result of {IntentService#onStartCommand()}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                //- Handle the cancel request here, before the queued
                //- intents reach onHandleIntent().
                cancelled = true;
                //- Tell the loader and the expander that do our work
                //- for us that we want to cancel the operation.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service without interrupting the worker's current task; intents still
                // queued are not handled.
                stopSelf();
            }
        }
        // The cancel intent is still queued like any other; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
