package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on a worker thread.
 * Cancel is handled in onStartCommand so it reaches a request that is already running.
 */
public class Audioplayer_1585019323_2e5de49ea9_PlaylistManager extends IntentService {

    /**
     * action to load a list of MP3s into a Playlist
     */
    private static final String ACTION_LOAD = 
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getActionPrefix() + "action.LOAD";
    /**
     * action to save the currently loaded Playlist into a file
     */
    private static final String ACTION_SAVE = 
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getActionPrefix() + "action.SAVE";
    /**
     * action to expand the currently loaded Playlist with the tracks given as resource arrays
     */
    private static final String ACTION_EXPAND = 
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getActionPrefix() + "action.EXPAND";
    /**
     * action to cancel a Playlist load or expand operation
     */
    private static final String ACTION_CANCEL = 
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getActionPrefix() + "action.CANCEL";
    /**
     * action indicating that a playlist is successfully loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * action indicating that a playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * action indicating that a queued action to expand a playlist is complete
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * action indicating that a queued action to save a playlist is complete
     */
    private static final String BROADCAST_PLAYLIST_SAVED = 
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * action indicating that an error occurred at loading, expanding or saving a playlist
     */
    private static final String BROADCAST_ERROR = 
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    /**
     * integer extra representing the resource id of a list of path names
     */
    private static final String EXTRA_FILES_RES_ID = 
    	"com.talnora.sample.mp3.PlaylistManager.extra.FILES_RES_ID";
    /**
     * integer extra representing the resource id of a list of song titles
     */
    private static final String EXTRA_TITLES_RES_ID = 
    	"com.talnora.sample.mp3.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * integer extra representing the resource id of a list of song descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    	"com.talnora.sample.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * integer extra representing the resource id of a list of media track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    	"com.talnora.sample.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * string extra representing the id of the playlist concerned
     */
    private static final String EXTRA_PLAYLIST_ID = 
    	"com.talnora.sample.mp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * string extra representing the filename from where a Playlist object is to be persisted to.
     */
    private static final String EXTRA_FILENAME = 
    	"com.talnora.sample.mp3.PlaylistManager.extra.FILENAME";
    /**
     * string extra representing a status of the PlaylistManager service
     */
    private static final String EXTRA_STATUS = 
    	"com.talnora.sample.mp3.PlaylistManager.extra.STATUS";

	/**
	 * indicates whether the Playlist is to be saved right after expanding it.
	 */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	"com.talnora.sample.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * long integer extra value indicating the maximum number of milliseconds age which the playlist file can be loaded from.
     */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.talnora.sample.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Each status change is also written to shared preferences, so the static checks below can
	 * read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set from onStartCommand on the main thread and read by the worker, hence volatile. Nothing
	 * here resets it to false.
	 */
	private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    
	private LocalBroadcastManager broadcastManager; 
	
