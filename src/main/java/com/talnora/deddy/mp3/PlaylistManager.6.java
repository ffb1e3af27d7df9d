/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so static helpers such as isLoading can check
 * progress from any component without a service reference. A loaded or expanded playlist becomes
 * the static currentPlaylist, which the expand and save actions then read, so a load or
 * setCurrentPlaylist call has to come first. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the loader and expander that the worker checks after each job.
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

public class PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across service instances and callers; it is set by broadcastLoaded,
	 * by the expand branch and by setCurrentPlaylist, and read by the save and expand actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy mark the loader and expander cancelled from
	 * the main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Preferences file that keeps the last status under KEY_STATUS, so the status outlives the
	 * service instance.
	 */
	private static final String PREFS_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019339_a7ecf273db.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	final private static String ACTION_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019339_a7ecf273db.PlaylistManager.";
	// extras use a shorter prefix than actions and broadcasts
	final private static String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.";
	final public static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final public static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final public static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final public static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	final public static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final public static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final public static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	final public static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	final public static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	final public static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// optional, only read for ACTION_LOAD; defaults to one day
	final public static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays that are read only by ACTION_EXPAND; all four arrays are
	 * passed together to addTracks.
	 */
	final public static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	final public static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	final public static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	final public static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// optional, defaults to false
	final public static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audioplayer_1585019339_a7ecf273db_PlaylistManager");
	}

	/**
	 * Sets max age to 0, which makes loadPlaylist skip the staleness check, so the saved file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Loads through a new loader kept in playlistLoader so a cancel can reach it. It returns null
	 * on cancel, loader failure, staleness or an IO error; only the last two kinds set a status
	 * here, so cancel and failure leave whatever status the caller set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		} else {
			try {
				// Taken before loading, so age is measured from the moment the load began.
				long loadStartedAt = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return null;
				} else {
					// Example with the one-day default of 86400000: a file saved 90000000 ms
					// before the load is older than the limit and is reported STALE. A negative
					// age, meaning savedAt lies after the start time, is also treated as stale.
					long fileAge = loadStartedAt - playlistLoader.savedAt;
					if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				// Only reached for a fresh file; AudioService is told about the playlist before it
				// is returned.
				result = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN until a status has been stored. It only needs a ContextWrapper, so
	 * activities can poll it without binding to the service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. A failed guard or an IOException falls
	 * through to ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					// Returning here skips the shared error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps memory and preferences in step: the field feeds broadcasts and the preferences feed
	 * readStatus.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(KEY_STATUS, playlistStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name; filename and playlist id are added only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent notloadedIntent = new Intent();
		notloadedIntent.setAction(BROADCAST_ERROR);
		notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notloadedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) notloadedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) notloadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(notloadedIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so an expansion reports
	 * both.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcasts are sent from onHandleIntent, which only runs after
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but not while the status is SAVING, so a save can
		// finish writing. A started or running expander is cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
			&& ((playlistLoader.isStarted()) || (playlistLoader.isRunning()))) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) && ((playlistExpander.isStarted()) || (playlistExpander.isRunning()))) playlistExpander.cancel();

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

				// A missing or empty filename fails early with ERROR_LOADING before any file
				// access.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading, so a cancel that arrived mid-load takes priority over the
				// result, even when a playlist was produced.
				if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()))
					|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				// The current status name is attached so receivers can see why nothing was loaded,
				// for example STALE or NOT_FOUND.
				if (newPlaylist == null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);

					return;
				} else {
					broadcastLoaded(filename, newPlaylist);

					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field for the rest of the branch.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename forces saving off; otherwise the extra decides, and
					// it defaults to false.
					boolean saveAfterExpanding = (("".equals(filename) ? false : intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false)));

					final Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);

						newPlaylist = null;
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Timestamps and origin are copied so the expanded playlist keeps
								// the current playlist's metadata.
								playlistExpander.createdAt = currentPlaylist.createdAt;
								playlistExpander.expiresAt = currentPlaylist.expiresAt;
								playlistExpander.updatedAt = currentPlaylist.updatedAt;
								playlistExpander.origin = currentPlaylist.origin;

								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}

					// Catches a cancel that arrived while tracks were being added or built.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);

						return;
					}

					// On success the expanded playlist replaces currentPlaylist before the
					// broadcast, so receivers calling getCurrentPlaylist get the new one.
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(currentPlaylist);

						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							PlaylistManager.currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving runs on the same worker thread, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// There is no playlist to expand, so the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist currentPlaylist = getCurrentPlaylist();

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while an
		// earlier job is still running instead of waiting in the queue.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();

			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Publishes the playlist as currentPlaylist before broadcasting, because the broadcast carries
	 * only the filename and id and receivers fetch the playlist with getCurrentPlaylist.
	 */
	private void broadcastLoaded(final String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
}
