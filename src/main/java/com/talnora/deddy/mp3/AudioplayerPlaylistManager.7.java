/*
 * Runs playlist work off the main thread as an IntentService. LOAD, EXPAND and SAVE intents are
 * handled one at a time in onHandleIntent, and each outcome goes out as a local broadcast carrying
 * the filename, the playlist id or a status name. Every status change passes through setStatus,
 * which also commits the status to shared preferences so the static isExpanding-style checks can
 * read it from other components. The loaded or expanded playlist lives in a static field that
 * outlives the service. CANCEL is acted on early in onStartCommand, which flags the running loader
 * or expander and stops the service.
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

public class AudioplayerPlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name here begins with the string getActionPrefix returns,
	 * followed by "action." or "broadcast.".
	 */
	private static final String ACTION_LOAD = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.example.mp3.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.example.mp3.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.example.mp3.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Same string as EXTRA_FILENAME, so a filename put under either key is read back under the
	 * other.
	 */
	private static final String EXTRA_BROADCAST_FILENAME = "com.example.mp3.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_BROADCAST_PLAYLIST_PRIMARY_KEY_ID = "com.example.mp3.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_BROADCAST_PLAYLIST_STATUS = "com.example.mp3.PlaylistManager.extra.STATUS";
	
	/**
	 * This preferences file holds only the status, and both the service and the static readers use
	 * it.
	 */
	private static final String PREFS_NAME = "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Playlist expander
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Playlist file
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * Local broadcaster
	 */
	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing here clears it, so it holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Playlist status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * IntentService constructor
	 */
	public AudioplayerPlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Audioplayer_1585019332_6b8e13fdcb_PlaylistManager");
	}
	
	/**
	 * Asks for a load with a maximum age of 0, so loadPlaylist accepts the file however old it is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Loads a playlist and returns it, if successful. If unsuccessful, stale
	 * or cancelled, returns null. Handles FileNotFoundExceptions and
	 * IOExceptions, so should not raise any exceptions to the caller. All
	 * errors set the status instance variable.
	 * @param filename Filename to load
	 * @param maxAgeMillisecs Optional maximum age in millisecs
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the age.
				long millisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load returns null without touching the status, so the
				// status stays as the caller last set it (LOADING from onHandleIntent).
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Check age
					long age = millisecs - playlistFile.timestamp;
					// The age check runs only when a positive limit is given, and a timestamp in
					// the future (negative age) counts as stale too. For example, with a limit of
					// 60000 and a file stamped 100000 ms before now, the age is 100000 > 60000, so
					// the status is STALE and the result is null.
					if (maxAgeMillisecs > 0
					&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before the service's own LOADED
					// broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error, and no
				// stack trace is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads status from shared preferences file and returns it. If no
	 * status found, returns UNKNOWN.
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			// Only names written by setStatus through name() are expected here; valueOf throws
			// IllegalArgumentException for any string that is not a PlaylistStatus constant.
			if (prefs.contains(PREF_STATUS)) {
				s = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	
	/**
	 * Returns action prefix
	 * @return String
	 */
	public static String getActionPrefix() {
		return "com.example.mp3.Audioplayer_1585019332_6b8e13fdcb.PlaylistManager.";
	}
	
	/**
	 * Lets other classes replace the shared playlist that SAVE and EXPAND work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist as the given filename. Sets the status
	 * instance variable. In the case of failure, sends an error broadcast
	 * intent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename fails before any file is touched;
		// broadcastError then carries the filename only when it is non-null.
		if (playlist == null
		|| filename == null
		|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is stored before writing, so onDestroy leaves this loader alone and
		// isSavingOrExpanding reports true during the write.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below, which is reached only when save
				// throws IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets status instance variable and also writes it to the shared
	 * preferences file.
	 * @param status New status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy, and the preference feeds the static
		// readers; commit writes synchronously, so another component sees the new value once this
		// returns.
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}

	/**
	 * Broadcasts an intent saying the playlist has been saved.
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// localBroadcaster is set in onCreate, which the platform runs before any intent is
		// handled.
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Writes status pref
	 * @param tag Preference key
	 * @param status
	 */
	private void writeStatusPref(String tag, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an intent saying a user error has occurred. Typically
	 * a playlist couldn't be loaded, expanded or saved. Call this AFTER
	 * updating the status.
	 * @param playlistFile File that was loading
	 * @param playlistId ID of the playlist concerned
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_STATUS, status.name());
		if (playlistFile != null) {
			errorIntent.putExtra(EXTRA_BROADCAST_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_PRIMARY_KEY_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Returns current playlist instance variable
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a running service
	 * instance; it reports the last status written, which may have been left by an instance that
	 * has since stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING ? true : false);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING ? true : false);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING ? true : false);
	}

	/**
	 * onCreate() lifecycle callback
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * onDestroy() lifecycle callback
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader still loading or saving is
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loader
			if (playlistFile != null) {
				if (playlistFile.isLoading()
				|| playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// An expander still pending or expanding is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isPending()
			|| playlistExpander.isExpanding()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Handles each intent sent to the service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status goes to LOADING before the filename is checked, so even a rejected request
			// briefly shows as loading.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the age extra gets 86400000 ms, one day, as its limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null
				|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over the load result: a playlist already returned is discarded
				// and CANCELLED_LOADING is reported. The expander check looks at whatever expander
				// this instance last created.
				if (cancelled
				|| (playlistFile != null
				&& playlistFile.isCancelled())
				|| (playlistExpander != null
				&& playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_PRIMARY_KEY_ID, playlist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why the load failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed without throwing.
					broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
					localBroadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the shared playlist, which a prior LOAD or setCurrentPlaylist
				// must have set; without one, the branch ends in ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				final String playlistId = (playlist != null ? playlist.id : null);
				if (playlist != null) {
					// Each resource id must name a string array; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// Put strings in arrays for easier access
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								// Metadata is copied from the source playlist so the built
								// playlist keeps it alongside the added tracks.
								playlistExpander.description = playlist.description;
								playlistExpander.created = playlist.created;
								playlistExpander.author = playlist.author;
								playlistExpander.modified = playlist.modified;
								
								expandedPlaylist = playlistExpander.addTracks(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					
					// This is checked after build, so a cancel that arrives during addTracks still
					// reports CANCELLED_EXPANDING and drops the result.
					if (playlistExpander != null
					&& playlistExpander.isCancelled()) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Notify interested parties that the playlist has
						// been created successfully
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the shared playlist becomes the expanded one before
							// receivers are told.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_PRIMARY_KEY_ID, expandedPlaylist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// Saving sends its own SAVED or ERROR broadcast after the EXPANDED one
							// and moves the status on from EXPANDED.
							savePlaylist(expandedPlaylist, filename);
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
				// The filename may be null or empty; savePlaylist turns either into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Runs on the main thread as each start arrives, before the intent is queued, so a CANCEL
	 * reaches a load or expansion the worker thread is still running. The intent is still passed
	 * to super, so it is queued and later reaches the empty CANCEL branch of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
		&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
