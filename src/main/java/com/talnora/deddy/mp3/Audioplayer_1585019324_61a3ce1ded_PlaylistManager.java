/*
 * Runs playlist work (load, expand, save) one request at a time on an IntentService worker thread
 * and reports each step in two ways: a PlaylistStatus persisted to a private SharedPreferences
 * file, and a local broadcast. The static helpers such as readStatus let other components check
 * that persisted status. A successful load or expand stores its playlist in the static
 * currentPlaylist, and EXPAND and SAVE requests then work from it. CANCEL is handled in
 * onStartCommand on the main thread by marking the volatile loader and expander that the worker is
 * using.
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

public class Audioplayer_1585019324_61a3ce1ded_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of the request actions and the broadcast actions; getActionPrefix exposes it
	 * so receivers can build the broadcast action names.
	 */
	private static final String ACTION_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019324_61a3ce1ded.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * setStatus writes the status under this file and key, and readStatus reads it back, so the
	 * stored string must be a PlaylistStatus constant name.
	 */
	static final String STATE_PREFERENCE_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019324_61a3ce1ded.PlaylistManager";
	static final String STATUS_PREFERENCE_KEY = "STATUS";
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Every broadcast from this service carries status.name() as it was when the broadcast was
	 * sent.
	 */
	private static final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile to make the write visible across threads.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * The loader for the current load or save. loadPlaylist and savePlaylist replace it, and
	 * cancellation works by setting its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared across service instances and with callers through getCurrentPlaylist
	 * and setCurrentPlaylist. It is replaced when a load or expand succeeds.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audioplayer_1585019324_61a3ce1ded_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1585019324_61a3ce1ded_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences state = c.getSharedPreferences(STATE_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (state != null) {
			if (state.contains(STATUS_PREFERENCE_KEY)) {
				result = PlaylistStatus.valueOf(state.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call even when no request is
	 * being handled.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		boolean result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);	
		return result;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		boolean result = false;
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		boolean result = false;
		PlaylistStatus status = readStatus(c);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;		
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();			
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, playlistFile holds the save loader, so its state is left alone and the
		// write is not marked cancelled. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isPending() || expander.isRunning())) {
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
				// Persisted before the work starts, so isLoadingOrExpanding returns true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancel that lands after the playlist was
					// built still ends as CANCELLED_LOADING, and the loaded broadcast is not sent.
					if (cancelled 
							|| (playlistFile != null && playlistFile.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// No playlist and no cancel: the broadcast carries the status loadPlaylist
						// left. That is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the loader reported an error without throwing.
						Intent notLoaded = new Intent();
						notLoaded.setAction(PLAYLIST_NOT_LOADED_ACTION);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once, so a setCurrentPlaylist call made during expansion
				// does not change what this run uses.
				Playlist currentPlaylist = this.currentPlaylist;		
				final String playlistId;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// The ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four array
					// resources.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename passes this check because "".equals(null) is false,
					// but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));		
					// A cancel that arrived before building ends the request with
					// CANCELLED_EXPANDING and the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before the slow addTracks and build, so
								// onStartCommand and onDestroy can cancel it. The new playlist
								// keeps the current id, name and metadata and takes its tracks
								// from the four resource arrays.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesId);
									final String[] titles = res.getStringArray(titlesId);
									final String[] descriptions = res.getStringArray(descriptionsId);
									final String[] trackTypes = res.getStringArray(trackTypesId);	
									expander.description = currentPlaylist.description;
									expander.author = currentPlaylist.author;
									expander.category = currentPlaylist.category;
									expander.language = currentPlaylist.language;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander takes precedence over a playlist that was built anyway.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						// broadcastPlaylistExpanded makes the expanded playlist current before the
						// optional save writes it to filename.
						broadcastPlaylistExpanded(playlist);
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist. savePlaylist sets SAVING again and then the
				// final status.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelled in onStartCommand()
			}
		}
	}

	/**
	 * Adds filename and playlist id only when they are non-null, so receivers must handle either
	 * extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Keeps the field and the preference in step. commit() writes synchronously, so readStatus
	 * from another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCE_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences state = getSharedPreferences(STATE_PREFERENCE_NAME, MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor edit = state.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {		
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {		
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist gets the expanded
			// playlist.
			this.currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED_ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist gets the loaded
			// playlist.
			this.currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	/**
	 * Returns a playlist only when the load succeeds, is not cancelled and the file is fresh.
	 * Example: maxAge 86400000 with a timestamp two hours old gives an age of 7200000, which is
	 * FRESH; a future timestamp gives a negative age, which is STALE; a maxAge of 0 or less skips
	 * the check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Assigned to the field before load runs, so a CANCEL during the read can mark it.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load, so the age is measured from the start of the read.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasError()) {
					// cancelled or stopped
				} else {
					final long age = now - playlistFile.timestamp;
					if (maxAge <= 0 ||
							(age >= 0 && age <= maxAge)) {
						playlist = playlistFile.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename reports ERROR_SAVING without writing.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader, so the SAVING check in onDestroy applies to this instance.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1585019324_61a3ce1ded_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Max age 0 turns off the staleness check, so any file that reads successfully is accepted as
	 * FRESH.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1585019324_61a3ce1ded_PlaylistManager.class);
		i.putExtra(Audioplayer_1585019324_61a3ce1ded_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audioplayer_1585019324_61a3ce1ded_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

}
