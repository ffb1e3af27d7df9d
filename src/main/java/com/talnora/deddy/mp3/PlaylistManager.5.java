/*
 * Background IntentService that loads a playlist from a file, expands the current playlist from
 * resource string arrays, and saves a playlist, handling one request at a time on its worker
 * thread. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so other components can poll it through getStatus and the is* helpers. Each outcome is also
 * announced by a local broadcast whose action starts with ACTION_PREFIX. The loaded or expanded
 * playlist is kept in a static field that callers share. Cancel requests are handled on the main
 * thread in onStartCommand, which flags the loader and expander that onHandleIntent checks once
 * its work returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.talnora.deddy.mp3";

	// SharedPreferences file holding the status
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audioplayer_1585019339_7b4b0bfa09.PlaylistManager";

	/**
	 * Every action and broadcast name starts with the preferences file name plus a dot, and
	 * getPrefix returns this prefix to other classes.
	 */
	private static final String ACTION_PREFIX = PREFS_NAME + ".";

	// Action intent's
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	/**
	 * This action is acted on in onStartCommand, not in onHandleIntent, so it takes effect while
	 * another request is still running.
	 */
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	// Error intent's
	private static final String PLAYLIST_LOAD_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Playlist loaded intent's
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Playlist expanded intent's
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Playlist saved intent's
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Id status pref'style key.
	private static final String STATUS = "STATUS";

	/**
	 * Extras use a different prefix from actions: the package name plus ".PlaylistManager.extra.".
	 */
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

	/**
	 * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist callers in the same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Set in onCreate. Every broadcast goes through it, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;

	//////////////////////////////////////////////////////////////////////////////
	// Public Constructor
	//////////////////////////////////////////////////////////////////////////////

	public PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Audioplayer_1585019339_7b4b0bfa09_PlaylistManager");
	}

	//////////////////////////////////////////////////////////////////////////////
	// Static Methods
	//////////////////////////////////////////////////////////////////////////////

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION,
				null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX +"FILENAME", filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
		// read.
		long maxAgeMilliSecs = 0L;
		intent.putExtra(EXTRA_PREFIX +"MAX_AGE_MILLISECS", maxAgeMilliSecs);

		return intent;
	}

	/**
	 * Reads the saved status, so it works from any context even when the service is not running. A
	 * missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//////////////////////////////////////////////////////////////////////////////
	// overriden Methods of IntentService
	//////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (CANCEL_ACTION.equals(action))
			{
				// Marks the live loader and expander as cancelled at once. The intent still goes
				// to super, which queues it, but onHandleIntent has no branch for it.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		//set interruption....
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isPending() || loader.isRunning()))
		{
			// Skipped while status is SAVING, because the loader then belongs to savePlaylist.
			// Otherwise only a pending or running loader is marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Runs on the worker thread, one intent at a time. Any action other than LOAD, EXPAND or
		// SAVE, including CANCEL, has no effect here.
		if (intent != null)
		{
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_PREFIX +"FILENAME");				
				// Without the extra, files older than one day (86400000 ms) count as stale.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);

				//load....
				if ((filename != null) && !"".equals(filename))
				{
					// Returns a playlist only on the FRESH path. When the open is cancelled or
					// fails, it returns before setting any status, so status stays LOADING.
					Playlist playlist = loadPlaylist(filename, maxAge);
					//first check if its already interrupted
					if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
							((expander == null) || !expander.isCancelled()))
					{
						// Reached only when neither the flag nor the loader or expander reports a
						// cancel. The flag is never cleared in this instance, so after one cancel
						// every later load takes the cancelled branch.
						if (playlist != null)
						{
							//send out if succesful....
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared static is stored before the broadcast is sent, so a
								// receiver calling getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PREFIX +"FILENAME", filename); //Filename
								broadcastIntent.putExtra(EXTRA_PREFIX +"PLAYLIST_ID", ((playlist != null) ? playlist.id : null));

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// No cancel but no playlist: the STATUS extra carries whatever
							// loadPlaylist left, for example STALE or NOT_FOUND.
							Intent j = new Intent();
							j.setAction(PLAYLIST_NOT_LOADED);
							j.addCategory(Intent.CATEGORY_DEFAULT);
							j.putExtra(EXTRA_PREFIX +"STATUS", status.name()); //STATUS
							j.putExtra(EXTRA_PREFIX +"FILENAME", filename);
							broadcastManager.sendBroadcast(j);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					}
				}
				else
				{
					// A missing or empty filename fails without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				if (currentPlaylist != null)
				{
					Playlist expandedPlaylist = null;
					boolean savePlaylist = false;
					// Captured before currentPlaylist is replaced, so the error broadcasts below
					// name the playlist that was requested.
					String playlistId = currentPlaylist.id;
	
					//first load 
					int filesId = intent.getIntExtra(EXTRA_PREFIX +"FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(EXTRA_PREFIX +"TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(EXTRA_PREFIX +"DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(EXTRA_PREFIX +"TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX +"FILENAME");
					// A null filename still passes the empty-string test, so a save is requested.
					// savePlaylist then rejects it with ERROR_SAVING.
					savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX +"SAVE_AFTER_EXPANDING", false);
	
					// When already cancelled, no work is done and expandedPlaylist stays null for
					// the checks below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, currentPlaylist.id);
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while expand runs. Id, name and metadata are copied from the current
							// playlist.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								//load....
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
		
								expander.title = currentPlaylist.title;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
		
								// Runs on the worker thread. A cancel that arrives meanwhile is
								// caught by the isCancelled check after it.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel overrides a built result, and the new playlist is then dropped.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Receives currentPlaylist, which at this point is still the
							// unexpanded playlist. The swap happens below.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PREFIX +"PLAYLIST_ID", ((expandedPlaylist != null) ? expandedPlaylist.id : null));
	
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saves the expanded playlist under the same FILENAME extra.
							if (savePlaylist)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist. savePlaylist reports a null playlist or
				// filename as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX +"FILENAME"));
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// Utility Methods
	//////////////////////////////////////////////////////////////////////////////

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, is refused before any loader is created.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field, which is why onDestroy leaves it alone while status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException e)
			{
				// Only an IOException is caught here. The failure is printed, persisted as
				// ERROR_SAVING and broadcast.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, (String) null);
			}
		}
	}

	/**
	 * Opens the file, checks its age against maxAge, and reads it only when fresh. It saves the
	 * resulting status once at the end and returns null unless the result is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// This local shadows the field and reaches it only through the final setStatus.
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			long modifiedTimeMilliSecs = 0L;
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
	
				// Returns before setStatus, leaving the previously saved status in place.
				if (loader.isCancelled() || loader.isFailed())
				{
					return playlist;
				}
	
				//check staleness
				modifiedTimeMilliSecs = loader.modifiedTime;
				long diff = now - modifiedTimeMilliSecs;
				// With maxAge 86400000 and a file modified 172800000 ms ago, diff exceeds maxAge,
				// so the result is STALE and nothing is read. A modification time in the future
				// (diff below 0) is also stale, and maxAge 0 skips the check.
				if ((maxAge > 0L) && ((diff < 0L) || (diff > maxAge)))
				{
					status = PlaylistStatus.STALE;
				}
				else
				{
					playlist = loader.read(this);
					status = PlaylistStatus.FRESH;

					// AudioService is told only about fresh playlists that were read.
					AudioService.onPlaylistLoaded(playlist);
				}				
			}
			catch(FileNotFoundException e)
			{
				// Java requires this subclass of IOException to be caught before IOException, so a
				// missing file gives NOT_FOUND.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}

			setStatus(status);			
		}
		
		return playlist;
	}

	/**
	 * Every status change goes to both the volatile field and the preferences, so getStatus and
	 * the broadcasts agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatus(STATUS, this.status);
	}


	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the field's current value, so callers set the status before calling this.
		intent.putExtra(EXTRA_PREFIX +"STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_PREFIX +"FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PREFIX +"PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX +"FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	//////////////////////////////////////////////////////////////////////////////
	// Static Methods
	//////////////////////////////////////////////////////////////////////////////

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand may end in a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

}
