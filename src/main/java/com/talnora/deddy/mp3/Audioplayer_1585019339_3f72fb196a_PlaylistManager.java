/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action string:
 * loading and saving go through loadPlaylist and savePlaylist, which drive a
 * Playlist.PlaylistLoader, and expanding drives a Playlist.PlaylistExpander. Each status change
 * goes to a volatile field and to SharedPreferences, so the static readStatus helpers can answer
 * without a reference to the service. The last loaded or expanded playlist lives in a static field
 * that the expand and save actions read, so a load or setLastPlaylist must come first. Cancel
 * requests are handled in onStartCommand on the main thread, which sets flags that the worker
 * checks after its long steps.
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

public class Audioplayer_1585019339_3f72fb196a_PlaylistManager extends IntentService {
    /**
     * Also the root of BROADCAST_PREFIX, so every broadcast action shares this prefix.
     */
    private static final String ACTION_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019339_3f72fb196a.PlaylistManager.";
    private static final String PREFS_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019339_3f72fb196a.PlaylistManager";
    /**
     * 86,400,000 ms is 24 hours; it applies only when a load intent has no max-age extra, since
     * createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Static, so the playlist outlives a single service instance for as long as the process lives.
     * It is written by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setLastPlaylist, and
     * read by the expand and save actions.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset, so it stays true until this instance is
     * destroyed.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

	public Audioplayer_1585019339_3f72fb196a_PlaylistManager() {
        super("Audioplayer_1585019339_3f72fb196a_PlaylistManager");
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written by any instance,
     * even one that has already stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1585019339_3f72fb196a_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        return (Audioplayer_1585019339_3f72fb196a_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = Audioplayer_1585019339_3f72fb196a_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; a stored string that matches no PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 0);
    	if (pref != null && pref.contains("STATUS")) {
    		value = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
        return value;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019339_3f72fb196a_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// a max age of 0 disables the staleness check
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader is left alone while status is SAVING, so a save in progress is not marked
     * cancelled, whereas a pending or running expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistTask != null) {
    			if (playlistTask.isPending() || playlistTask.isRunning()) {
    				playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
    			}
    		}
    	}
    	if (expandTask != null) {
    		if (expandTask.isPending() || expandTask.isRunning()) {
    			expandTask.cancel(); 
    		}
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the filename is checked, so an empty or missing filename
				// goes from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
														DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, covering the
					// onStartCommand flag, a loader marked cancelled, and a cancelled expander.
					if (cancelled || (playlistTask != null &&
								playlistTask.isCancelled()) ||
								(expandTask != null &&
								expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null playlist without cancellation leaves status at STALE, NOT_FOUND or
					// ERROR_LOADING, or at LOADING when the loader reported an error without
					// throwing.
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						final Intent not_loaded_intent = new Intent();
						not_loaded_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers tell apart why the load produced nothing, for example STALE
						// versus NOT_FOUND, by this status name.
						not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
						not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(not_loaded_intent);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// The new tracks come from four string-array resources whose ids arrive as extras;
				// an absent extra gives 0.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getLastPlaylist();
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one does not: with the save
					// extra true, savePlaylist gets null, sets ERROR_SAVING and broadcasts an
					// error with no filename.
					final boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, currentPlaylist.id);
		        		newPlaylist = null;
		        		return;
					}
					else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander gets only the id and name, so the other metadata is
							// assigned below to carry it into the new playlist.
							expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expandTask != null) {
		        				// Resources.getStringArray throws Resources.NotFoundException for
		        				// an id it cannot find, including the default 0, and that
		        				// exception leaves onHandleIntent.
		        				final String[] paths = res.getStringArray(files_res_id);
		        				final String[] titles = res.getStringArray(titles_res_id);
		        				final String[] descriptions = res.getStringArray(descriptions_res_id);
		        				final String[] track_types = res.getStringArray(track_types_res_id);
		        				expandTask.description = currentPlaylist.description;
		        				expandTask.artwork = currentPlaylist.artwork;
		        				expandTask.author = currentPlaylist.author;
		        				expandTask.genre = currentPlaylist.genre;
		        				newPlaylist = expandTask.addTracks(paths, titles, descriptions, track_types).build();
							} 
							else { newPlaylist = null; }
						}
						else { newPlaylist = null; }
					}
					else { newPlaylist = null; }
					// Cancellation during addTracks or build is checked before success is
					// reported, so a cancelled expansion never broadcasts EXPANDED.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, currentPlaylistId);
		        		return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the playlist as it was before expansion, and
						// then broadcastPlaylistExpanded replaces lastPlaylist with the new one.
						AudioService.onPlaylistExpanded(currentPlaylist);
		        		broadcastPlaylistExpanded(newPlaylist);
		        		// The save runs after the EXPANDED broadcast, so status then moves on to
		        		// SAVING and then to SAVED or ERROR_SAVING.
		        		if (saveAfterExpanding) {
		        			savePlaylist(newPlaylist, filename);
		        		}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);    								
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever lastPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
    			if (playlistTask != null) {
    				playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
    			}
    			if (expandTask != null) {
    				expandTask.cancel();
    			}
    			// stopSelf leads to onDestroy, which cancels any loader or expander still pending
    			// or running.
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The time is taken before loading, so age = now - file timestamp. For example, with a max age
	 * of 86,400,000 and a file written 25 hours ago, the age is 90,000,000, which gives STALE and
	 * null. A timestamp in the future gives a negative age, which is also STALE. A max age of 0
	 * skips the check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistTask = new Playlist.PlaylistLoader();
		if (playlistTask != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistTask.load(this, filename);
				if (!playlistTask.isCancelled() && !playlistTask.hasError()) {
	                final long modifiedAge = now - playlistTask.timestamp;
	                if ((maxAgeMillis > 0) && (modifiedAge < 0 || modifiedAge > maxAgeMillis)) {
	                	setStatus(PlaylistStatus.STALE);
	                }
	                else {
						// Only this fresh path builds the playlist, and it notifies AudioService
						// before the caller broadcasts the playlist and stores it in lastPlaylist.
						final Playlist playlist = playlistTask.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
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
		return null;
	}

	/**
	 * Wraps the playlist in a new loader and stores it in playlistTask; with status SAVING,
	 * onDestroy leaves that loader alone. A null playlist, an empty filename or an IOException all
	 * end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = (playlist != null &&
		   		      filename != null && !"".equals(filename));
   		if (ok) {
   		   	setStatus(PlaylistStatus.SAVING);
   			playlistTask = new Playlist.PlaylistLoader(playlist);
   			if (playlistTask != null) {
   				try {
   					playlistTask.save(this, filename);
   					setStatus(PlaylistStatus.SAVED);
   					broadcastPlaylistSaved(filename);
   					return;
   				}
   				catch (IOException e) { e.printStackTrace(); }
   			}
   		}
   		setStatus(PlaylistStatus.ERROR_SAVING);
   		broadcastError(filename, null);	    			
	}
	    
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist == null) return;
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// lastPlaylist is set before sending, and LocalBroadcastManager delivers on the main
		// looper, so receivers that call getLastPlaylist see this playlist.
		lastPlaylist = playlist;
		broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast_intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist == null) return;
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		lastPlaylist = playlist;
		broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast_intent);
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed; null filename or id
	 * extras are left out.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent err_intent = new Intent();
		err_intent.setAction(BROADCAST_ERROR);
		err_intent.addCategory(Intent.CATEGORY_DEFAULT);
		err_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) err_intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) err_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(err_intent);
     }

	/**
	 * commit writes synchronously, so the status can be read through readStatus as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
    	final SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
    	if (pref != null) {
    		final SharedPreferences.Editor ed = pref.edit();
    		if (ed != null) {
    			ed.putString(key, value.name());
    			ed.commit();
    		}
    	}
	}
}
