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
 * An {@link IntentService} for managing playlists.
 */
public class Audioplayer_1585019325_2f6d7173e0_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.action.CANCEL";

	// Defines a broadcast action for each possible outcome of a playlist operation
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.broadcast.ERROR";

	// Defines the key for the playlist filename as an extra in request and broadcast Intents
	private static final String EXTRA_FILENAME =
		"com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
	
	// Defines the key for the playlist status as an extra in the PLAYLIST_NOT_LOADED broadcast
	// Intent and BROADCAST_ERROR broadcast Intent
	private static final String EXTRA_STATUS =
			"com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
		
	// Defines the key for the playlist identifier as an extra in the PLAYLIST_LOADED,
	// PLAYLIST_EXPANDED and BROADCAST_ERROR broadcast Intents
	private static final String EXTRA_PLAYLIST_ID =
			"com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";

	// Defines the key for the maximum age of a playlist file that a LOAD operation will accept
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Defines the keys for the extras of an EXPAND request Intent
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
	
	// Defines important shared preferences for playlist services
	private static final String PREFERENCES_PLAYLIST_MANAGER =
			"com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name, and readStatus() parses it with valueOf().
	 * A stored name that no longer matches a PlaylistStatus constant makes valueOf() throw
	 * IllegalArgumentException.
	 */
	private static final String PREFERENCES_STATUS =
			"STATUS";
	
	// The status of an initiated playlist operation
	private volatile PlaylistStatus status;

	// The "current" playlist
	private static Playlist currentPlaylist;
	
	// Used to load and save playlists
	private volatile Playlist.PlaylistLoader loader;
	
	// Used to expand playlists
	private volatile Playlist.PlaylistExpander expander;
	
	// Broadcast manager specifically for local playlist broadcasts
	private LocalBroadcastManager broadcastManager;
	
	// Set when cancelled, to allow thread to halt execution
	private volatile boolean cancelled = false;
	
	public Audioplayer_1585019325_2f6d7173e0_PlaylistManager() {
		super("Audioplayer_1585019325_2f6d7173e0_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN. The value in shared preferences is left as
		// the last run wrote it.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the prefix shared by the action names of this class.
	 * 
	 * @return the requested prefix
	 */
	public static String getActionPrefix() {
		// This must equal the leading part of every ACTION_ and BROADCAST_ constant, so receivers
		// can filter on it. The EXTRA_ keys use the shorter "com.talnora.deddy.mp3.PlaylistManager."
		// prefix and do not start with it.
		return "com.talnora.deddy.mp3.Audioplayer_1585019325_2f6d7173e0.PlaylistManager.";
	}
	
	/**
	 * Sets the "current" playlist, which is the one the application mainly uses for expansion,
	 * saving, and playback operations.
	 * 
	 * @param playlist the playlist instance to make current.  Any previous current playlist is
	 * replaced by this playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This is static, so it outlives each service instance and is shared by every caller in
		// the process.
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the "current" playlist, which is used as the default by expansion, saving, and
	 * playback operations.
	 * 
	 * @return the current playlist or null if none has been set
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Creates an Intent that starts this service to perform a LOAD action for the given file.
	 * If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1585019325_2f6d7173e0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the age check of the playlist file.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the specified file.
	 * 
	 * @param filename the filename of the playlist
	 * @param maxAgeMillis
	 * 			the maximum age in milliseconds of the playlist file's last modification time.
	 * 			If the playlist is older than this it is not loaded.  Pass in zero to disable
	 * 			the age check.
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Create a new loader instance each time a playlist is loaded.
		//
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// This is the current time, taken before load(). The age below is this instant
				// minus the file's timestamp.
				long fileLastModified = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled or failed open sets no status here and returns null, so the status
				// stays at what the caller set (LOADING).
				if (!this.loader.isCancelled() && !this.loader.hasError()) {
					if (maxAgeMillis > 0) {
						long fileAge = fileLastModified - this.loader.timestamp;
						// Example: with maxAgeMillis = 86,400,000 (one day), a file modified
						// 90,000,000 ms ago is STALE. A negative age, from a file time later than
						// now, is also STALE.
						if (fileAge < 0 || fileAge > maxAgeMillis) {
							// Don't read the playlist file since it's older than the
							// requested maximum age.
							//
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// AudioService is notified before onHandleIntent() makes this playlist current
					// and broadcasts PLAYLIST_LOADED.
					playlist = this.loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Send this playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Retrieves the current status of a playlist operation, from shared preferences.
	 * 
	 * @param context a context which can be used to retrieve the shared preferences
	 * @return the playlist operation status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// If the status was never written, this returns UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREFERENCES_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(PREFERENCES_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns true if this playlist manager is currently expanding a playlist
	 * 
	 * @return true if this playlist manager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted value, so it reports the last status written, even one written
		// by an earlier run of this service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if this playlist manager is currently loading or expanding a playlist
	 * 
	 * @return true if this playlist manager is currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if this playlist manager is currently saving or expanding a playlist
	 * 
	 * @return true if this playlist manager is currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Saves a playlist to the specified file, <b>which will be overwritten if it exists</b>.
	 * 
	 * @param playlist the playlist data to save (an error is broadcast if null)
	 * @param filename the filename of the playlist (an error is broadcast if null or empty)
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename and an empty filename all skip the write and end in
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Discard any existing loader and start a new one
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// An IOException falls through to the ERROR_SAVING path below.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The status must be set before broadcastError(), because that method reports the
		// in-memory status.
		broadcastError(filename, (String) null);
	}
	
	/**
	 * Sets the status of the current playlist operation, in memory and shared preferences
	 * 
	 * @param status The status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is written to memory first and then persisted. The static is* helpers read
		// only the persisted copy.
		saveStatus(PREFERENCES_STATUS, status);
	}
	
	/**
	 * Broadcasts the event as a local intent that a playlist has been saved
	 * 
	 * @param filename the name of the playlist file that was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Create a broadcast Intent.
		Intent localIntent = new Intent();
		// The Intent contains the broadcast action.
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Intents must carry the CATEGORY_DEFAULT category in order to be broadcast
		// by the local broadcast manager.
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The Intent contains the name of the playlist file that was saved
		localIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Stores the status of a playlist operation in shared preferences
	 * 
	 * @param key the preference key
	 * @param value the preference value
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEditor = sp.edit();
			if (spEditor != null) {
				spEditor.putString(key, value.name());
				// commit() writes synchronously on this worker thread, so the new status is stored
				// before the next step runs.
				spEditor.commit();
			}
		}
	}				
	
	/**
	 * Broadcasts the fact that an error occurred, or an operation was cancelled, while loading,
	 * expanding or saving a playlist.
	 * 
	 * @param filename the path of the playlist file
	 * @param playlistId the identifier of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create a broadcast Intent.
		Intent localIntent = new Intent();
		// The Intent contains the broadcast action.
		localIntent.setAction(BROADCAST_ERROR);
		// Intents must carry the CATEGORY_DEFAULT category in order to be broadcast
		// by the local broadcast manager.
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The Intent contains the playlist status (a name out of the PlaylistStatus)
		localIntent.putExtra(EXTRA_STATUS, status.name());
		// If applicable, the Intent contains the name of the playlist file that was involved
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// If applicable, the Intent contains the identifier of the playlist that was involved
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(localIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method needs broadcastManager. onCreate() runs before any intent reaches
		// onStartCommand() or onHandleIntent().
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stops any playlist loading or expansion operation still in progress.
	 * <p>
	 * The loader is not stopped while a playlist is being saved.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled, but an expansion is cancelled regardless of the
		// status.
		if (this.status != PlaylistStatus.SAVING) {
			Playlist.PlaylistLoader ploader = this.loader;
			if (ploader != null && (ploader.isRunning() || ploader.isPending())) {
				// The loader is cancelled by setting its state directly. The loader checks this
				// state through isCancelled().
				ploader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		Playlist.PlaylistExpander pexpander = this.expander;
		if (pexpander != null && (pexpander.isRunning() || pexpander.isPending())) {
			pexpander.cancel();
		}
		super.onDestroy();
	}

  /**
   * Receives an Intent with instructions for a playlist operation, which may be any of the
   * following:<br />
   * <ul>
   * <li>LOAD: Given a filename, reads a playlist from that file and makes it the current
   * playlist.</li>
   * <li>EXPAND: Expands the current playlist with the entries given by string array
   * resources and makes the result the current playlist.</li>
   * <li>SAVE: Writes the current playlist to the given file.</li>
   * <li>CANCEL: Handled in {@link #onStartCommand(Intent, int, int)}.</li>
   * </ul>
   * <p>
   * A <i>LOAD</i> Intent contains the filename of the playlist to load in the FILENAME extra,
   * and optionally the maximum file age in the MAX_AGE_MILLISECS extra.
   * <p>
   * An <i>EXPAND</i> Intent contains the following extras:<br />
   * <ul>
   * <li>FILES_RES_ID int extra: string array resource with the playlist entries</li>
   * <li>TITLES_RES_ID int extra: string array resource with the title of each entry</li>
   * <li>DESCRIPTIONS_RES_ID int extra: string array resource with the description of each
   * entry</li>
   * <li>TRACK_TYPES_RES_ID int extra: string array resource with the track type of each
   * entry</li>
   * <li>SAVE_AFTER_EXPANDING boolean extra: if true, and FILENAME is not an empty string, the
   * expanded playlist is saved upon completion.</li>
   * </ul>
   */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (1000 * 60 * 60 * 24 = 86,400,000 ms) applies only when the
				// extra is absent. createLoadIntent() always passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename is left out of the error broadcast, while an empty one is
					// included.
					broadcastError(filename, (String) null);
				}
				else {
					// A null result produces PLAYLIST_NOT_LOADED. Its status is STALE, NOT_FOUND
					// or ERROR_LOADING, or still LOADING if load() itself failed.
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Nothing in this class resets cancelled. After one CANCEL, every later LOAD
					// handled by the same instance also ends here. A cancelled expander from an
					// earlier request has the same effect.
					if (cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					}
					else if (playlist != null) {
						// Create a broadcast Intent and add the details of the loaded playlist.
						Intent localIntent = new Intent();
						// The Intent contains the broadcast action.
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						// Intents must carry the CATEGORY_DEFAULT category in order to be broadcast
						// by the local broadcast manager.
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the current one.
						currentPlaylist = playlist;
						// The Intent contains the name of the playlist file and the playlist identifier
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcasts the Intent to receivers in this application.
						broadcastManager.sendBroadcast(localIntent);
					}
					else {
						// Playlist info could not be loaded
						Intent localIntent = new Intent();
						// The Intent contains the broadcast action.
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						// Intents must carry the CATEGORY_DEFAULT category in order to be broadcast
						// by the local broadcast manager.
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The Intent contains the playlist status (a name out of the PlaylistStatus)
						localIntent.putExtra(EXTRA_STATUS, status.name());
						// The Intent contains the name of the playlist file that was attempted to load
						localIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcasts the Intent to receivers in this application.
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// This snapshots the static playlist, because another caller may replace it while
				// the expansion runs.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// A missing resource-id extra defaults to 0, which is not a valid resource.
					// getStringArray() then throws Resources.NotFoundException, so all four ids
					// are required.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Determine whether the filename is valid and a save operation was requested.
					//
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false.
					// savePlaylist() then rejects the null filename and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					}
					else {
						Resources res = this.getResources();
						if (res != null) {
							// Create a new expander; it is kept in a member so that it can be
							// cancelled from onStartCommand() and onDestroy().
							//
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								// Use the resource IDs to get the lists of resources:
								// Files, titles, descriptions and track types
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy some field values into the expander object
								// before starting the expansion
								Playlist.PlaylistExpander pexpander = this.expander;
								pexpander.author = playlist.author;
								pexpander.description = playlist.description;
								pexpander.info = playlist.info;
								pexpander.artwork = playlist.artwork;
								expandedPlaylist = pexpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if addTracks() returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						// Create a broadcast Intent and add the details of the new track list.
						Intent localIntent = new Intent();
						// The Intent contains the broadcast action.
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						// Intents must carry the CATEGORY_DEFAULT category in order to be broadcast
						// by the local broadcast manager.
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced by the new one.
						currentPlaylist = expandedPlaylist;
						// The Intent contains the identifier of the playlist.
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// Broadcast the Intent to receivers in this application.
						broadcastManager.sendBroadcast(localIntent);
						// Saving happens after the PLAYLIST_EXPANDED broadcast, so receivers see
						// that event before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							// Save the expanded playlist
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is already SAVING here. savePlaylist() sets it again only when its
				// inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist saved = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(saved, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles a CANCEL request as soon as it arrives, instead of queueing it: sets the
	 * 'cancelled' flag, stops the loader and the expander, and stops this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker thread is still busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			Playlist.PlaylistLoader ploader = this.loader;
			if (ploader != null) {
				ploader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			Playlist.PlaylistExpander pexpander = this.expander;
			if (pexpander != null) {
				pexpander.cancel();
			}
			// stopSelf() without a start id stops the service even if requests are still queued.
			// onDestroy() then cancels the loader and the expander again.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
