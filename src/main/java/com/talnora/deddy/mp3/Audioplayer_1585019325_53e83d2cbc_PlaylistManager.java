/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers start it with an ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intent, and onHandleIntent dispatches on the action. Each branch
 * records its progress with setStatus, which writes the status enum to a private SharedPreferences
 * file that the static is... helpers can read from any component. A loaded or expanded playlist is
 * kept in the static loadedPlaylist, so expanding and saving act on whatever the last successful
 * load or expand left there. ACTION_CANCEL is acted on in onStartCommand on the main thread, which
 * flags the running loader or expander; the worker checks those flags after its work returns.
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

public class Audioplayer_1585019325_53e83d2cbc_PlaylistManager
		extends IntentService {

	/**
	 * Namespace for action and broadcast names. With its trailing dot removed it is also the
	 * SharedPreferences file name that readStatus and saveStatus use.
	 */
	private final static String ACTION_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019325_53e83d2cbc.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Volatile because the worker thread assigns it in loadPlaylist and savePlaylist, while
	 * onStartCommand and onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	
	/**
	 * Volatile for the same reason: the expand branch assigns it on the worker thread, and the
	 * main thread may cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the last loaded or expanded playlist outlives any one service instance. The
	 * expand and save actions read it, and package code reaches it through the accessors below.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by an ACTION_CANCEL intent, and checked by the load and expand branches after their
	 * work.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the status that saveStatus persisted, returning UNKNOWN when no status was ever
	 * stored. The stored string goes through PlaylistStatus.valueOf, so it must be an exact
	 * constant name or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), // Don't include trailing dot 
				MODE_PRIVATE);
		
		if (prefs != null &&
				prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	

	/**
	 * Updates the field and persists it in the same step, so code outside the service sees the
	 * change through readStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), // Don't include trailing dot 
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the calling thread, so the stored status is
				// already updated when the next step, often a broadcast, runs.
				editor.commit();
			}
		}
	}
	
	public Audioplayer_1585019325_53e83d2cbc_PlaylistManager() {
		super("Audioplayer_1585019325_53e83d2cbc_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method below uses this manager, so it must be obtained here, before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private final static String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.extra.";
	
	
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	

	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	

	/**
	 * Builds an explicit ACTION_LOAD intent for this service. A max age of 0 turns off the
	 * staleness check in loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent returnIntent = new Intent(
				ACTION_LOAD, 
				null, context, Audioplayer_1585019325_53e83d2cbc_PlaylistManager.class);
		returnIntent.putExtra(EXTRA_FILENAME, filename);
		returnIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return returnIntent;
	}
	
	
	@Override
	public void onDestroy() {
		
		// A task that is saving is left running so its file write can finish; otherwise a pending
		// or running loader is marked cancelled. The expander is cancelled whenever it is pending
		// or running.
		if (status != PlaylistStatus.SAVING && playlistTask != null &&
				(playlistTask.isPending() || playlistTask.isRunning()))
			playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		
		if (expander != null && 
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time, so no
		// two branches ever run at once.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit defaults to 24 hours: 1000*60*60*24 =
				// 86,400,000 ms.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24L); 

				// A missing or empty filename fails at once with ERROR_LOADING, and no load is
				// attempted.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

					// Checked after loadPlaylist returns, so a cancel that arrives from
					// onStartCommand during the load discards any playlist and reports
					// CANCELLED_LOADING instead.
					if (cancelled ||
							(playlistTask != null &&
							playlistTask.isCancelled()) ||
							(expander != null &&
							expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else							
						if (playlist != null) {

							if (playlist != null) {
								final Intent broadcastIntent = new Intent(); 
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// The static playlist is stored before the broadcast is sent, so a
						    	// receiver can fetch it with getLoadedPlaylist.
						    	loadedPlaylist = playlist;
						    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    	broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							final Intent broadcastIntent = new Intent(); 
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					    	// Carries the status that loadPlaylist left behind, such as STALE,
					    	// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
					    	// loaded. If the loader only flagged an error, the status is still
					    	// LOADING.
					    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    	broadcastManager.sendBroadcast(broadcastIntent);
						}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever the last successful load or expand stored. With
				// none, the branch ends with ERROR_EXPANDING and an error broadcast that carries
				// no id.
				Playlist sourcePlaylist = loadedPlaylist;
				
				if (sourcePlaylist != null) {
					// Captured from the source so the error broadcasts below can name the playlist
					// even when no expanded playlist comes back.
					final String expandedPlaylistId = sourcePlaylist.id;
					
					// Resource ids of the four string arrays read below; each defaults to 0 when
					// its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving needs the extra set to true and a filename that is not empty. A null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist returnedPlaylist = null;
					
					
                    // A cancel that arrived before expansion started ends the branch here, before
                    // the expander is created.
                    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
                    else if (sourcePlaylist != null) {
    					final Resources resources = getResources();
    					
    					if (resources != null) {
    						
    						// Assigned to the field before the slow work, so onStartCommand and
    						// onDestroy can cancel it while addTracks runs.
    						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						    
							if (expander != null) {
	    						final String[] files = resources.getStringArray(filesResId);
		    					final String[] titles = resources.getStringArray(titlesResId);
		    					final String[] descriptions = resources.getStringArray(descriptionsResId);
		    					final String[] trackTypes = resources.getStringArray(trackTypesResId);

		    					// The expanded playlist keeps the source's metadata; only its
		    					// tracks come from the resource arrays.
		    					expander.author = sourcePlaylist.author;
		    					expander.source = sourcePlaylist.source;
		    					expander.description = sourcePlaylist.description;
		    					expander.artwork = sourcePlaylist.artwork;
								
		    					returnedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    					}
	    				}
					}

					// Checked after addTracks(), so a cancel that lands during expansion throws away
					// any returned playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (returnedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);

	    				// Notifies AudioService with the source playlist, before loadedPlaylist is
	    				// replaced by the expanded one.
	    				AudioService.onPlaylistExpanded(sourcePlaylist);
	    				

						if (returnedPlaylist != null) {
							// Put the new Playlist object, if there is one.
							final Intent broadcastIntent = new Intent(); 
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Replaces the stored playlist, so later expand and save actions use
					    	// the expanded version.
					    	loadedPlaylist = returnedPlaylist;
					    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, returnedPlaylist.id);
					    	broadcastManager.sendBroadcast(broadcastIntent);
						}
	    				
		    			// Saving sets SAVING, then SAVED or ERROR_SAVING, and sends its own
		    			// broadcast after the expanded broadcast.
		    			if (saveAfterExpanding) 
		    				savePlaylist(returnedPlaylist, filename);
		    		}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if (ACTION_SAVE.equals(action)) { // Save the current Playlist to a file
				// Acts on the stored playlist. savePlaylist reports ERROR_SAVING when no playlist
				// is loaded or the filename is missing or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	

	
	/**
	 * Loads the named file through a new loader. It returns the built playlist only when the load
	 * succeeded, was not cancelled and is fresh enough; otherwise it returns null and leaves a
	 * status that says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		playlistTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistTask == null) 
			return playlist;
		
		try {
			
			final long loadStarted = System.currentTimeMillis();
			playlistTask.load(this, filename);
			
			if (playlistTask.isCancelled() || 
					playlistTask.hasError())
				; // Do nothing - playlist will be null
			else {

				// Age runs from the loader's timestamp to the moment this load began. With the
				// 24-hour default, a timestamp 90,000,000 ms before the start gives an age above
				// 86,400,000, so the playlist is STALE. A timestamp later than the start gives a
				// negative age, which is also STALE.
				final long playlistAge = loadStarted - playlistTask.timestamp;
				// A limit of 0 or less skips the check, so every successful load is built.
				if (maxAgeInMilliseconds > 0 &&
						(playlistAge < 0 ||
								playlistAge > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistTask.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of each playlist built here before onHandleIntent stores
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException x) { setStatus(PlaylistStatus.NOT_FOUND); }
		catch (IOException x) { x.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		
		return playlist;
	}
	
	/**
	 * Writes the playlist to the named file through a loader built from it. Success sets SAVED and
	 * broadcasts it. A null playlist, a null or empty filename, or an IOException all fall through
	 * to the ERROR_SAVING path below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null &&
				filename != null && !"".equals(filename)) {  
			
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load task in the field; this is why onDestroy skips cancelling the task
			// while the status is SAVING.
			playlistTask = new Playlist.PlaylistLoader(playlist);
			if (playlistTask == null) 
				return;
			try { 
				playlistTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} 
			catch (IOException x) { x.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status together with whichever of filename and id is not null, so callers
	 * set the failing status before calling it.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    	if (filename != null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	
    	if (playlistId != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for the worker thread from here. Handling cancel on the
		// main thread lets it reach a load or expand that is already running. The cancel intent is
		// still passed on and then ignored by onHandleIntent.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistTask != null)
				playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Asks the service to stop, which leads to onDestroy and its own cancellation of
			// pending or running tasks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
