/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. Load
 * reads a file through a PlaylistLoader and checks its age, expand builds a new playlist from the
 * shared one plus string-array resources through a PlaylistExpander, and save writes the shared
 * playlist through a PlaylistLoader. The static sharedPlaylist is replaced just before a loaded or
 * expanded playlist is broadcast, and it is the input for expand and save. Each status change is
 * also written to SharedPreferences, so the static readers can query progress without a service
 * instance, while cancel requests are caught in onStartCommand on the main thread and flag the
 * running loader or expander.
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

public class Audioplayer_1585019326_2251dc8581_PlaylistManager extends IntentService {

	/**
	 * ACTION_PREFIX ends in a period, so each action and broadcast name is the prefix plus a
	 * suffix such as "action.LOAD".
	 */
	public static final String ACTION_PREFIX = Audioplayer_1585019326_2251dc8581_PlaylistManager.getActionPrefix();
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * The preferences file is named after the action prefix minus its last character, which is the
	 * trailing period.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written only through setStatus on the worker thread, and read by onDestroy on the main
	 * thread, hence volatile; its name is sent as EXTRA_STATUS in not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance; loads and expands replace it, expand
	 * and save read it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set only in onStartCommand and never cleared, so once a cancel arrives, later load and
	 * expand requests handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field for the current load or save, so the main thread can flag it from
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1585019326_2251dc8581_PlaylistManager() {
		super(Audioplayer_1585019326_2251dc8581_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is allowed to finish
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) 
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// The expander is cancelled whatever the status is, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) 
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander while onHandleIntent is still busy; the cancel intent is still passed on and ends
	 * up as a no-op in onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) 
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startId);
    }
	
	public static String getActionPrefix() {
		return "com.talnora.deddy.mp3.Audioplayer_1585019326_2251dc8581.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context caller, String playlistFilename) {
		Intent res = new Intent(ACTION_LOAD, null, caller, Audioplayer_1585019326_2251dc8581_PlaylistManager.class);
		res.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this
		// extra gets the one-day default.
		res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return res;
	}
	
	/**
	 * Returns null when the loader was cancelled, failed, found the file stale, missing or
	 * unreadable; for cancel or loader error it returns early without touching the status, which
	 * therefore stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist res = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the playlist's age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasError()) 
					return res;
				
				// A positive maxAge rejects playlists older than that (or dated in the future)
				long t = now - playlistLoader.timestamp;
				// With the one-day default, maxAge is 86400000; a file stamped 90000000 ms before
				// now gives t = 90000000 > maxAge, so the status becomes STALE and null is
				// returned, and a future stamp makes t negative, with the same result.
				if (maxAge > 0 && (t < 0 || t > maxAge)) 
					setStatus(PlaylistStatus.STALE);
				else {
					res = playlistLoader.buildPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(res);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return res;
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
    	String action;
    	Playlist playlist;
    	
		// IntentService calls this on one worker thread, one queued intent at a time, so load,
		// expand and save never overlap.
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// An empty or missing filename is reported as ERROR_LOADING without trying a load.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist newPlaylist;
					
					newPlaylist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load, so it overrides even a successful
					// result; playlistExpander may still hold a cancelled expander from an earlier
					// expand.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null)
						broadcastPlaylistLoaded(filename, newPlaylist);
					else
						broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				
				// Expand needs a shared playlist from a prior load or setSharedPlaylist; without
				// one it reports ERROR_EXPANDING with no filename or id.
				playlist = sharedPlaylist;
				if (playlist != null) {
					String newPlaylistId = playlist.id;
					// Each id must name a string-array resource, since getStringArray throws
					// Resources.NotFoundException for an unknown id, and 0 is used when the extra
					// is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns the save off here; a null filename with the
					// flag set still calls savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander starts from the current playlist's id and name, and
								// the metadata below is copied over, so the new playlist keeps the
								// same id.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									playlistExpander.author = playlist.author;
									playlistExpander.artwork = playlist.artwork;
									playlistExpander.description = playlist.description;
									playlistExpander.creationTime = playlist.creationTime;
									
									// The four arrays are passed side by side, one entry per
									// track.
									newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
					else if (newPlaylist != null) {
						// broadcastPlaylistExpanded makes newPlaylist the shared playlist before
						// the optional save writes it to filename.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) 
							savePlaylist(newPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save always writes the shared playlist, whatever was last loaded or expanded
				// into it.
				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
    }
	
	private void savePlaylist(Playlist saverPlaylist, String filename) {
		// Stays true unless save returns normally, so a null playlist, a null or empty filename
		// and an IOException all end in ERROR_SAVING plus an error broadcast.
		boolean failed = true;
		
		if (saverPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the playlistLoader field, so a cancel arriving during the save also flags
			// this loader.
			playlistLoader = new Playlist.PlaylistLoader(saverPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					failed = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex) {ex.printStackTrace();}
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	// The status is also persisted so other components can query it
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus in this process sees the new value once
		// setStatus returns.
		putStatus(PREF_STATUS, newStatus);
	}
	
	/**
	 * The static readers use the persisted value, not the status field, so they work without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		// Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
		// if the stored string is not a PlaylistStatus name.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) 
			res = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return res;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before sending, so receivers can fetch it through
        // getSharedPlaylist as soon as they get the broadcast.
        sharedPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known, so receivers must allow for either
        // extra being absent.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
	}
}
