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
 * An {@link IntentService} subclass for managing a persisted {@link Playlist}.
 */
public class Audioplayer_1585019324_1094c4acaf_PlaylistManager extends IntentService {
	
    /**
     * The action strings must match the actions in the intents sent to this service, or
     * onHandleIntent ignores the intent.
     */
    private static final String ACTION_EXPAND = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.action.SAVE";
    
    /**
     * This is the shared prefix of the action, cancel and broadcast strings below. The extra keys
     * use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.";

    private static final String ACTION_CANCEL = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * This is the preferences file that holds the status under the key "STATUS". readStatus and
     * writeStatus must use the same name and key.
     */
    private static final String SHARED_PREFS = "com.talnora.deddy.mp3.Audioplayer_1585019324_1094c4acaf.PlaylistManager";
    
    /**
     * This is static so it outlives a single service instance. It is replaced only after a
     * successful load or expand, and ACTION_SAVE reads it.
     */
    private static Playlist currentPlaylist;
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status of the playlist manager from shared preferences.
	 * 
	 * @param ctx the {@link ContextWrapper} to use.
	 * @return the {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// A missing key or missing preferences yields UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			String value = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a constant name. writeStatus always stores
			// name(), so renaming a constant breaks values already stored.
			result = PlaylistStatus.valueOf(value);
		}
		
		return result;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns <code>true</code> if the playlist is being expanded.
	 * 
	 * @param context
	 *            the Context to use.
	 * @return true if a current playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns <code>true</code> if the playlist is currently being expanded or
	 * loaded.
	 * 
	 * @param context
	 *                the ContextWrapper to use.
	 * @return a boolean.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns <code>true</code> if the playlist is currently being expanded or
	 * saved.
	 * 
	 * @param context
	 *                the Context to use.
	 * @return a boolean.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 turns off the age check in loadPlaylist, so a playlist from this intent is never
	 * reported as stale.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1585019324_1094c4acaf_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Loads the current {@link Playlist} from a locally stored file.
	 * 
	 * @param filename
	 *            the file to read.
	 * @param maxAge
	 *            the maximum age of a loaded playlist in milliseconds. If the
	 *            playlist is older, <code>null</code> is returned instead.
	 * @return the loaded {@link Playlist}. If unable to load the file, returns
	 *         <code>null</code>.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age counts from when the load began.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed load leaves the result null and sets no status here.
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = start - loader.timestamp;
					// A negative age means timestamp is later than now, and it is also treated as
					// expired. For example, with maxAge 86400000, a file saved 25 hours earlier is
					// stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Expired, return null
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before currentPlaylist is assigned in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the current playlist.
	 * 
	 * @param playlist
	 *            the {@link Playlist} to save. If null, an error is broadcast.
	 * @param filename
	 *            the filename to store it under. If null or empty, an error is
	 *            broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached both for invalid arguments and when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Broadcasts a message stating that the current playlist has finished
	 * saving.
	 * 
	 * Includes an intent extra parameter for the filepath it was saved under.
	 * 
	 * @param filename the filename.
	 */
	private void broadcastSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the status and saves it to persisted storage.
	 * 
	 * @param status
	 *            the {@link PlaylistStatus}.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads this.status.
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Writes a status to {@link SharedPreferences}.
	 * 
	 * @param key the key for the status to store.
	 * @param status the value of the status.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a message stating that an error has occurred, including the
	 * current status.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Callers must call setStatus before this, or the broadcast carries the previous status.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}

	public Audioplayer_1585019324_1094c4acaf_PlaylistManager() {
        super("Audioplayer_1585019324_1094c4acaf_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here. Only a pending or running load is
		// cancelled.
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
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms (24 × 60 × 60 × 1000, one day) when the extra is
                // absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Does existing playlist file exist?
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result, so a cancelled load never
                    // broadcasts LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                    		(this.expander != null && this.expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (playlist == null) {
                    	// Broadcast an intent stating that the playlist was not loaded.
                        Intent intent1 = new Intent();
                        // A null result covers NOT_FOUND, STALE, ERROR_LOADING and a failed load.
                        // EXTRA_STATUS tells receivers which one applies.
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
            		    intent1.putExtra(EXTRA_STATUS, status.name());
            		    intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent1);
                    } else {
                    	// Broadcast an intent stating that the playlist has been loaded.
                        if (playlist != null) {
    	                    Intent intent1 = new Intent();
    	                    intent1.setAction(BROADCAST_PLAYLIST_LOADED);
    	                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    	                    // currentPlaylist changes only on a successful load.
    	                    Audioplayer_1585019324_1094c4acaf_PlaylistManager.currentPlaylist = playlist;
    	            		intent1.putExtra(EXTRA_FILENAME, filename);
    	            		intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	                    broadcastManager.sendBroadcast(intent1);
                        }
                    }
                } else {
                	// A null or empty filename is reported as a load error without reading
                	// anything.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// This takes a snapshot of the static field, so reassigning it elsewhere does not
        		// affect this pass.
        		Playlist current = Audioplayer_1585019324_1094c4acaf_PlaylistManager.currentPlaylist;
        		if (current != null) {
        			String playlistId = current.id;
                    // Missing extras default to 0, which is not a valid resource id, so
                    // getStringArray would throw for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                    		!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			
                    // Expand the current playlist
                    Playlist playlist;
                    // The cancel flag is checked only before expanding. A cancel during expansion
                    // is caught by expander.isCancelled below.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, current.id);
                    	playlist = null;
                    	return;
                    } else if (current != null) {
    					Resources res = getResources();
    					if (res != null) {
    	    				this.expander = new Playlist.PlaylistExpander(current.id, current.name);
    	    				if (this.expander != null) {
    		    				String[] files = res.getStringArray(filesResId);
    		    				String[] titles = res.getStringArray(titlesResId);
    		    				String[] descriptions = res.getStringArray(descriptionsResId);
    		    				String[] trackTypes = res.getStringArray(trackTypesResId);
    		    				
    		    				this.expander.description = current.description;
    		    				this.expander.category = current.category;
    		    				this.expander.author = current.author;
    		    				this.expander.artwork = current.artwork;
    		    				
    		    				// Build the expanded playlist from the resource arrays
    		    				playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
    		    				
    	    				} else {
    	    					playlist = null;
    	    				}
    					} else {
    						playlist = null;
    					}
                    } else {
                    	playlist = null;
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else if (playlist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(current);
                        // Broadcast an intent stating that the playlist has been expanded.
                        if (playlist != null) {
    	                    Intent intent1 = new Intent();
    	                    intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    	                    Audioplayer_1585019324_1094c4acaf_PlaylistManager.currentPlaylist = playlist;
    	                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	                    broadcastManager.sendBroadcast(intent1);
                        }
                        
                        // Saving runs in the same pass, so the final status becomes SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                        	savePlaylist(playlist, filename);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
        		} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// There is no current playlist, so there is no id to report.
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
        		// SAVING is set before any checks, so isSavingOrExpanding is true for the whole
        		// pass.
        		setStatus(PlaylistStatus.SAVING);
        		Playlist playlist = Audioplayer_1585019324_1094c4acaf_PlaylistManager.currentPlaylist;
        		
        		// Save the current playlist to the given file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets a cancel
		// reach work already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is only ever set to true, so later intents handled by this instance also
			// see it.
			cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels any pending or running loader or
			// expander.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
