/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in private shared preferences,
 * and each outcome is reported by local broadcast. LOAD reads a file through a PlaylistLoader.
 * EXPAND builds a new playlist from the static current playlist plus four string-array resources.
 * SAVE writes the current playlist to a file, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist. CANCEL is handled on arrival in onStartCommand, not in the queue.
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

public class Audioplayer_1585019333_2fad844c99_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so they report whatever setStatus stored last.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the calling thread by a CANCEL intent and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the most recent loader and expander so onStartCommand and onDestroy can cancel the
	 * operation the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives this service instance between requests and is shared with
	 * callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1585019333_2fad844c99_PlaylistManager() {
		super("Audioplayer_1585019333_2fad844c99_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.action.LOAD", null, context, Audioplayer_1585019333_2fad844c99_PlaylistManager.class);
		intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
		// Evaluates to 0, so loads started by this intent skip the age check in loadPlaylist,
		// whose test needs a positive maximum.
		long maxAgeMillisecs = 0 * 60 * 60 * 1000;
		intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if(loader != null) {
				// The time is taken before load runs, so the time spent loading is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					// Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// age exceeds the limit and the result is STALE with a null playlist; a
					// timestamp in the future gives a negative age and is also STALE.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.buildPlaylist(this);		
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		}
		catch(FileNotFoundException e) {
			// Caught before IOException because it is a subclass; otherwise a missing file would
			// be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so any component holding a context can query progress without a
	 * service instance; returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	public static String getActionPrefix() {
		return "com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// An empty or missing file name is rejected before any write, with ERROR_SAVING set first
		// so the error broadcast carries it.
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a getStatus
	 * call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read when the broadcast is sent, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistID != null) {
			intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// The stored value is the enum name, which getStatus turns back with valueOf.
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast method uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is pending or running is marked
		// cancelled, while an active expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING) {
			// make sure loader cancel does not affect saving
			if(loader != null 
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;	
			}
		}
		if(expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, one day; intents
				// from createLoadIntent always carry 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any of the three cancel signals takes precedence, so a playlist loaded just
					// before a cancel is discarded and reported as CANCELLED_LOADING.
					if(cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(playlist != null) {
						// broadcast
						if(playlist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist before
							// listeners hear of it, so a receiver can fetch it by
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							intent2.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
							intent2.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intent2);
						}
					}
					else {
						final Intent intent2 = new Intent();
						intent2.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader reported an error without
						// throwing.
						intent2.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(intent2);
					}
				}
			}
			else if("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.action.EXPAND".equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Takes a local copy of the static field so the whole expansion works on one
				// playlist even if another caller replaces it.
				Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistID = playlist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					final int filesResID = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
					// A null file name still reads the flag; savePlaylist then turns that null
					// into ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra("com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					// Checked before touching resources, so a cancel that arrived while the
					// request was queued costs no work.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);					
						return;
					}
					else if(playlist != null) {
						final Resources resources = this.getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.genre = playlist.genre;						
								// The expander receives the current playlist's id, name, author,
								// artwork, description and genre, so the expanded playlist keeps
								// those while tracks come from the four arrays.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build wins over any playlist that was built.
					if((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);						
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// broadcast
						if(expandedPlaylist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent2.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(intent2);
						}
						// The save runs only after the expanded playlist has been published, so it
						// writes the same object that listeners received.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			}
			else if("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.action.SAVE".equals(action)) {	
				// SAVING is set here so status reflects the request at once; savePlaylist sets it
				// again after checking its inputs.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) { 
		if(intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// stop work the worker is busy with; the intent is still queued by super, but
			// onHandleIntent has no branch for it.
			if("com.talnora.deddy.mp3.Audioplayer_1585019333_2fad844c99.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;	
				}
				if(expander != null) {
					expander.cancel();
				}
				// Requests the service to stop; onDestroy then cancels whatever loader or expander
				// is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId); 
	}
}
