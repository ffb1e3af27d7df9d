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
 * A background service that loads and saves stored playlists, and expands
 * dynamic playlists from string-array resources.
 *
 * The work done depends on the action the service is started with (using
 * actions defined by this class).  The status of the current operation is kept
 * in the shared preferences, and the results are sent as local broadcasts.
 *
 */

public class Audioplayer_1585019324_0de93938f2_PlaylistManager extends IntentService {

	/** The name of the shared preferences file in which the playlist manager stores its status
	 */
	private static final String PREFERENCES_PARAM = "com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager";
	
	/** The preferences key of the status of the playlist manager and the current playlist.  This will change to
	 *  indicate its status as the manager loads or expands the current playlist, or 
	 *  tries to save the playlist to an external file.
	 */
	private static final String STATUS_PARAM = "STATUS";
	
	/** 
	 * A reference to the local broadcast manager used by the service to send
	 * broadcast messages to any listening activities it needs to notify about the
	 * results of loading, expanding and saving in the background.  
	 */
	private LocalBroadcastManager localBroadcaster;
	
	/** An action used as an intent action to tell the playlist manager service to load
	 *  the stored playlist file
	 */
	private static final String ACTION_LOAD = "com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager.action.LOAD";
	
	/** An action used as an intent action to tell the playlist manager service to expand
	 *  a dynamic playlist
	 */
	private static final String ACTION_EXPAND = "com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager.action.EXPAND";

	/** An action used as an intent action to tell the playlist manager service to save
	 *  the current playlist
	 */
	private static final String ACTION_SAVE = "com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager.action.SAVE";

	/** An action used as an intent action to tell the playlist manager service to cancel
	 *  a loading or expanding task that's already in progress.
	 */
	private static final String ACTION_CANCEL = "com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager.action.CANCEL";


	/** A broadcast message built from the string com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager.broadcast.xxxx,
	 *  which activities that have receivers set up for these broadcasts can intercept and use
	 *  to perform any operations it needs as part of the broadcast
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix () + 
		"broadcast.PLAYLIST_LOADED";

	/** A broadcast message built from the string com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager.broadcast.xxxx,
	 *  which activities that have receivers set up for these broadcasts can intercept and use
	 *  to perform any operations it needs as part of the broadcast
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix () + 
		"broadcast.PLAYLIST_NOT_LOADED";

    /** A broadcast message built from the string com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager.broadcast.xxxx,
     *  which activities that have receivers set up for these broadcasts can intercept and use
     *  to perform any operations it needs as part of the broadcast
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix () + 
        "broadcast.PLAYLIST_EXPANDED";
        
    /** A broadcast message built from the string com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager.broadcast.xxxx,
     *  which activities that have receivers set up for these broadcasts can intercept and use
     *  to perform any operations it needs as part of the broadcast
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix () + 
        "broadcast.PLAYLIST_SAVED";
    /** A broadcast message built from the string com.talnora.deddy.mp3.Audioplayer_1585019324_0de93938f2.PlaylistManager.broadcast.xxxx,
     * which activities that have receivers set up for these broadcasts can intercept and use
     * to perform any operations it needs as part of the broadcast
     */
    private static final String BROADCAST_ERROR = getPrefix () + 
        "broadcast.ERROR";

    /**
     * The prefix of the extras that are read from the intents sent to this service
     * and put into the broadcasts it sends.
     */
    public static final String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.extra.";

