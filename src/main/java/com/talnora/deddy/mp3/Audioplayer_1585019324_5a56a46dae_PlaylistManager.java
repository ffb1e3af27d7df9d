/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, one request at a time, and reports each outcome through in-process local broadcasts. The
 * intent's action picks the job. Load reads a file and checks its age. Expand builds a larger
 * playlist from the current one plus four string-array resources. Save writes the current playlist
 * to a file. Each status change is kept in a volatile field and also written to private
 * SharedPreferences, so static helpers can query it from other components, while a cancel request
 * is handled on the main thread in onStartCommand.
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

public class Audioplayer_1585019324_5a56a46dae_PlaylistManager extends IntentService {
	
	/**
	 * Public so receivers can build matching filters; every action and broadcast name below starts
	 * with it.
	 */
	public static final String ACTION_PREFIX = "com.talnora.example.mp3.Audioplayer_1585019324_5a56a46dae.PlaylistManager.";

	private static final String PREFS_NAME = "com.talnora.example.mp3.Audioplayer_1585019324_5a56a46dae.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";		
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";		

	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this process get
	 * them, each with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";		
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";		

	private static final String EXTRA_FILENAME = "com.talnora.example.mp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.talnora.example.mp3.PlaylistManager.extra.STATUS";		
	private static final String EXTRA_PLAYLIST_ID = "com.talnora.example.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.example.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.example.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum playlist age. Beyond this age, playlist is considered too stale to load.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	private static final String EXTRA_FILES_RES_ID = "com.talnora.example.mp3.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.talnora.example.mp3.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.example.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnora.example.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance: load and expand success replace it,
	 * setCurrentPlaylist sets it from outside, and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   

	public Audioplayer_1585019324_5a56a46dae_PlaylistManager() {
		super(Audioplayer_1585019324_5a56a46dae_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Sets maximum age 0, which turns off the staleness check in loadPlaylist, so a saved playlist
	 * of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019324_5a56a46dae_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the load was cancelled, failed or is stale; on
	 * success it sets FRESH and hands the playlist to AudioService, and failures set NOT_FOUND for
	 * a missing file or ERROR_LOADING for other I/O errors.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
    	// Kept in the field rather than a local, so onStartCommand can mark it cancelled while the
    	// load runs.
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so time spent reading the file does not count
				// toward the playlist's age.
				long epochMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// With the 86,400,000 ms default, a file stamped 3,600,000 ms before the read
					// is fresh, one stamped 90,000,000 ms before is stale, and a timestamp later
					// than now gives a negative age, which is also stale.
					long ageMillisecs = epochMillisecs - loader.timestamp;
					// A non-positive maximum age disables the staleness check
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	/**
	 * Returns the last status stored by any instance, or UNKNOWN if none was written; stored
	 * strings come only from setStatus as enum names, so valueOf finds a match.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return Audioplayer_1585019324_5a56a46dae_PlaylistManager.ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1585019324_5a56a46dae_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Success sets SAVED and broadcasts the filename; a null playlist, a null or empty filename,
	 * or an IOException sets ERROR_SAVING and broadcasts an error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Every status change goes through here, keeping the field and the stored copy in step; commit
	 * writes synchronously, so a static reader sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREF_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the failure status first and
	 * broadcast after; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	/**
	 * @return The currently loaded or expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}		
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast method uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);				
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the save in progress, so it is left alone; a pending or
		// running load or expansion is stopped before the service goes down.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing; createLoadIntent
				// always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		    		// Cancellation wins over a result: if cancel arrived during the load, any
		    		// built playlist is dropped and CANCELLED_LOADING is reported.
		    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		} else if (playlist != null) {
    					if (playlist != null) {
            	    		Intent intent2 = new Intent();
                	    	intent2.setAction(BROADCAST_PLAYLIST_LOADED);
            	    		intent2.addCategory(Intent.CATEGORY_DEFAULT);
            	    		// Replaced before the broadcast goes out, so receivers calling
            	    		// getCurrentPlaylist see the new list.
            	    		currentPlaylist = playlist;
            	    		intent2.putExtra(EXTRA_FILENAME, filename);
            	    		intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	        	    	broadcaster.sendBroadcast(intent2);    					
    					}
		    		} else {
	    	    		Intent intent2 = new Intent();
    		    	    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	    	    	intent2.addCategory(Intent.CATEGORY_DEFAULT);
            			// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            			// still LOADING if the loader reported an error without throwing.
            			intent2.putExtra(EXTRA_STATUS, status.name());        	    		
    	    	    	intent2.putExtra(EXTRA_FILENAME, filename);
        	    		broadcaster.sendBroadcast(intent2);				    			
		    		}  					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);									
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a loaded playlist; with none it fails at once with
				// ERROR_EXPANDING and no ids.
				Playlist source = currentPlaylist;
				String sourcePlaylistId = null;
				if (source != null) {
					sourcePlaylistId = source.id;
					// All four ids must name string arrays: a missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty test, so with the flag set a save is tried
					// and savePlaylist reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);						
								// Copying play mode, shuffle, repeat and position carries the
								// source's playback settings into the expanded playlist.
								expander.playMode = source.playMode;
								expander.shuffle = source.shuffle;
								expander.repeat = source.repeat;
								expander.currentPosition = source.currentPosition;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}	
						}
					}
					// Checked after building, so a cancel that lands during addTracks or build
					// discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);  					
						// AudioService receives the source playlist, before currentPlaylist is
						// switched to the expanded one below.
						AudioService.onPlaylistExpanded(source);
    					if (playlist != null) {
            	    		Intent intent2 = new Intent();
                	    	intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	    		intent2.addCategory(Intent.CATEGORY_DEFAULT);
            	    		currentPlaylist = playlist;
            	    		intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	        	    	broadcaster.sendBroadcast(intent2);
    					}
            			if (savePlaylist) {
            				savePlaylist(playlist, filename);
            			}    						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing was loaded it is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. Cancellation is done in onStartCommand which runs on UI thread  
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// All three are set because onHandleIntent checks the flag, the loader state and
				// the expander at different points.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

}
