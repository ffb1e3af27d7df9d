/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each result through a local broadcast and copies its status into a private shared
 * preference. LOAD reads a file through PlaylistLoader, rejects it if it is too old, and keeps the
 * result in the static lastPlaylist. EXPAND builds a new playlist from lastPlaylist plus tracks
 * named by string-array resource ids, and can then save it. SAVE writes lastPlaylist to a file. A
 * CANCEL intent is handled in onStartCommand on the main thread, which cancels the running loader
 * or expander that onHandleIntent checks once its work returns.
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

public class Audioplayer_1585019339_7e4995aefc_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share PREFIX, which getActionPrefix exposes, while extras use their
	 * own prefix.
	 */
	private static final String PREFIX 						 = "com.talnora.deddy.mp3.Audioplayer_1585019339_7e4995aefc.PlaylistManager.";
	private static final String PREFERENCES_NAME 				 = "com.talnora.deddy.mp3.Audioplayer_1585019339_7e4995aefc.PlaylistManager";
	private static final String EXTRA_PREFIX 					 = "com.talnora.deddy.mp3.PlaylistManager.extra.";
	private static final String LOAD_INTENT_ACTION 				 = PREFIX + "action.LOAD";
	private static final String EXPAND_INTENT_ACTION 			 = PREFIX + "action.EXPAND";
	private static final String SAVE_INTENT_ACTION 				 = PREFIX + "action.SAVE";
	private static final String CANCEL_INTENT_ACTION 			 = PREFIX + "action.CANCEL";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION  = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST_ACTION 			 = PREFIX + "broadcast.ERROR";

	/**
	 * Key under which the current PlaylistStatus is stored by its enum name; readStatus parses it
	 * back with valueOf.
	 */
	private static final String STATUS_PREFERENCE 				 = "STATUS";
	private static final String FILENAME_EXTRA 					 = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA 		 = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA 				 = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA 			 = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA 		 = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA 		 = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA 		 = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA 					 = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_EXTRA 				 = EXTRA_PREFIX + "PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager; 
	/**
	 * Static, so the last loaded or expanded playlist is shared across intents, across service
	 * instances, and with getCurrentPlaylist and setCurrentPlaylist callers.
	 */
	private static Playlist lastPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * cancel them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// The status of this service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Starts this service to perform action LOAD with the given filename. If
	 * the service is already performing a task this action will be queued.
	 * 
	 * @return An Intent that you can use to start this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
		// onHandleIntent applies only when this extra is absent.
		Intent intent = new Intent(LOAD_INTENT_ACTION, null, context,
				Audioplayer_1585019339_7e4995aefc_PlaylistManager.class);
		return intent
				.putExtra(FILENAME_EXTRA, filename)
				.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
	}

	public Audioplayer_1585019339_7e4995aefc_PlaylistManager() {
		super(Audioplayer_1585019339_7e4995aefc_PlaylistManager.class
				.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so every broadcast helper depends on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running load or expand operation, so that stopping the
	 * service does not have to wait for it.
	 */
	@Override
	public void onDestroy() {
		// Don't interrupt a save operation.
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist also stores its wrapper in loader, so a save in progress is left alone
			// here.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and nothing
		// is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The wrapper goes into the shared loader field, which is why onDestroy checks for SAVING
		// before cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status of this service. Also updates the shared preference of
	 * the same name so external callers have an up-to-date information of the
	 * service's status.
	 */
	private void setStatus(PlaylistStatus s) {
		// The field is set before the preference, so a broadcastError that follows reports the new
		// status.
		status = s;
		putStatusPreference(STATUS_PREFERENCE, s);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPreference(String preferenceKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(preferenceKey, status.name());
		// commit writes synchronously, so readStatus in another component sees this value before
		// the broadcast that usually follows.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every failure shares one action, so receivers tell them apart by this status name.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (LOAD_INTENT_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// 86400000 ms is 24 * 60 * 60 * 1000, one day.
			long maxAge = intent.getLongExtra(
					MAX_AGE_MILLISECS_EXTRA,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation wins over a result: if any flag is set, CANCELLED_LOADING is reported
			// even when a playlist came back.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status sent here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
			// still LOADING when the loader reported an error or cancellation without throwing.
			if (playlist == null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(STATUS_EXTRA, status.name());
				resultIntent.putExtra(FILENAME_EXTRA, filename);

				broadcastManager.sendBroadcast(resultIntent);
				return;
			}
			if (playlist != null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// lastPlaylist is replaced only after a successful load.
				lastPlaylist = playlist;
				resultIntent.putExtra(FILENAME_EXTRA, filename);
				resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

				broadcastManager.sendBroadcast(resultIntent);
			}
		} else if (EXPAND_INTENT_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist; without
			// one it fails with ERROR_EXPANDING and sends no filename or id.
			Playlist current = lastPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = current.id;
			// All four resource ids default to 0 and are read as string arrays below, so callers
			// supply each of them.
			int filesResID = intent.getIntExtra(
					FILES_RES_ID_EXTRA, 0);
			int titlesResID = intent.getIntExtra(
					TITLES_RES_ID_EXTRA, 0);
			int descriptionsResID = intent.getIntExtra(
					DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResID = intent.getIntExtra(
					TRACK_TYPES_RES_ID_EXTRA, 0);
			String filename = intent
					.getStringExtra(FILENAME_EXTRA);
			// A missing filename (null) passes this test; if saving is requested, savePlaylist
			// then reports ERROR_SAVING for it.
			boolean saveMe = !"".equals(filename)
					&& intent.getBooleanExtra(
							SAVE_AFTER_EXPANDING_EXTRA, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(current.id,
							current.name);
					if (expander != null) {
						String[] resFiles = res
								.getStringArray(filesResID);
						String[] titles = res
								.getStringArray(titlesResID);
						String[] descriptions = res
								.getStringArray(descriptionsResID);
						String[] typesString = res
								.getStringArray(trackTypesResID);
						// History, sort order and position are copied over so the expanded
						// playlist keeps the current playback state.
						expander.albumHistory = current.albumHistory;
						expander.trackHistory = current.trackHistory;
						expander.sortOrder = current.sortOrder;
						expander.currentPosition = current.currentPosition;

						playlist = expander.addTracks(resFiles,
								titles, descriptions,
								typesString).build();
					}
				}
			}
			// A cancelled expander is reported as CANCELLED_EXPANDING even if build returned a
			// playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			// EXPANDED is published first; when saveMe is set, savePlaylist then moves the status
			// on to SAVING and then SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(current);
			if (playlist != null) {
				Intent resultIntent = new Intent();
				resultIntent
						.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				lastPlaylist = playlist;
				resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

				broadcastManager.sendBroadcast(resultIntent);
			}
			if (saveMe) {
				savePlaylist(playlist, filename);
			}
		} else if (SAVE_INTENT_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(lastPlaylist, filename);
		} else if (CANCEL_INTENT_ACTION.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	/**
	 * Reads and returns the status of the service.
	 * 
	 * @param contextWrapper
	 *            The context wrapper used to interact with the system.
	 * @return the status of the service, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been stored; a stored value is read back with
		// valueOf.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This and the two helpers below read the stored preference, not the status field, so any
	 * context can call them without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}

	/**
	 * Returns the prefix that is used in the intent actions defined here.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as the intent arrives, so a cancel takes effect
		// while the worker is still busy with an earlier intent; the CANCEL intent is still queued
		// and does nothing in onHandleIntent.
		if (intent != null
				&& CANCEL_INTENT_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the specified playlist.
	 * 
	 * @param filename
	 *            The filename of the playlist to load.
	 * @param maxAge
	 *            The maximum age of the playlist file. If it's been modified a
	 *            time past that as calculated using System.currentTimeMillis()
	 *            both now and the last time it was modified, then this method
	 *            won't load it. If you set this value to a non-positive long
	 *            value, no maximum age will be checked.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus s;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// now is taken before the load, so the time the load takes does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// On cancellation or a reported error this returns null and leaves the caller's
			// LOADING status.
			if (!loader.isCancelled() && !loader.hasError()) {
				long age = now - loader.timestamp;
				// Example: maxAge 86400000 with a file saved two days ago gives age 172800000,
				// which is over the limit, so STALE is returned; a negative age, from a timestamp
				// in the future, is also treated as stale.
				if (maxAge > 0 && (age < 0l|| age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.buildPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		} catch (FileNotFoundException fnfe) {
			s = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			s = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(s);
		return playlist;
	}
}
