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
 * An {@link IntentService} subclass for handling asynchronous tasks, such as loading playlist from file,
 * expanding a playlist or saving a playlist object, including metadata, to file.
 * 
 * After the operation of this IntentService completes it will broadcast a status Intent
 * either:
 * 
 * com.talnora.deddy.mp3.Audioplayer_1585019334_bd8dca5fa8.PlaylistManager.broadcast.PLAYLIST_LOADED
 * com.talnora.deddy.mp3.Audioplayer_1585019334_bd8dca5fa8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * com.talnora.deddy.mp3.Audioplayer_1585019334_bd8dca5fa8.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * com.talnora.deddy.mp3.Audioplayer_1585019334_bd8dca5fa8.PlaylistManager.broadcast.PLAYLIST_SAVED
 * com.talnora.deddy.mp3.Audioplayer_1585019334_bd8dca5fa8.PlaylistManager.broadcast.ERROR
 * 
 * The information broadcast can be obtained from the returned Intent by querying to the extra
 * fields, which are in turn identified by the following string constants:
 * 
 * PlaylistManager.extra.FILENAME (for LOAD, SAVE actions)
 * PlaylistManager.extra.MAX_AGE_MILLISECS (for LOAD action)
 * PlaylistManager.extra.SAVE_AFTER_EXPANDING (for EXPAND action)
 * PlaylistManager.extra.FILES_RES_ID (for EXPAND action)
 * PlaylistManager.extra.TITLES_RES_ID (for EXPAND action)
 * PlaylistManager.extra.DESCRIPTIONS_RES_ID (for EXPAND action)
 * PlaylistManager.extra.TRACK_TYPES_RES_ID (for EXPAND action)
 * 
 * After a playlist has been successfully loaded the current Playlist instance can be
 * accessed statically via {@link #getCurrentPlaylist()}.
 * 
 * To cancel any currently executing tasks start the service with the following action:
 * 
 * com.talnora.deddy.mp3.Audioplayer_1585019334_bd8dca5fa8.PlaylistManager.action.CANCEL
 */
public class Audioplayer_1585019334_bd8dca5fa8_PlaylistManager extends IntentService {
    /**
     * Actions handled by PlaylistManager
     */
    public static final String PLAYLIST_MANAGER_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019334_bd8dca5fa8.PlaylistManager.";
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";

	/**
     * Broadcasts sent by PlaylistManager
     */
    public static final String BROADCAST_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019334_bd8dca5fa8.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Extras used in starting PlaylistManager service and processing its broadcasts
     */
    public static final String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.extra.";
    /**
     * EXTRA_PREFIX differs from the action and broadcast prefixes, so senders and receivers must
     * use these constants rather than rebuilding the keys.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Name of the preferences file in which the status is stored.
     */
    private static final String PREFERENCES_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019334_bd8dca5fa8.PlaylistManager";
  
    /**
     * Returns the action identifier prefix used by the service.
     */
    public static String getActionPrefix() {
    	return PLAYLIST_MANAGER_PREFIX;
    }
  
    /**
     *  Current active playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Preferences key for playlist manager status.
     */
    private static final String STATUS_KEY = "STATUS";
  
    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Current status of the playlist mgr.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;;
    
    /**
     * Current {@link Playlist.PlaylistLoader} doing the work.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Current {@link Playlist.PlaylistExpander} doing the work.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Flag to for when the currently executing action has been cancelled.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1585019334_bd8dca5fa8_PlaylistManager() {
        // This names the worker thread that runs onHandleIntent.
        super("Audioplayer_1585019334_bd8dca5fa8_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the passed-in filename, by-passing the staleness test.
     * 
     * @param context. Context used to address the service.
     * @param filename. Filename to load the playlist from.
     * 
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness test, because it accepts any
        // maxAgeMilliSecs of zero or less.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sets the cancelled flag to true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent is queued. IntentService handles intents
	    // one at a time on its worker, so a cancel has to be flagged here to reach a task that is
	    // already running.
	    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	
	      	// Cancel the loader and/or expander, if they're currently doing work
	      	if (loader != null) {
	      		// The loader is cancelled by setting its state directly. Its isCancelled() then
	      		// reports true to the code that is loading.
	      		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	      	}
	      	if (expander != null) {
	      		expander.cancel();
	      	}

	      	stopSelf();
	    }
	    // The cancel intent is still passed on and queued, and onHandleIntent later ignores it.
	    return super.onStartCommand(intent, flags, startId);  
	}

    @Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	    	final String action = intent.getAction();
	    	
	    	if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
		    	Playlist playlist = currentPlaylist;
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, filename);
	      	} else if (ACTION_LOAD.equals(action)) {
	      		setStatus(PlaylistStatus.LOADING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Without the extra, the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is
		        // one day.
		        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000);
		        Playlist playlist = null;
	      		if ((filename != null) && !"".equals(filename)) {
			        playlist = loadPlaylist(filename, maxAgeMilliSecs);
		      		// Any cancellation wins over the result, even if a playlist was returned. The
		      		// broadcast is then an ERROR with status CANCELLED_LOADING.
		      		if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
		      	  		setStatus(PlaylistStatus.CANCELLED_LOADING);
		      	  		broadcastError(filename, null);
		      		} else if (playlist != null) {
		      			broadcastPlaylistLoaded(playlist, filename);
		      		} else {
		      			broadcastPlaylistNotLoaded(filename);
		      		}
	      		} else {
	      	  		// A null or empty filename is an error. When the filename is null, the error
	      	  		// broadcast carries no filename extra.
	      	  		setStatus(PlaylistStatus.ERROR_LOADING);
	      	  		broadcastError(filename, null);
	      		}
	      	} else if (ACTION_EXPAND.equals(action)) {
	      		setStatus(PlaylistStatus.EXPANDING);
	      		Playlist playlist = currentPlaylist;
	      		// EXPAND needs a current playlist, which a LOAD or setCurrentPlaylist supplies.
	      		// Without one, the error broadcast carries no id.
	      		if (playlist == null) {
	      	  		setStatus(PlaylistStatus.ERROR_EXPANDING);
	      	  		broadcastError(null, null);
	      	  		return;
	      		}
	      		// The id is captured before expanding so that cancel and error broadcasts name the
	      		// playlist that was asked for.
	      		String expandPlaylistId = playlist.id;
	      		// All four resource ids must be supplied. The default 0 is not a valid resource
	      		// id, and getStringArray throws Resources.NotFoundException for it.
	      		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	      		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	      		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	      		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
      			// A null filename passes this check because "".equals(null) is false. savePlaylist
      			// then rejects it and broadcasts ERROR_SAVING right after EXPANDED.
      			boolean saveAfterExpand = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	      		String [] files = null;
	      		String [] titles = null;
	      		String [] descriptions = null;
	      		String [] trackTypes = null;
	      		Playlist expandedPlaylist = null;
	      		if (cancelled) {
	      	  		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	      	  		broadcastError(null, playlist.id);
	      	  		return;
	      		} else if (playlist != null) {
		      		// Get resource manager
		      		Resources resources = getResources();
		      		if (resources != null) {
		      			// Instantiate an expander
		              	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		              	if (this.expander != null) {
			              	files = resources.getStringArray(filesResId);
			              	titles = resources.getStringArray(titlesResId);
			              	descriptions = resources.getStringArray(descriptionsResId);
			              	trackTypes = resources.getStringArray(trackTypesResId);

			              	// Set remaining playlist meta data onto instance before expanding
	        				expander.description = playlist.description;
	        				expander.category = playlist.category;
	        				expander.author = playlist.author;
	        				expander.artwork = playlist.artwork;
	        						              	
			              	// Expand
			              	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		              	}
		      		}	      			
	      		}
	      		// Cancellation is checked before the result, so a partly expanded playlist is
	      		// never broadcast.
	      		if ((expander != null) && expander.isCancelled()) {
	      	  		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	      	  		broadcastError(null, expandPlaylistId);
	      		} else if (expandedPlaylist != null) {
	      			setStatus(PlaylistStatus.EXPANDED);
	      			AudioService.onPlaylistExpanded(playlist);
	      			broadcastPlaylistExpanded(expandedPlaylist);
	      			// Saving happens after the EXPANDED broadcast. Receivers therefore see
	      			// EXPANDED first and then SAVED or ERROR.
	      			if (saveAfterExpand) {
	      				savePlaylist(expandedPlaylist, filename);
	      			}
	      		} else {
	      	  		setStatus(PlaylistStatus.ERROR_EXPANDING);
	      	  		broadcastError(null, expandPlaylistId);	      			
	      		}
	      	} else if (ACTION_CANCEL.equals(action)) {
	      		// Cancelling is handled in onStartCommand
	      	}
	    }
	}
    
	/**
	 * Loads and returns the playlist in the passed-in filename using a {@link Playlist.PlaylistLoader}.
	 * Unless the flag maxAgeMilliSecs is set to zero or less - which by-passes the staleness test - passed-in filename
	 * is first checked for being fresh within the passed-in maximum age, in milliseconds.
	 * 
	 * @param filename. Filename to load the playlist from.
	 * @param maxAgeMilliSecs. Maximum age of the file, in milliseconds.
	 * 
	 * @return The playlist loaded, or null if unable to load it from the filename.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMilliSecs) {
		Playlist ret = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Only continue if was able to load it from file
				if ((! this.loader.isCancelled()) && (! this.loader.hasError())) {
	    			// Make sure the file is fresh enough
					long loadEpoch = this.loader.timestamp;
					// now is taken before the load. For example, with now = 1,000,000 and timestamp
					// = 940,000, age = 60,000 ms, which passes when the max age is 60,000 or more.
					// A negative age means a future load time and is STALE unless the max age is 0
					// or less.
					long age = now - loadEpoch;
					// Ensure the file age is positive and is less than the passed-in max age
					if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
						ret = this.loader.buildPlaylist(this);
						// Set current playlist in service
						setStatus(PlaylistStatus.FRESH);
						// Only AudioService is updated here. The static currentPlaylist is set in
						// broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(ret);
					} else {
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
		
		return ret;
	}

	/**
	 * Saves the passed-in playlist object and all of its metadata to the passed-in filename,
	 * using a {@link Playlist.PlaylistLoader}
	 * 
	 * @param playlist. Playlist object to save, if not null.
	 * @param filename. Filename to save the playlist to, if not null or empty.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		
		// SAVE with no current playlist, or with a null or empty filename, ends in ERROR_SAVING
		// plus an error broadcast.
		if ((playlist != null) && (filename != null) && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			
			try {
				this.loader.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);					
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
    
    /**
     * Sets the value of this.status and also records its value in the preferences file
     * 
     * @param newStatus. New status.  Cannot be null.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The status is kept in memory for onDestroy and the broadcasts, and it is also persisted
    	// for the static readers.
    	status = newStatus;
    	persistStatus(STATUS_KEY, newStatus);    	
    }
    
    /**
     * @param key. Key to the payload.
     * @param status. Payload.
     */
    private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}    	
    }
 
	/**
	 * Broadcasts the fact that the playlist was in saved to the passed-in filename.
	 * 
	 * @param filename. Filename to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}

	/**
	 * Broadcasts the fact that the playlist was successfully loaded from the passed-in filename.
	 * 
	 * @param playlist. Playlist that was successfully loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before sending so that receivers calling
			// getCurrentPlaylist() see the new one.
			Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);			
		}
	}

	/**
	 * @param filename. Filename from which the playlist could not be loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS reports the last status set, so setStatus must come before this broadcast.
		intent.putExtra(Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);			
	}
  
	/**
	 * Broadcasts the fact that the playlist was successfully expanded.
	 * 
	 * @param playlist. Playlist that was expanded.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one before receivers are notified.
			Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);			
		}
	}
  
	/**
	 * Broadcasts an error that occurred when attempting to save the playlist to the passed-in filename,
	 * or to load the playlist from the passed-in filename, or to expand the playlist having the passed-in id.
	 * 
	 * @param filename. Filename to which the playlist was to be saved.
	 * @param playlistId. Playlist id for playlist being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS reports the last status set, so each caller sets the failure status first.
		intent.putExtra(Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audioplayer_1585019334_bd8dca5fa8_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);			
	}
	
	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Allows external threads to set the current playlist.
	 * 
	 * @param p. Playlist to set in service.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * @param context. Application context for obtaining shared preferences.
	 * 
	 * @return The current {@link PlaylistStatus} of the playlist manager service, or UNKNOWN if none is set.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((sp != null) && sp.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, for example after a constant is renamed.
			ret = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * @return True if the current playlist expansion is currently expanding.
	 * 
	 * @param context. Application context for obtaining shared preferences.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted value, so it reflects the last status written even when the
		// service is not running.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return True if the current playlist expansion is currently either loading or expanding.
	 * 
	 * @param context. Application context for obtaining shared preferences.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus psmStatus = readStatus(context);
		return (psmStatus == PlaylistStatus.LOADING) || (psmStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return True if the current playlist expansion is currently either saving or expanding.
	 * 
	 * @param context. Application context for obtaining shared preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus psmStatus = readStatus(context);
		return (psmStatus == PlaylistStatus.SAVING) || (psmStatus == PlaylistStatus.EXPANDING);
	}
	
    @Override
    public void onDestroy() {
    	// Cancel loading playlist if in process of doing so and unless currently
    	// saving one
    	if (status != PlaylistStatus.SAVING) {
    		// Stop loader
    		if ((loader != null) && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    	}
    	// Stop expander
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

}