    /** 
     * The name of the playlist file, when loading from or saving to a file.
     * Also sent in the broadcasts about loading, saving and errors.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** 
     * The maximum age that the playlist file can have before the service refuses
     * to load the playlist. 
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** The name of the current status, sent in the broadcasts about errors */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /** The id of the playlist, sent in the broadcasts about playlists */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The default maximum age that the playlist file can have before the service refuses
     * to load the playlist.  24 hours, in milliseconds. 
     */
    public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /** 
     * The list of audio files, encapsulated in an integer resource ID, for the file
     * names that the service uses when creating a dynamic playlist.
     *  
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /** 
     * The list of track titles, encapsulated in an integer resource ID, for the track
     * titles that the service uses when creating a dynamic playlist.
     *  
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /** 
     * The list of track artists or descriptions, encapsulated in an integer resource 
     * ID, for the track descriptions that the service uses when creating a dynamic 
     * playlist.
     *  
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /** 
     * The list of track types, encapsulated in an integer resource 
     * ID, for the track types that the service uses when creating a dynamic 
     * playlist.
     *  
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Use this field to tell the playlist manager that it should save the 
     * playlist after expanding it, to the file named by EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** The currently loaded playlist */
    private static Playlist currentPlaylist;
    
    /** A playlist loader, which loads or saves a playlist */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /** A playlist expander, which expands a dynamic playlist */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
	/** The current status of the operation in progress */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Indicates whether the user is cancelling an operation in progress */
    private volatile boolean cancelled;


    /** Creates a new PlaylistManager service, which handles playlist loading and expanding
     *  in the background */
	public Audioplayer_1585019324_0de93938f2_PlaylistManager() {
		// IntentService handles queued intents one at a time on a single worker thread, so a load,
		// an expand and a save never run at the same time in one instance.
		super("Audioplayer_1585019324_0de93938f2_PlaylistManager");
	}

	/**
	 * Gets the prefix string used to build the broadcast actions
	 * 
	 * @return The prefix string
	 */
	public static String getPrefix () {
		// The BROADCAST_* constants call this during static initialization. That works because
		// PREFERENCES_PARAM is a compile-time constant, so it is already set. For example, the
		// error action ends in ".PlaylistManager.broadcast.ERROR".
		return PREFERENCES_PARAM + ".";
	}
	
