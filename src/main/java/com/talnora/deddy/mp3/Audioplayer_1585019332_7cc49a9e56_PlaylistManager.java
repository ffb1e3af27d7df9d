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
 * Runs each request on the IntentService worker thread, one at a time, while cancel requests are
 * handled in onStartCommand on the main thread.
 */
public class Audioplayer_1585019332_7cc49a9e56_PlaylistManager extends IntentService {

	/**
	 * DEFAULT_MAX_AGE_MILLISECS is kept as a String and parsed with Long.valueOf when read; 1000 *
	 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int.
	 */
	private static final String ACTION_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019332_7cc49a9e56.PlaylistManager.",
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL", 
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED", 
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED", 
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED", 
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED", 
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
		STATUS = "STATUS", 
		DEFAULT_MAX_AGE_MILLISECS = "" + (1000 * 60 * 60 * 24); // 24 hours
	/**
	 * The extra keys use a different prefix from ACTION_PREFIX, so receivers must read extras
	 * through these constants.
	 */
	public static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",		
		EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	// Store a reference to the loaded Playlist object, which other components can retrieve
	// through the static getLoadedPlaylist() method. 
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager localBroadcast;
	
	public Audioplayer_1585019332_7cc49a9e56_PlaylistManager() {
		super("Audioplayer_1585019332_7cc49a9e56_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent to load a playlist file regardless of its age. 
	 * 
	 * @param context activity or service requesting an intent object
	 * @param filename  name of the playlist file to load
	 * @return  intent to load the playlist file
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(
			Audioplayer_1585019332_7cc49a9e56_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1585019332_7cc49a9e56_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 disables the staleness check in loadPlaylist, so the file is used however
	    // old it is.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	
	/**
	 * Loads a playlist file if it exists.
	 * 
	 * If a file with the specified filename is found but it was last modified more than the 
	 * specified number of milliseconds ago, the contents of the file will not be returned 
	 * and the status is set to STALE.
	 *  
	 * @param filename name of the playlist file to load
	 * @param maxAgeMillisecs maximum age of the file, or 0 for no limit
	 * @return a Playlist object based on the contents of the specified file, or null if the file 
	 * does not exist, is stale, or if any error occurs
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// The loader is stored in a field so onStartCommand and onDestroy can mark it cancelled
		// while load() is running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from before the read. With the 24 hour default, a file modified
				// 25 hours earlier is STALE. A negative age, meaning a modification time in the
				// future, is also STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// When the read is cancelled or failed, no status is set here, so the status stays
				// as the caller left it (LOADING) and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) { // if not cancelled or failed
					long fileAge = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.buildPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before onHandleIntent stores it
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// file might not exist yet and that's okay
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	
	
	/**
	 * Retrieves and returns the latest status code of the PlaylistManager class.
	 * This method does not need a reference to an instance of this class.
	 * 
	 * @param context context used to read the stored status
	 * @return PlaylistStatus constant indicating the currently known status code of this class 
	 * @throws IllegalArgumentException if the status code is an invalid string
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must use the same preference file name as storeStatus. valueOf throws if the stored
		// text is not a PlaylistStatus name.
		SharedPreferences settings = context.getSharedPreferences(
			"com.talnora.deddy.mp3.Audioplayer_1585019332_7cc49a9e56.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}



	/**
	 * Returns the constant prefix for actions and broadcasts fired by the
	 * PlaylistManager class. 
	 * 
	 *  This is provided for other classes to register for specific kinds 
	 * of broadcasts fired by the PlaylistManager class.
	 * 
	 * @return prefix of the action and broadcast names
	 */
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}

	

	/**
	 * Sets the in memory reference to a loaded Playlist object so that 
	 * other components can retrieve it without reloading from file. 
	 * 
	 * @param playlist playlist to keep in memory
	 */
	static void setLoadedPlaylist (Playlist playlist) {
		loadedPlaylist = playlist;
	}


		
	private void savePlaylist (Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, reports ERROR_SAVING; the error broadcast then
		// carries no filename extra when the filename is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
	
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}



	/**
	 * The status is kept in the field for broadcasts and persisted so the static readStatus
	 * helpers in other components can see it.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		this.storeStatus(STATUS, status);
	}
	
	
	
	private void broadcastPlaylistSaved (String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcast.sendBroadcast(broadcastIntent);
	}



	/**
	 * Stores the latest status code of this class. 
	 * This is to allow other components to get information about the latest status 
	 * code returned from this class. 
	 * 
	 * @param key preference key to store the status under
	 * @param status status to store
	 */
	private void storeStatus (String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019332_7cc49a9e56.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus right after this sees the new
				// value; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}



	private void broadcastError (String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the current status field, so setStatus must be called before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcast.sendBroadcast(broadcastIntent);
	}



	/**
	 * Retrieves the most recently loaded or expanded Playlist object. 
	 * This is to allow other components to retrieve the Playlist object without having to 
	 * reload it. 
	 * 
	 * @return Playlist object that was most recently loaded or expanded, or null if it 
	 * has not been loaded yet
	 */
	static Playlist getLoadedPlaylist () {
		return loadedPlaylist;
	}



	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}



	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}



	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	

	@Override 
	public void onCreate () {
		super.onCreate();
		
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
	}



	@Override 
	public void onDestroy () {
		// While SAVING, the loader is doing a write and is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always puts
				// 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.valueOf(DEFAULT_MAX_AGE_MILLISECS));
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was built.
					if (this.cancelled || 
						(this.playlistLoader != null && this.playlistLoader.isCancelled()) || 
						(this.playlistExpander != null && this.playlistExpander.isCancelled())
					) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static reference is set before sending, so receivers calling
							// getLoadedPlaylist get this playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcast.sendBroadcast(broadcastIntent);
						}
					} else {
						// The file was not found, is stale or could not be read; 
						// tell the caller with the current status code. 
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.localBroadcast.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or expand. With none,
				// ERROR_EXPANDING is broadcast with no id.
				final Playlist obtainedPlaylist = loadedPlaylist;
				if (obtainedPlaylist != null) {
					String playlistId = obtainedPlaylist.id;
					Playlist expandedPlaylist = null;

					// All four resource ids must be supplied; 0 is not a valid resource id and
					// getStringArray throws for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, obtainedPlaylist.id);
					} else if (obtainedPlaylist != null) {
						// expand the playlist with the tracks from the given resource arrays
						Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(obtainedPlaylist.id, obtainedPlaylist.name);
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId), 
									titles = resources.getStringArray(titlesResId), 
									descriptions = resources.getStringArray(descriptionsResId), 
									trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.author = obtainedPlaylist.author;
								playlistExpander.category = obtainedPlaylist.category;
								playlistExpander.description = obtainedPlaylist.description;
								playlistExpander.artwork = obtainedPlaylist.artwork;
								
								expandedPlaylist = this.playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(obtainedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared reference before the
							// broadcast, and before any save that follows.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcast.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
						
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// With nothing loaded, savePlaylist receives null and reports ERROR_SAVING.
				this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}



	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is only ever set to true, so later requests handled by this instance
				// report cancellation.
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	}
