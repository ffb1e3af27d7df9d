/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from string-array
 * resources and may save it, and SAVE writes the current playlist. The result lives in a static
 * currentPlaylist shared with the rest of the app. Each status change is kept both in a volatile
 * field and in private shared preferences, so the static getStatus helpers can read it from other
 * components. Outcomes go out as local broadcasts. CANCEL is acted on in onStartCommand on the
 * main thread, which flags the running loader or expander.
 */
package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585019333_1ef8748d09_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is replaced only by
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
	 * onDestroy read and cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only ever set to true, by CANCEL, so every later LOAD or EXPAND handled by the same instance
	 * reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1585019333_1ef8748d09_PlaylistManager() {
		super("Audioplayer_1585019333_1ef8748d09_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness test in load (stale needs
	 * maxAgeMilliSecs > 0), unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(
		Context context, String filename) {
		Intent intent = new Intent(
			getActionPrefix() + "action.LOAD",
			null, context, 
			Audioplayer_1585019333_1ef8748d09_PlaylistManager.class);
		intent.putExtra(
			getExtraPrefix() + "FILENAME", filename);
		intent.putExtra(
			getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.talnora.deddy.mp3.Audioplayer_1585019333_1ef8748d09.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.talnora.deddy.mp3.PlaylistManager.extra.";
	}
	
	private static String getBroadcastActionPrefix() {
		return "com.talnora.deddy.mp3.Audioplayer_1585019333_1ef8748d09.PlaylistManager.broadcast.";
	}

	/**
	 * The preference is written with commit, so once this returns, getStatus in another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private static String getStatusPreferencesName() {
		return "com.talnora.deddy.mp3.Audioplayer_1585019333_1ef8748d09.PlaylistManager";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a LocalBroadcastManager instance
  		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader wraps the playlist being written by save, so it
		// is left alone; otherwise a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && 
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && 
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The constant string is the receiver of equals, so an intent with a null action
			// matches no branch and is ignored.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = 
					intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// Defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(
					getExtraPrefix() + "MAX_AGE_MILLISECS", 
					86400000L);
				Playlist playlist;
				// A missing or empty filename ends the request as ERROR_LOADING before any loader
				// is created; the error broadcast carries no filename or playlist id.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = load(filename, maxAgeMilliSecs);
				// Cancellation wins over a loaded playlist: nothing is broadcast as loaded and
				// currentPlaylist keeps its old value. The expander tested here may be left over
				// from an earlier EXPAND in this instance.
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist, playlist.id);
					}
					else {
						// The status sent is whatever load left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader reported an error without throwing.
						broadcastPlaylistNotLoaded(
							status, filename);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").
				equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the current playlist, so it needs an earlier LOAD or
				// setCurrentPlaylist; without one the request fails as ERROR_EXPANDING.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = expandingPlaylist.id;
				int filesResId = intent.getIntExtra(
					getExtraPrefix() + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
					getExtraPrefix() + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
					getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
					getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
				Resources resources;
				String filename = 
					intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// Only an empty filename is excluded here; a null filename with the flag set still
				// reaches save, which rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = 
					!"".equals(filename) &&
					intent.getBooleanExtra(
					getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
				}
				else if (expandingPlaylist != null && 
					(resources = getResources()) != null &&
					(expander = new Playlist.PlaylistExpander(
					expandingPlaylist.id, expandingPlaylist.name)) != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Carry the playlist's details over to the expanded playlist
					Playlist.PlaylistExpander builder = expander;
					builder.description = expandingPlaylist.description;
					builder.genre = expandingPlaylist.genre;
					builder.author = expandingPlaylist.author;
					builder.artwork = expandingPlaylist.artwork;
					playlist = builder.addTracks(
						files, 
						titles, 
						descriptions, 
						trackTypes).build();
				}
				// playlistId was captured from the original playlist, so error broadcasts still
				// name it even though a new playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// AudioService gets the pre-expansion playlist. The broadcast then makes the
					// expanded one current, and save runs last, so its SAVING and then SAVED or
					// ERROR_SAVING status replaces EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandingPlaylist);
					broadcastPlaylistExpanded(playlist, playlist.id);
					if (saveAfterExpanding) {
						save(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").
				equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or a missing filename ends as
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = 
					intent.getStringExtra(getExtraPrefix() + "FILENAME");
				save(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").
				equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL flags
		// work that onHandleIntent is already doing. The super call still queues the CANCEL
		// intent, which onHandleIntent then ignores.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").
				equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist load(
		String filename, long maxAgeMilliSecs) {
		// A fresh loader per request replaces any earlier one, so CANCEL and onDestroy only reach
		// the latest.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			long lastLoaded;
			boolean stale;
			try {
				// The time is taken before reading. Example: a max age of 86400000 and a timestamp
				// two days old give lastLoaded 172800000, which is over the limit, so the result
				// is STALE and nothing is built. A timestamp in the future gives a negative age,
				// which is also stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					lastLoaded = now - loader.timestamp;
					stale = maxAgeMilliSecs > 0 &&
						(lastLoaded < 0 || lastLoaded > maxAgeMilliSecs);
					if (!stale) {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, an empty or null
	 * filename, or an IOException falls through to ERROR_SAVING. The loader replaced here is the
	 * one onDestroy spares while the status is SAVING.
	 */
	private void save(
		Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && 
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}								
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}
	

	/**
	 * currentPlaylist is replaced before sendBroadcast, so receivers calling getCurrentPlaylist
	 * get the new playlist.
	 */
	private void broadcastPlaylistLoaded(
		String filename, Playlist playlist, String playlistId) {
		if (playlist == null) {
			return;
		}
		// Create a new Intent to broadcast the fact that the playlist has been loaded
		Intent localIntent = new Intent();
		// The Intent contains the custom broadcast
		// action for a successful load.
		localIntent.setAction(getBroadcastActionPrefix() + "PLAYLIST_LOADED");
		// Adds the default category
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Save the playlist
		currentPlaylist = playlist;
		// Save the filename
		localIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
		// Save the playlist id
		localIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		// broadcasts the Intent
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistNotLoaded(
		PlaylistStatus status, String filename) {
		// Create a new Intent to broadcast the fact that the playlist has not been loaded
		Intent localIntent = new Intent();
		// The Intent contains the custom broadcast
		// action for an unsuccessful load.
		localIntent.setAction(getBroadcastActionPrefix() + "PLAYLIST_NOT_LOADED");
		// Adds the default category
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Puts the status into the Intent
		localIntent.putExtra(getExtraPrefix() + "STATUS", 
			status.name());
		localIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
		// broadcasts the Intent
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistExpanded(
		Playlist playlist, String playlistId) {
		if (playlist == null) {
			return;
		}
		// Create a new Intent to broadcast the fact that the playlist has been expanded
		Intent localIntent = new Intent();
		// The Intent contains the custom broadcast
		// action for a successful expansion.
		localIntent.setAction(getBroadcastActionPrefix() + "PLAYLIST_EXPANDED");
		// Adds the default category
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Save the playlist
		currentPlaylist = playlist;
		// Save the playlist id
		localIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		// broadcasts the Intent
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		// The Intent contains the custom broadcast
		// action for a successful save.
		localIntent.setAction(getBroadcastActionPrefix() + "PLAYLIST_SAVED");
		// Adds the default category
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Reads the status field rather than taking it as a parameter, so every caller sets the status
	 * first.
	 */
	private void broadcastError(
		String filename, String playlistId) {
		Intent localIntent = new Intent();
		// The Intent contains the custom broadcast
		// action for an error.
		localIntent.setAction(getBroadcastActionPrefix() + "ERROR");
		// Adds the default category
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Puts the status into the Intent
		localIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		// broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * commit writes synchronously; its boolean result is not checked.
	 */
	private void saveStatusPreference(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(getStatusPreferencesName(), 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit;
		if (prefs != null && 
			(edit = prefs.edit()) != null) {
			edit.putString(name, value.name());
			edit.commit();
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; otherwise the stored enum name written by
	 * saveStatusPreference is mapped back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(getStatusPreferencesName(), Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String s = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last step recorded even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
