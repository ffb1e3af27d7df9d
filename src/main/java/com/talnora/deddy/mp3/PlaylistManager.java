/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist is kept in a static field; load and expand replace it, and save reads it.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * is-checks can query progress from any context without a service instance. Results go out as
 * local broadcasts carrying the filename, playlist id or status. AudioService is told directly
 * after a successful load or expand. Cancel requests bypass the queue through onStartCommand and
 * stop the loader or expander in flight.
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

public class PlaylistManager extends IntentService {

	/**
	 * Serves as the prefix for every action and broadcast name and as the SharedPreferences file
	 * that holds the persisted status.
	 */
	private static final String PACKAGE_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019323_441aa2c9eb.PlaylistManager";

	/**
	 * CANCEL is acted on in onStartCommand; LOAD, EXPAND and SAVE are queued to onHandleIntent.
	 */
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";

	/**
	 * These are sent only through LocalBroadcastManager, so they reach receivers in this process
	 * alone.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, so senders must use these exact
	 * constants.
	 */
	private static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This field is static, so it outlives a single service instance and is shared with every
	 * caller of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * This in-memory copy of the persisted status is what error and not-loaded broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		super("Audioplayer_1585019323_441aa2c9eb_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * would instead get the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the built playlist, or null on cancel, loader error, stale data, a missing file or
	 * an IO failure. The do/while(false) block lets each case break to the single return. On a
	 * loader error the status is left unchanged, at the LOADING set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long anotherMaxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		Playlist result = null;
		do {
			try {
				long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					// Cancelled.
					break;
				}
				if (playlistLoader.hasError()) {
					break;
				}
				// For example, start 10,000 and timestamp 4,000 give an age of 6,000. With a max
				// of 5,000 the data is STALE. A negative age, meaning a timestamp after start,
				// also counts as stale.
				long age = start - playlistLoader.timestamp;
				if (anotherMaxAgeMilliSecs > 0 && (age < 0 || age > anotherMaxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					break;
				}
				result = playlistLoader.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				break;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				break;
			}
		} while (false); // dummy loop

		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string must be a PlaylistStatus
	 * name, as saveStatus writes it; valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String strResult = sharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(strResult);
			}
		}
		return result;
	}

	/**
	 * The trailing dot lets receivers match all of this service's actions and broadcasts by
	 * prefix.
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME + '.';
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * On success the status moves from SAVING to SAVED and a saved broadcast goes out. A null
	 * playlist, an empty or null filename, or an IOException ends in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		do {
			if (playlist == null) {
				break;
			}
			if (filename == null || "".equals(filename)) {
				break;
			}
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		} while (false);

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * The status is written to the field and to preferences together, so instance code and the
	 * static readers agree.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		saveStatus("STATUS", aStatus);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus aStatus) {
		SharedPreferences sharedPrefs = getSharedPreferences(PACKAGE_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, aStatus.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// setStatus sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so each call site runs setStatus before calling this.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * ContextWrapper without a running instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistManager
				.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistManager
				.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistManager
				.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Do not cancel saving.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// The expander is stopped through cancel(), whereas the loader is stopped by setting its
		// state directly.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before validation, so a missing filename still moves the status on to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the default is 24 * 3600 * 1000 = 86,400,000 ms.
			final long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING through the error broadcast rather than a not-loaded broadcast.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING after a loader error.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static is replaced before broadcasting so receivers can fetch the playlist
				// through getCurrentPlaylist.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = PlaylistManager.getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			String playlistId = playlist.id;

			// The four array resource ids are expected together; the arrays are handed to
			// addTracks side by side.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save runs only when the flag is true and the filename is not empty. A null
			// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = (!""
					.equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;
			// The do/while(false) block lets each failed step break out with expandedPlaylist
			// still null.
			do {
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				}
				if (playlist == null) {
					break;
				}
				Resources resources = getResources();
				if (resources == null) {
					break;
				}
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (playlistExpander == null) {
					break;
				}
				String[] filenameArray = resources.getStringArray(filesResId);
				String[] titleArray = resources.getStringArray(titlesResId);
				String[] descriptionArray = resources.getStringArray(descriptionsResId);
				String[] trackTypeArray = resources.getStringArray(trackTypesResId);

				// Copying the play state lets the expanded playlist keep the current index,
				// shuffle, position and repeat settings.
				playlistExpander.currentIndex = playlist.currentIndex;
				playlistExpander.shuffle = playlist.shuffle;
				playlistExpander.currentPosition = playlist.currentPosition;
				playlistExpander.repeat = playlist.repeat;
				expandedPlaylist = playlistExpander.addTracks(filenameArray,
						titleArray, descriptionArray, trackTypeArray)
						.build();
			} while (false); // dumy loop

			// Cancellation is tested before the null result so a cancelled expansion reports
			// CANCELLED_EXPANDING, not ERROR_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// Cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);

			if (expandedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static is replaced before broadcasting, as in the load path.
				setCurrentPlaylist(expandedPlaylist);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			// The save happens after the expanded broadcast, so the status then passes through
			// SAVING to SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static currently holds; if it is null, the status ends as
			// ERROR_SAVING.
			savePlaylist(PlaylistManager.getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing, since it is handled by onStartCommand.
		}
	}

	/**
	 * Cancel is handled here on the main thread, so it takes effect without waiting behind the
	 * request the worker is running. The cancelled flag is never reset, so load and expand
	 * requests still queued in this instance also end as cancelled. The cancel intent still goes
	 * to super and is queued, but onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