	/**
	 * Creates an intent to load the playlist contained in the file with the given name,
	 * without checking the age of the playlist file.
	 * 
	 * @param context The application context used to create the intent
	 * @param filename The full file name of the playlist file
	 * 
	 * @return An intent that starts this service to load the playlist
	 */
	static Intent createLoadIntent (final Context context, final String filename) {
	    // The explicit component means only this service receives the intent, and the action picks
	    // the branch in onHandleIntent.
	    final Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
	        Audioplayer_1585019324_0de93938f2_PlaylistManager.class);
	    // A null or empty name makes onHandleIntent set ERROR_LOADING and broadcast an error
	    // instead of loading.
	    loadIntent.putExtra(EXTRA_FILENAME, filename);
	    // a max age of 0 turns off the check for a stale playlist
	    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return loadIntent;
	}

	/**
	 * Loads a playlist from a file into the audio player.
	 * 
	 * @param filename
	 *            The name of the playlist file
	 * @param maxAgeInMillisecs
	 *            The maximum age of the playlist, in milliseconds, after
	 *            which the playlist will not be loaded
	 * 
	 */
	private Playlist loadPlaylist (final String filename,
	    final long maxAgeInMillisecs) {
	    // This stays null when the load is cancelled, fails, is stale, or the file is missing or
	    // unreadable. The caller reports null as not loaded.
	    Playlist playlist = null;

	    // Kept in a volatile field so onDestroy and onStartCommand, which run on the main thread,
	    // see this loader and can mark it cancelled.
	    playlistLoader = new Playlist.PlaylistLoader();
	    if (playlistLoader != null) {
	        try {
	            // The time is taken before loading, so time spent reading the file does not count
	            // toward the playlist's age.
	            final long currentTime = System.currentTimeMillis();
	            playlistLoader.load(this, filename);
	            // On this path the status is left unchanged, LOADING when called from
	            // onHandleIntent. The not-loaded broadcast then carries LOADING unless a cancel is
	            // detected.
	            if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
	                // the playlist was cancelled before loading
	            } else {
    
	                // A negative age means the stored timestamp is later than now. While the check
	                // is on, that is treated as stale, as is any age above the limit. For example,
	                // with the 86,400,000 ms default, a file written 25 hours ago is 90,000,000 ms
	                // old and is STALE.
	                final long playlistAgeInMs = currentTime - playlistLoader.timestamp;
	                if (maxAgeInMillisecs > 0
	                    && (playlistAgeInMs < 0 || playlistAgeInMs > maxAgeInMillisecs)) {
	                    // the playlist file is too old, so don't load it
	                    setStatus(PlaylistStatus.STALE);
	                } else {
	                    // the playlist was loaded into memory; create a playlist object from it
	                    playlist = playlistLoader.buildPlaylist(this);
	                    // currentPlaylist is not set here. The caller sets it only if no cancel
	                    // was detected.
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                }
	            }
	        } catch (FileNotFoundException e) {
	            // FileNotFoundException is a subclass of IOException, so it must be caught first.
	            // Otherwise a missing file would be reported as ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    return playlist;
	 }

    /**
     * Gets the status of the playlist manager stored in the preferences.
     *
     * @param context The application context used to access the preferences, to
     *   get the status
     *
     * @return The playlist status, which can be used to check for various errors
     */
    static PlaylistStatus getStatus (final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This reads the same preferences file that putStatus writes, so any component with a
        // context can read the worker's last status.
        SharedPreferences mySettings = context.getSharedPreferences (PREFERENCES_PARAM,
            Context.MODE_PRIVATE);
        if (mySettings != null && mySettings.contains (STATUS_PARAM)) {
            // Statuses are stored by enum name. A stored name that no longer matches a constant
            // makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf (mySettings.getString (STATUS_PARAM, 
                PlaylistStatus.UNKNOWN.name ()));
        }

        return status;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist
     *
     */
    static void setCurrentPlaylist (final Playlist playlist) {
        // The field is static, so the playlist outlives the service instance, which stops itself
        // when its queue is empty.
        currentPlaylist = playlist;
    }

	/**
	 * Saves the given playlist to the given file
	 */
	private void savePlaylist (final Playlist playlist, final String filename) {
	    // A null playlist, or a null or empty name, skips saving and ends in ERROR_SAVING with an
	    // error broadcast carrying that name.
	    if (playlist != null && filename != null && !"".equals (filename)) {
            // While the status is SAVING, onDestroy does not mark the loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            
            // This replaces the loader field, so a cancel arriving now targets this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
	    }
        // Reached on invalid arguments or when saving throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
	
    /**
     * Sets the status of the playlist manager, and stores it in the preferences.
     *
     * @param newStatus The current status
     *
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field supplies the status extra in broadcasts. The stored copy serves getStatus
        // callers in other components.
        status = newStatus;
        putStatus (STATUS_PARAM, status);
    }

    /**
     * Broadcasts a message about playlist errors, so listening activities can
     * respond to the error.  The status of the operation will be placed in the
     * EXTRA_STATUS extra.
     *
     * @param filename The name of the playlist file, or null
     * @param id The id of the playlist, or null
     */
    private void broadcastError(final String filename, final String id) {
        // This reads the status field, so callers set the status before calling it.
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
            EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        // localBroadcaster is set in onCreate. Local broadcasts reach only receivers registered in
        // this app's process.
        localBroadcaster.sendBroadcast(localIntent);
    }
	
    /**
	 * Broadcasts a message that the playlist has been saved to the file with
	 * the given name.
	 * 
	 * @param fileName
	 *            The name of the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved (final String fileName) {
		final Intent localIntent = new Intent ();
		localIntent.setAction (BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory (Intent.CATEGORY_DEFAULT);

		localIntent.putExtra (EXTRA_FILENAME, fileName);
		localBroadcaster.sendBroadcast (localIntent);
	}
	
	/** Puts a status entry in the shared preferences under the given key
	 * 
	 * @param key The preferences key that's used to look up the preference 
	 * @param value The status being stored
	 */
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences courseSettings = getSharedPreferences (
    			PREFERENCES_PARAM,
    			Context.MODE_PRIVATE);
    	if (courseSettings != null) {
    	    final SharedPreferences.Editor editor = courseSettings.edit ();
        	if (editor != null) {
        		editor.putString (key, value.name ());
        		// commit writes synchronously, so the new status is stored before any broadcast
        		// that follows it is sent.
        		editor.commit ();
        	}
    	}
    }
    
	/**
	 * Gets the currently loaded playlist
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist () {
	    return currentPlaylist;
	}

    /**
     * Returns true if the playlist is currently being expanded.
     *
     * @param context The context used to determine whether the playlist is
     *   expanding
     *
     * @return True if the playlist is being expanded
     */
    static boolean isExpanding (final ContextWrapper context) {
        // This reads the stored status, which persists after the service stops. It reflects the
        // last status written, not whether a worker is running.
        return getStatus (context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being loaded or expanded.
     *
     * @param context The context used to determine whether the playlist is
     *   loading or expanding
     *
     * @return True if the playlist is being loaded or expanded
     */
    static boolean isLoading (final ContextWrapper context) {
        // LOADING and EXPANDING both count as loading.
        final PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being saved or expanded.
     *
     * @param context The context used to determine whether the playlist is
     *   saving or expanding
     *
     * @return True if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding (final ContextWrapper context) {
        // SAVING and EXPANDING both count here.
        final PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        // onCreate runs before any start intent is queued, so localBroadcaster is set before
        // onHandleIntent can broadcast.
        super.onCreate ();

        // Get a reference to the local broadcast manager
        localBroadcaster = LocalBroadcastManager.getInstance (this);
    }
    
    @Override
    public void onDestroy () {
        // cancel a running loader, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left alone (see the SAVING check above). Otherwise a running
            // loader is marked cancelled so isCancelled reports it.
            if (playlistLoader != null && (playlistLoader.isPending () || playlistLoader.isRunning ())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled as well.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        // super.onDestroy stops the worker thread's looper.
        super.onDestroy ();
    }

    /** The method that's run on the worker thread to handle intents that tell the
     *  service to do its background work
     */
	@Override
	protected void onHandleIntent (final Intent workIntent) {
	    // A null intent does nothing.
	    if (workIntent != null) {
	        final String action = workIntent.getAction();
	
	        if (ACTION_LOAD.equals(action)) {
	            
	            // this thread has been told to load the playlist; start by setting
	            // the PlaylistStatus to LOADING
	            setStatus(PlaylistStatus.LOADING);
	            
	            final String playlistFileName = 
	                workIntent.getStringExtra(EXTRA_FILENAME);
	            // A missing extra falls back to the 24-hour default. createLoadIntent passes 0 to
	            // turn the check off.
	            final long playlistAgeInMs = 
	                workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	                    DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
	            // A null or empty name is reported as ERROR_LOADING, and that same name is put in
	            // the error broadcast.
	            if (playlistFileName == null || "".equals(playlistFileName)) {
	                // no playlist file name provided
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(playlistFileName, null);

	            } else {
	                // load the playlist from the given file
	                final Playlist loadedPlaylist = 
	                    loadPlaylist(playlistFileName, playlistAgeInMs);
	                // The cancelled flag is set on the main thread by ACTION_CANCEL while this
	                // thread works, so it is checked only after the load returns. The shown code
	                // only ever sets it to true.
	                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
	                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // user cancelled the operation
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
    	                // if we have a playlist, broadcast an intent letting any
    	                // listening activities know we've finished loading the
    	                // playlist, setting the current playlist to the loaded playlist;
    	                // otherwise, broadcast an intent telling them we didn't load 
    	                // the playlist successfully
    	                if (loadedPlaylist != null) {
    	                    if (loadedPlaylist != null) {
        	                    final Intent localIntent = new Intent();
        	                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	                    // currentPlaylist is replaced only after a successful, uncancelled
        	                    // load, before receivers are told.
        	                    currentPlaylist = loadedPlaylist;
        	                    localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        	                    localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        	                    localBroadcaster.sendBroadcast(localIntent);
    	                    }
    	                } else {
    	                    // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
    	                    // when the loader failed or was cancelled without an exception.
    	                    final Intent localIntent = new Intent();
    	                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                    localIntent.putExtra(
    	                        EXTRA_STATUS, status.name());
    	                    localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    	                    localBroadcaster.sendBroadcast(localIntent);
    	                }
                    }
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	            
	            // start by setting the PlaylistStatus to EXPANDING
                setStatus(PlaylistStatus.EXPANDING);
                
                // get the current playlist
                final Playlist initialPlaylist = currentPlaylist;
                // Expanding works on the playlist set by a previous load or by setCurrentPlaylist.
                // Its id is kept for the error broadcasts.
                if (initialPlaylist != null) {
                    final String id = initialPlaylist.id;
                    
	                // All four ids are required. getStringArray throws Resources.NotFoundException
	                // for 0 or for any id that is not a string array.
	                final int playlistFilesId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int playlistTitlesId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int playlistDescriptionsId = workIntent.getIntExtra( 
	                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypeId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String savePlaylistFileName = workIntent.getStringExtra(EXTRA_FILENAME);
	                // A missing name is null, which passes this check. savePlaylist then rejects
	                // it and reports ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(savePlaylistFileName) 
	                    && workIntent.getBooleanExtra(
	                        EXTRA_SAVE_AFTER_EXPANDING, false);
	            
                    Playlist expandedPlaylist = null;
	                if (cancelled) {
                        // user cancelled the operation
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    
	                } else if (initialPlaylist != null) {
                        final Resources resources = getResources ();
                        if (resources != null) {
                            // create a new playlist for the resource-based dynamic playlist
                            playlistExpander = 
                                new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (playlistExpander != null) {

                                // The four arrays are passed to addTracks in the order files,
                                // titles, descriptions, types.
                                final String[] playlistPlaylistFiles = resources.getStringArray 
                                    (playlistFilesId);
                                final String[] playlistTitles = resources.getStringArray (playlistTitlesId);
                                final String[] playlistPlaylistDescriptions = resources.getStringArray (
                                    playlistDescriptionsId);
                                final String[] playlistTrackTypes = resources.getStringArray (
                                        playlistTrackTypeId);
                            
                                playlistExpander.description = initialPlaylist.description;
                                playlistExpander.category = initialPlaylist.category;
                                playlistExpander.author = initialPlaylist.author;
                                playlistExpander.artwork = initialPlaylist.artwork;
                            
                                // create the expanded playlist
                                expandedPlaylist = playlistExpander.addTracks(
                                        playlistPlaylistFiles, playlistTitles, 
                                        playlistPlaylistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
	                
                    // A cancel that arrives during the build is seen here through the expander.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // user cancelled the operation
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        // if we have a playlist, broadcast an intent letting any
                        // listening activities know we've finished expanding the
                        // playlist, setting the current playlist to the expanded playlist;
                        // otherwise, broadcast an error
                        if (expandedPlaylist != null) {
                            // EXPANDED is stored before the audio service and receivers are told.
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // pass the playlist that was expanded to the audio service
                            AudioService.onPlaylistExpanded(initialPlaylist);
                        
                            // broadcast the expanded playlist as the new current playlist 
                            if (expandedPlaylist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist get the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                    expandedPlaylist.id);
                                localBroadcaster.sendBroadcast(localIntent);
                            }
                            // The save runs after the expanded broadcast. The status moves on to
                            // SAVING and then SAVED or ERROR_SAVING, and a second broadcast
                            // follows.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, savePlaylistFileName);
                            }
                        } else {
                            // failed to expand the playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // there's no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist exists, so there is no id to report.
                    broadcastError(null, null);
                }

	        } else if (ACTION_SAVE.equals(action)) {

	            // start by setting the PlaylistStatus to SAVING
                setStatus(PlaylistStatus.SAVING);
                
	            // A null current playlist or a null or empty name ends in ERROR_SAVING.
	            savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            }
	    }
	}

    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {

        // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
        // busy. The cancel intent is still queued below, but onHandleIntent has no branch for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service. Intents still queued are not handled once onDestroy stops
            // the worker looper.
            stopSelf();
        }
        
        return super.onStartCommand (intent, flags, startId);
    }
}
