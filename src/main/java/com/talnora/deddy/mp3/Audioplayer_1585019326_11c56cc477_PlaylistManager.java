/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file
 * through Playlist.PlaylistLoader, an expand intent builds a fuller playlist from the current one
 * plus four string-array resources, and a save intent writes the current playlist to a file.
 * Results go out as local broadcasts, and each state change is also written to private
 * SharedPreferences so other components can query it through the static getStatus helpers. The
 * static currentPlaylist links the steps: LOAD sets it, EXPAND reads and replaces it, SAVE writes
 * it. A cancel intent is caught in onStartCommand on the main thread, before it is queued, so it
 * can reach work already running.
 */
package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585019326_11c56cc477_PlaylistManager extends IntentService {
	
	private static final String ACTION_BASE = "com.talnora.deddy.mp3.Audioplayer_1585019326_11c56cc477.PlaylistManager.";
	
	/**
	 * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	final static String ACTION_LOAD = ACTION_BASE + "action.LOAD",
		ACTION_EXPAND = ACTION_BASE + "action.EXPAND",
		ACTION_CANCEL = ACTION_BASE + "action.CANCEL",
		ACTION_SAVE = ACTION_BASE + "action.SAVE";
	
	/**
	 * Sent through LocalBroadcastManager; ERROR and NOT_LOADED carry the status name in
	 * EXTRA_PLAYLIST_MANAGER_STATUS.
	 */
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	private final static String EXTRA_BASE = "com.talnora.deddy.mp3.PlaylistManager.extra.";

	/** This contains a string naming the playlist file to be loaded or saved. It is also included
	 * in the broadcasts about that file.
	 * @link #ACTION_LOAD
	 * @link #BROADCAST_PLAYLIST_LOADED
	 * @link #BROADCAST_PLAYLIST_NOT_LOADED
	 */
	public final static String EXTRA_PLAYLIST_FILENAME = EXTRA_BASE + "FILENAME";
	
	/** This contains a maximum acceptable age in milliseconds. If the playlist file being loaded
	 * has an age greater than this, it is not loaded and the status becomes STALE. May be zero,
	 * which indicates to always load the playlist file without comparing file ages.
	 * @link #ACTION_LOAD
	 */
	public final static String EXTRA_PLAYLIST_FILE_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	
	/**
	 * Carries the playlist id in LOADED and EXPANDED broadcasts, and in ERROR broadcasts from
	 * expansion.
	 */
	public final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	/** These hold the string array resIds for the files, titles, descriptions and track types of
	 * tracks when expanding the playlist. These extras are included from starting activity.
	 * @link #ACTION_EXPAND
	 */
	public final static String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID",
		EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID",
		EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID",
		EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	
	/** This contains a boolean to indicate that a playlist should be saved to a file after
	 * finishing with expanding that playlist. The EXTRA_PLAYLIST_FILENAME should be set to the desired filename.
	 * @link #EXTRA_PLAYLIST_FILENAME
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/** This extra accompanies BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED.
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_STATUS = EXTRA_BASE + "STATUS";
	
	/**
	 * The preferences file name is ACTION_BASE without its trailing dot; PREF_STATUS holds the
	 * name of the last PlaylistStatus.
	 */
	private static final String PREFERENCES_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1),
		PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent uses it on the worker thread; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true here, so for the life of this instance every later LOAD reports
	 * CANCELLED_LOADING and every EXPAND with a current playlist reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;	// Set if ACTION_CANCEL handled
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the value last written to preferences; broadcasts read it for the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1585019326_11c56cc477_PlaylistManager() {
		super("Audioplayer_1585019326_11c56cc477_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// broadcastManager must be set before any intent is handled, since every branch of
		// onHandleIntent may broadcast.
		super.onCreate();
		// Instantiate broadcast manager
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// Defaults to one day when the intent carries no maximum age
			long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_FILE_MAX_AGE_MILLISECS, 86400000L);
			Intent broadcastIntent;
			// A null or empty name fails at once with ERROR_LOADING; a null name is left out of
			// the error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist sets the outcome status itself (FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING); on a cancel or a loader error it leaves LOADING in place.
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading, so a cancel that arrives mid-load discards whatever was read.
			if (cancelled || playlistStore != null && playlistStore.isCancelled()
				|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The loaded playlist becomes the source for a later ACTION_EXPAND or ACTION_SAVE.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				// The status extra tells receivers why nothing loaded, for example STALE or
				// NOT_FOUND.
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = currentPlaylist;
			// EXPAND depends on an earlier LOAD or setCurrentPlaylist; without one it fails with
			// ERROR_EXPANDING.
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = sourcePlaylist.id;
			String[] files, titles, descriptions, trackTypes;
			// All four ids default to 0, so callers must supply each one for getStringArray to
			// find a resource.
			int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0),
				titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0),
				descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0),
				trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
			String savedFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// A null filename passes this check, and if the flag is set savePlaylist then reports
			// ERROR_SAVING; an empty name turns saving off.
			boolean saveAfterExpanding = !"".equals(savedFilename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
						sourcePlaylist.name);
					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						// The new playlist keeps the source's metadata, extras, attributes and
						// properties; only the tracks come from the resource arrays.
						expander.metadata = sourcePlaylist.metadata;
						expander.extras = sourcePlaylist.extras;
						expander.attributes = sourcePlaylist.attributes;
						expander.properties = sourcePlaylist.properties;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// An expansion cancelled through onStartCommand while addTracks ran ends here as
			// CANCELLED_EXPANDING, with no EXPANDED broadcast.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(sourcePlaylist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source, so a following SAVE writes the
					// expanded version.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVED
				// or an error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, savedFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// Saves whatever currentPlaylist holds; a null playlist or name ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent may
		// still be busy with an earlier one; handling CANCEL here lets it reach running work.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set a cancelled flag and stop the service.
				cancelled = true;
				// Cancel any load, save or expansion
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * @param filename
	 * @param maxAge - A threshold age for playlist file
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) return null;
		try {
			// The clock is read before loading, so time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (playlistStore.isCancelled() || playlistStore.hasError())
				return playlist;
			long age = now - playlistStore.timestamp;
			// A maxAge of 0, as createLoadIntent sets, skips the check. With the one-day default,
			// a file stamped two days ago has age 172800000 > 86400000 and is STALE; a timestamp
			// in the future gives a negative age and is STALE too.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistStore.buildPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the load before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// gets NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A loader built around the playlist does the writing; it replaces playlistStore, so a
		// later CANCEL marks this save's loader.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	/**
	 * Reports the current status field, so callers set the status first; a null filename or id is
	 * left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each change is committed synchronously, so getStatus called from another component sees
		// it once setStatus returns.
		saveStatusPreference(PREF_STATUS, status);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance;
	 * UNKNOWN when nothing is stored. Stored values come from status.name(), so valueOf matches
	 * them.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			Audioplayer_1585019326_11c56cc477_PlaylistManager.ACTION_LOAD,
			null,
			context,
			Audioplayer_1585019326_11c56cc477_PlaylistManager.class);
		intent.putExtra(Audioplayer_1585019326_11c56cc477_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check.
		intent.putExtra(Audioplayer_1585019326_11c56cc477_PlaylistManager.EXTRA_PLAYLIST_FILE_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	/**
	 * EXPANDING counts here as well as in isLoading, since an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.SAVING
			|| status ==  PlaylistStatus.EXPANDING;
	}


	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.LOADING
			|| status ==  PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A loader in mid-save is left running; any other pending or running load is marked
		// cancelled, as is a pending or running expansion.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