    /**
     * Max age 0 lets the file load whatever its age. Without this extra, onHandleIntent falls back
     * to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = null;
    	result = new Intent(
    			ACTION_LOAD, null /*uri*/, context,
    			Audioplayer_1585019323_2e5de49ea9_PlaylistManager.class
    			);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
    }

    /**
     * loads Playlist from an internal file
     * @param filename name of the file, without its path
     * @param max_age_millisecs Maximum age in milliseconds for the playlist file to be loaded. Negative or zero values allows loading regardless of its age.
     * @return the loaded Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    	// Returns null when the file is missing, cannot be read, is too old or the load is
    	// cancelled. The status records which case applied.
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Age is measured from before the open. With max 86400000 and a file saved 2 h
    			// earlier, delta is 7200000 and the playlist is read.
    			long t0 = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasError()) {
    				long delta_millisecs = t0 - loader.timestamp;
    				// A negative delta, meaning the file timestamp is later than t0, counts as
    				// stale unless max age is zero or less.
    				if (max_age_millisecs <= 0 
    						|| (delta_millisecs >= 0 && delta_millisecs <= max_age_millisecs)
    						) {
	    				result = loader.buildPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService is told of the playlist before the load broadcast goes out.
	    				AudioService.onPlaylistLoaded(result);
    				} else {
   	    				setStatus(PlaylistStatus.STALE);
    				}
    			}
    		} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result;
    }
    
    /**
     * Reads the status last persisted by setStatus. It returns UNKNOWN if none was stored. A
     * stored name that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
        	ctx.getSharedPreferences(
        			"com.talnora.sample.mp3.Audioplayer_1585019323_2e5de49ea9.PlaylistManager", 
        			Context.MODE_PRIVATE
        			);
		if (prefs != null
				&& prefs.contains("STATUS")
				) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }
    
	public static String getActionPrefix() {
    	return "com.talnora.sample.mp3.Audioplayer_1585019323_2e5de49ea9.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audioplayer_1585019323_2e5de49ea9_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * constructor
     */
    public Audioplayer_1585019323_2e5de49ea9_PlaylistManager() {
        super(Audioplayer_1585019323_2e5de49ea9_PlaylistManager.class.getSimpleName());
    }
  
    /**
     * A null or empty filename, a null playlist, or an IOException ends as ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null 
    			&& filename != null
    			&& !"".equals(filename)
    			) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			    	broadcastPlaylistSaved(filename);
					// The early return keeps a successful save out of the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} // end of try
    		} // end of if
    	} // end of if
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    	
    } // end of method
    
    /**
     * commit writes synchronously, so readStatus in other components sees the new value before the
     * next step runs.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
       	saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = 
        	getSharedPreferences(
        			"com.talnora.sample.mp3.Audioplayer_1585019323_2e5de49ea9.PlaylistManager", 
        			MODE_PRIVATE
        			);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		    	editor.putString(key, status.name());
		    	editor.commit();
			}
		}
    }

    private void broadcastError(String filename, String playlist_id) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status set just before the call, which tells receivers which operation
    	// failed.
    	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlist_id != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	    // Obtain a LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader used for saving is never cancelled here, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			) {
			if (loader.isPending() || loader.isRunning()) {
				// The loader state is set directly here, while the expander is cancelled through
				// its cancel method.
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	// LOADING is persisted before the file is touched, so isLoadingOrExpanding is true
		    	// for the whole load.
		    	setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	long max_age_millisecs = 
		    		intent.getLongExtra(
		    				EXTRA_MAX_AGE_MILLISECS, 
		    				DateUtils.DAY_IN_MILLIS
		    				);
		    			
		    	Playlist playlist = null;
		    	if (filename != null
		    			&& !"".equals(filename)
		    			) {
		    		playlist = loadPlaylist(filename, max_age_millisecs);
		    		// A cancel takes precedence, so a playlist that did load is still reported as
		    		// CANCELLED_LOADING.
		    		if (cancelled 
		    				|| (loader != null && loader.isCancelled())
		    				|| (expander != null && expander.isCancelled())
		    				) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
		    		} else if (playlist != null) {
				    	if (playlist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The current playlist is replaced before the broadcast, so receivers
				    		// calling getCurrentPlaylist get the new one.
				    		Audioplayer_1585019323_2e5de49ea9_PlaylistManager.setCurrentPlaylist(playlist);
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);
				    	}
		    		} else {
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(broadcastIntent);
		    		}
		    	} else {
		    		// A null or empty filename is reported as a load error without touching any
		    		// file.
		    		setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
		    	}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist directoryPlaylist = 
		    		Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getCurrentPlaylist();
		    	Playlist expandedPlaylist = null;
		    	// Expanding needs a playlist already loaded. Without one the request ends as
		    	// ERROR_EXPANDING with no ids.
		    	if (directoryPlaylist != null) {
		    		String expandedPlaylistId = directoryPlaylist.id;
		    		int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A null filename passes the empty check. With the flag set, savePlaylist then
		    		// ends as ERROR_SAVING.
		    		boolean save_after_expanding = 
		    			(!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		
		    		
				    // A cancel that arrived before this point skips the expansion entirely.
				    boolean cancelledBeforeExpanding = cancelled;
				    if (cancelledBeforeExpanding) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, directoryPlaylist.id);
				    } else {
				    	if(directoryPlaylist != null) { 
				    		Resources resources = getResources();
				    		if(resources != null) {
				    			expander = new Playlist.PlaylistExpander(
				    					directoryPlaylist.id,
				    					directoryPlaylist.name
				    					);
				                if(expander != null) {
				                	String[] files_array = resources.getStringArray(files_res_id);
				                	String[] titles_array = resources.getStringArray(titles_res_id);
				                	String[] descriptions_array = resources.getStringArray(descriptions_res_id);
				                	String[] track_types_array = resources.getStringArray(track_types_res_id);
				                	// transfer already loaded properties
				                	expander.state = directoryPlaylist.state;
				                	expander.settings = directoryPlaylist.settings;
				                	expander.extras = directoryPlaylist.extras;
				                	expander.metadata = directoryPlaylist.metadata;
				                	expandedPlaylist = expander.addTracks(
				                			files_array, 
				                			titles_array,
				                			descriptions_array,
				                			track_types_array
				    		    				).build();
				                }
				    		}
				    	}
				    }

				    // The expander's own cancel flag is checked after expanding, so a cancel
				    // during expand discards the result.
				    if (cancelledBeforeExpanding) {
				    	// the cancel was already reported above
				    } else if (expander != null
				    		&& expander.isCancelled()
				    		) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, expandedPlaylistId);
				    } else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(directoryPlaylist);
				    	if (expandedPlaylist != null) {
				    		// Creates a new Intent to broadcast to the app
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		// Add category for the broadcast Intent
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The current playlist is swapped before broadcasting, so receivers
				    		// see the expanded one.
				    		Audioplayer_1585019323_2e5de49ea9_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		// Broadcasts the Intent to receivers in this app.
				    		broadcastManager.sendBroadcast(broadcastIntent);
				    	}
				    	
				    	// The save runs after the expanded broadcast, so SAVED or ERROR_SAVING
				    	// follows EXPANDED.
				    	if(save_after_expanding) {
				    		savePlaylist(expandedPlaylist, filename);
				    	}
				    	
				    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, expandedPlaylistId);
				    }
		    	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
		    	}
		    	
		    } else if (ACTION_SAVE.equals(action)) {
		    	// Saves whatever playlist is current at the time this request is handled.
		    	setStatus(PlaylistStatus.SAVING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	Playlist playlist = Audioplayer_1585019323_2e5de49ea9_PlaylistManager.getCurrentPlaylist();
		    	savePlaylist(playlist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// cancelling is handled in onStartCommand
		    }
			
		} // end of if
	} // end of method onHandleIntent
	
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a request that is
     * already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if ( ACTION_CANCEL.equals(action) ) {
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	            // stopSelf leads to onDestroy, which cancels any loader or expander still pending.
	            stopSelf();
	        }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
