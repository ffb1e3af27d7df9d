/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records a PlaylistStatus both in a
 * field and in private SharedPreferences, which the static isLoading, isSaving and isExpanding
 * helpers read back. The static currentPlaylist is the shared hand-off: a load or expand replaces
 * it before broadcasting, while expand and save read it as their input, so a load or
 * setCurrentPlaylist must come first. Cancel requests skip the queue in onStartCommand and flag
 * the live loader or expander, which the worker checks after its current step returns.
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

public class Audioplayer_1585019332_f79651cc1f_PlaylistManager extends IntentService {
	/**
	 * Exposed so receivers can build filters for the broadcast actions; every action and broadcast
	 * name below starts with this prefix.
	 */
	private static final String ACTION_BASE = "com.talnora.deddy.mp3.Audioplayer_1585019332_f79651cc1f.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * Extras use a separate prefix from the actions, so receivers reading broadcast extras need
	 * these exact keys.
	 */
	private static final String EXTRA_BASE = "com.talnora.deddy.mp3.PlaylistManager.";
	
	/**
	 * The only key this class writes to this preferences file is STATUS, holding a PlaylistStatus
	 * name.
	 */
	private static final String PREFS_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019332_f79651cc1f.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	private static final String STATUS = "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static so it outlives each service instance, since an IntentService stops itself once its
	 * queue is empty; other code reaches it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * This and the fields below are volatile because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
    public Audioplayer_1585019332_f79651cc1f_PlaylistManager() {
		super("Audioplayer_1585019332_f79651cc1f_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load a playlist from the
	 * given file without an age limit. If the service is already performing
	 * a task this action will be queued.
	 * 
	 * @see IntentService
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019332_f79651cc1f_PlaylistManager.class);
    	intent.putExtra(Audioplayer_1585019332_f79651cc1f_PlaylistManager.EXTRA_FILENAME, filename);
    	// Zero turns off the age check in loadPlaylist; without this extra onHandleIntent would
    	// apply its 24-hour default.
    	intent.putExtra(Audioplayer_1585019332_f79651cc1f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	/**
	 * Loads the file through a new PlaylistLoader, kept in the field so a cancel can reach it, and
	 * accepts the result only if its stored timestamp is within maxAgeMillis. Returns null for a
	 * stale, missing, unreadable, cancelled or failed load; when the loader is cancelled or
	 * reports an error without throwing, no status is set here and the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
	    	try {
	    		// Taken before loading so the time the load itself takes does not count toward the
	    		// playlist's age.
	    		long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
		    		long lastUpdated = playlistLoader.timestamp;
		    		long age = now - lastUpdated;
		    		// Example: maxAgeMillis 86400000 with a timestamp 2 hours old gives age
		    		// 7200000, which passes; a timestamp in the future gives a negative age and is
		    		// STALE. A maxAgeMillis of 0 or less accepts any age.
		    		if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
			    		playlist = playlistLoader.buildPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// The audio service is told before onHandleIntent sends the loaded
			    		// broadcast.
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
	 * Reads the status persisted by setStatus, so it works without a service instance, and returns
	 * UNKNOWN if nothing has been stored. valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED; a rejection or an IOException falls through to ERROR_SAVING plus an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so a CANCEL intent can mark it cancelled; onDestroy leaves
			// it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
			    setStatus(PlaylistStatus.SAVED);
			    broadcastPlaylistSaved(filename);
			    // Returning here keeps the error path below for rejection or failure only.
			    return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

	/**
	 * The field is updated first because broadcastError and the not-loaded broadcast read
	 * status.name() from it; persisting it serves the static getters.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
	    // Broadcast a message to any interested activities
	    Intent playlistSavedIntent = new Intent();
	    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistSavedIntent.putExtra(Audioplayer_1585019332_f79651cc1f_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putString(key, status.name());
		    	// commit writes synchronously, so a getStatus call right after sees the new value.
		    	editor.commit();
	    	}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, which tells receivers whether it was a
	 * cancel or a load, expand or save error; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    // Broadcast a message to any interested activities
	    Intent errorIntent = new Intent();
	    errorIntent.setAction(BROADCAST_ERROR);
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    errorIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	errorIntent.putExtra(Audioplayer_1585019332_f79651cc1f_PlaylistManager.EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Set before any intent is handled, since every broadcast helper relies on it.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not marked cancelled when the service is destroyed; pending or running
		// loads and expansions are.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
     * @param intent The Intent supplied to {@link android.content.Context#startService}, as given.
     *               This may be null if the service is being restarted after its process has
     *               gone away, and it had previously returned anything except
     *               {@link android.app.Service#START_STICKY_COMPATIBILITY}.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 86400000 ms, that is 24 hours, when the extra is missing;
				// createLoadIntent always sets it to 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: if any of these three flags is set, even a
					// playlist that was built is discarded and CANCELLED_LOADING is reported.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylist(filename, playlist);
					} else {
						// The playlist wasn't loaded
					    // Broadcast a message to any interested activities
					    Intent playlistNotLoadedIntent = new Intent();
					    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Receivers read this status to learn why nothing loaded: STALE,
					    // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported an error
					    // without throwing.
					    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// No filename was supplied
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever a previous load or setCurrentPlaylist left here;
				// null means there is nothing to expand.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept for the error broadcasts below, which report the id of the playlist
					// that was being expanded.
					String originalPlaylistId = playlist.id;
					// Get the resource IDs of the string arrays of files, titles, descriptions and track types
					int audioFileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist expandedPlaylist = null;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked once before the resource work; a cancel that arrives during
					// addTracks is caught by the expander check further down.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
					    	// The expander copies the source playlist's id, name, version, folder
					    	// path and keys, then appends the tracks from the four resource string
					    	// arrays.
					    	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] audioFileList = resources.getStringArray(audioFileListResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.version = playlist.version;
								playlistExpander.folderPath = playlist.folderPath;
								playlistExpander.accessKey = playlist.accessKey;
								playlistExpander.musicKey = playlist.musicKey;
								expandedPlaylist = playlistExpander.addTracks(audioFileList, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			    		AudioService.onPlaylistExpanded(playlist);
				    	if (expandedPlaylist != null) {
						    // Broadcast a message to any interested activities
						    Intent playlistExpandedIntent = new Intent();
						    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Replaced before sending so a receiver calling getCurrentPlaylist
					    	// gets the expanded playlist.
					    	currentPlaylist = expandedPlaylist;
						    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						    broadcastManager.sendBroadcast(playlistExpandedIntent);
				    	}
				    	// Runs after the EXPANDED broadcast, so receivers hear EXPANDED first and
				    	// then SAVED or an error; the stored status ends as SAVED or ERROR_SAVING.
				    	if (save) {
				    		savePlaylist(expandedPlaylist, filename);
				    	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and does its own checks on the playlist and
				// filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Broadcasts an intent for the specified playlist.
	 * 
	 * @param filename	the file the playlist was loaded from
	 * @param playlist	the playlist to broadcast
	 */
	private void broadcastPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
		    // Broadcast a message to any interested activities
		    Intent playlistLoadedIntent = new Intent();
		    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Set before the broadcast so receivers can fetch the loaded playlist through
		    // getCurrentPlaylist.
		    currentPlaylist = playlist;
		    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Need to check for the cancel intent first because the service will
    	// not run until the current intent finishes
    	if (intent != null) {
	    	final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while the worker may be busy, so the worker only
				// notices these flags when it checks them after its current load or expand step.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    	}
				if (playlistExpander != null) {
					playlistExpander.cancel();
		    	}
				// Stopping leads to onDestroy; the CANCEL intent still goes to super and is
				// queued, where onHandleIntent does nothing with it.
				stopSelf();
			}
    	}
		return super.onStartCommand(intent, flags, startId);
    }
}
