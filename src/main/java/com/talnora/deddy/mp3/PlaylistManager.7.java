/*
 * Background intent service that loads, expands and saves playlists one intent at a time on a
 * worker thread, and reports results as local broadcasts whose actions and extras share fixed
 * prefixes. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is-helpers without
 * binding to the service. The current playlist lives in a static field: load and expand replace
 * it, and save reads it. A cancel action is caught in onStartCommand on the main thread, and it
 * marks the loader and the expander so the running intent can end with a cancelled status.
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
	 * Playlist file utility that is used for loading and saving playlists.
	 */
	private volatile Playlist.PlaylistLoader store;

	/**
	 * Playlist builder that is used for expanding playlists.
	 */
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * The prefix of all intent actions fielded by this intent service.
	 */
	private final static String ACTION_PREFIX = "com.talnora.demo.mp3.Audioplayer_1610246310_c850eb8c94.PlaylistManager.";

	/**
	 * Set to true in onStartCommand when a cancel action arrives.
	 */
	private volatile boolean cancelled;

	/**
	 * Current loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last status passed to setStatus, starting at UNKNOWN. It is mirrored to shared preferences
	 * under the key STATUS, and error broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, and used by every broadcast method, so none of them can run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		// IntentService uses this name for the worker thread that runs onHandleIntent.
		super("Audioplayer_1610246310_c850eb8c94_PlaylistManager");
	}

	/**
	 * Builds an explicit intent that asks this service to load the given file. A max age of 0
	 * turns off the age check in loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFile) {
		Intent loadIntent = null;
		loadIntent = new Intent(PlaylistManager.ACTION_PREFIX + "action.LOAD", null, ctx,
				PlaylistManager.class);
		loadIntent.putExtra(PlaylistManager.EXTRA_PREFIX + "FILENAME", playlistFile);
		loadIntent.putExtra(PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS",
				0L);
		return loadIntent;
	}

	/**
	 * Prefix of the extras included in the intents fielded and broadcast by
	 * this service.
	 */
	public static final String EXTRA_PREFIX = "com.talnora.demo.mp3.PlaylistManager.extra.";

	/**
	 * Loads a playlist from a file, unless it is older than the given maximum
	 * age.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		// Returns null unless the load finished without cancel or failure and passed the age
		// check. The status then tells which case happened, but after a cancel or a loader failure
		// it stays LOADING, as set by onHandleIntent.
		Playlist playlist = null;
		try {
			store = new Playlist.PlaylistLoader();
			if (store != null) {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currMillisecs = System.currentTimeMillis();
				store.load(this, playlistFile);
				if (!store.isCancelled() && !store.isFailed()) {
					// Example: a save 1000 ms before the clock reading with a limit of 5000 gives
					// age 1000, which is FRESH. A save time later than the clock reading gives a
					// negative age, which is STALE unless the limit is 0 or less.
					long playlistAge = currMillisecs - store.savedTimeMillis;
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 &&
							playlistAge <= maxAgeMillisecs)) {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation and makes it current.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file gives NOT_FOUND without a stack trace, while other I/O errors are
			// printed and give ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until putStatus has written a value. The preference file name must match the
	 * one in putStatus. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final String storageKey = "com.talnora.demo.mp3.Audioplayer_1610246310_c850eb8c94.PlaylistManager";
		SharedPreferences store = contextWrapper.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
		if (store != null && store.contains("STATUS")) {
			String current = store.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(current);
		}
		return playlistStatus;
	}

	/**
	 * Returns the prefix of all intent actions fielded by this service.
	 *
	 * @return Prefix of the intent actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Modifies the current static internal representation of the currently
	 * loaded playlist.
	 *
	 * @param newPlaylist The playlist object representing the current
	 * playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Cancels any running load or expansion when a cancel action arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// cancel takes effect while an earlier intent is still in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued, and onHandleIntent then does nothing with
		// them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves only a non-null playlist with a non-empty file name. Otherwise, or when save throws
	 * IOException, the status becomes ERROR_SAVING and an error broadcast carries the file name.
	 */
	private void savePlaylist(Playlist currentPlaylist, String playlistFile) {
		Playlist playlist = currentPlaylist;
		String filename = playlistFile;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field, so a cancel from onStartCommand now marks this
			// save's loader, while onDestroy leaves it alone as long as the status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}

	/**
	 * Every status change goes through here, so the field and the stored copy that readStatus
	 * returns stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.a(broadcast);
	}

	/**
	 * Stores the current playlist service state.
	 *
	 * @param key	 The key associated with the state data.
	 * @param status The current playlist status.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		final String storageKey = "com.talnora.demo.mp3.Audioplayer_1610246310_c850eb8c94.PlaylistManager";
		SharedPreferences store = getSharedPreferences(storageKey, Context.MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after it sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so callers set the status first. The file
	 * name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (playlistFile != null) {
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.a(broadcast);
	}

	/**
	 * Returns an object representing the internal representation of the
	 * currently loaded playlist.
	 *
	 * @return The playlist object representing the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so any component with a context can use them while the
	 * service is not running. A status left behind by a finished service still counts.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus =
				PlaylistManager.readStatus(contextWrapper);
		return playlistStatus ==
				PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus =
				PlaylistManager.readStatus(contextWrapper);
		return playlistStatus ==
				PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled on destroy, so a save in progress can finish. A
		// load, or the expander, is cancelled only if it is still running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (store != null &&
					(store.isRunning() || store.isPending()) ) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			/**
			 * Load an existing playlist.
			 */
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				Playlist playlist = null;
				// LOADING is recorded first, so pollers see work in progress even if the file name
				// then turns out to be missing.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Without this extra the default limit applies. createLoadIntent always sends 0,
				// which turns the age check off.
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
					return;
				}

				// Cancellation is checked before the result, so a playlist that loaded just before
				// a cancel is dropped and never made current.
				if (cancelled ||
						((store != null && store.isCancelled())|| (builder != null &&
						builder.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String) null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.a(broadcast);
					}
				} else {
					// Reached for a stale, missing or unreadable file or a failed loader. The
					// STATUS extra tells receivers which case it was, and it still reads LOADING
					// after a loader failure.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.a(broadcast);
					return;
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				Playlist playlist = null;
				// Expansion starts from the current playlist, and its id is kept for the error
				// broadcasts below.
				Playlist loaded = PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if(loaded != null) {
					playlistId = loaded.id;
				}

				setStatus(PlaylistStatus.EXPANDING);
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				// Each extra is a string-array resource id. The four arrays read from them are
				// passed together to addTracks.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID",
						0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",
						0);
				int descsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
						0);
				int typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
						0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saving after expansion needs the flag to be set and a file name that is not the
				// empty string.
				final boolean saveEnabled = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				Resources resources = null;
				String[] files = null;
				String[] titles = null;
				String[] descs = null;
				String[] types = null;
				// A cancel that arrived before the expander was created ends the intent here,
				// before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, loaded.id);
					return;
				} else if (loaded != null) {
					resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistExpander(loaded.id,
								loaded.title);
						if (builder != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descs = resources.getStringArray(descsResId);
							types = resources.getStringArray(typesResId);
							// These metadata fields are copied from the loaded playlist so the
							// expanded playlist keeps them.
							builder.description = loaded.description;
							builder.imagePath = loaded.imagePath;
							builder.creator = loaded.creator;
							builder.date = loaded.date;
							playlist = builder.addTracks(files, titles, descs, types).build();
						}
					}
				}
				// A cancel during addTracks or build leaves the expander cancelled, and this is
				// checked before the built playlist is used.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loaded);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					PlaylistManager.setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
					broadcastManager.a(broadcast);
				}
				// The save runs after the expanded broadcast, so receivers hear of the expansion
				// before the save result, and the status moves from EXPANDED to SAVING.
				if (saveEnabled) {
					savePlaylist(playlist, filename);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				// The playlist saved is whichever one a load or an expansion last made current.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(PlaylistManager.getCurrentPlaylist(),
						filename);
				return;
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
