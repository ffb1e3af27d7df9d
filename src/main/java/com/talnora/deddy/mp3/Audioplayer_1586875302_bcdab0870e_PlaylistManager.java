package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.talnora.deddy.mp3.Playlist.PlaylistExpander;
import com.talnora.deddy.mp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist data.<br>
 * <br>
 * It performs asynchronous playlist data load/save/expansion operations,
 * requested via LOAD, SAVE, EXPAND and CANCEL action Intents (see
 * {@link #createLoadIntent}) and started using Context's
 * {@link Context#startService(android.content.Intent) startService()} method.
 * Results are reported via local broadcasts.
 * 
 * <p>
 * <b>Notes:</b><br>
 * The current {@link Playlist} is kept in a static variable, shared by all
 * instances of PlaylistManager.
 * </p>
 * 
 */
public class Audioplayer_1586875302_bcdab0870e_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate(). Broadcasts sent through it reach only receivers registered in this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// THREAD-SAFE - private use only. Others can request this task's current
	// status via use of the get*Status() methods.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand() writes loader.state on the main thread while
	 * onHandleIntent() runs the loader on the worker thread.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	// THREAD-SAFE - flag if loader / expander has been requested to be
	// cancelled. private use only.
	private volatile boolean cancelled;
	
	// The current playlist. Null if not yet loaded.
	private static Playlist currentPlaylist;
	
	public Audioplayer_1586875302_bcdab0870e_PlaylistManager() {
		// IntentService uses this name for its single worker thread.
		super(Audioplayer_1586875302_bcdab0870e_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * The action and broadcast strings below all start with this prefix. The extra keys use the
	 * shorter "com.talnora.deddy.mp3.PlaylistManager.extra." prefix instead.
	 */
	public static String getActionPrefix() {
		return "com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.";
	}
	
	// (Re-)loads a playlist from internal storage.
	private Playlist loadPlaylist(String loadFileName, long maxAgeMillisecs){
		// Returns null when the file is stale, missing, unreadable, cancelled or flagged with an
		// error by the loader. In the last two cases the status is left as set by the caller.
		Playlist newList = null;

		loader = new PlaylistLoader();
		if( loader == null ) return newList;
		
		try{
			// Get the playlist from local storage. Respect max age (discard if too old).
			long nowMillisecs = System.currentTimeMillis();
			loader.load(this, loadFileName);
			if( !loader.isCancelled() && !loader.hasError() ){
				// The time is taken before load(), so load time counts toward the age. With the
				// default one day (86400000 ms), a file stamped 90000000 ms ago is STALE. A
				// timestamp in the future is STALE too. A maxAge of 0 or less skips the check.
				long ageMillisecs = nowMillisecs - loader.timestamp;
				if( maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) ){
					setStatus(PlaylistStatus.STALE);
				}
				else{
					// AudioService hears of the list before onHandleIntent() stores it in
					// currentPlaylist and broadcasts it.
					newList = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Let AudioService know a new list is available
					AudioService.onPlaylistLoaded(newList);
				}
			}
		}
		catch( FileNotFoundException e){
			// Must stay ahead of the IOException catch, since FileNotFoundException is a subclass
			// of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch( IOException e ){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return newList;
	}
	
	private void savePlaylist( Playlist list, String saveFileName ){
		if( list == null || saveFileName == null || "".equals(saveFileName) ){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			return;
		}

		// onDestroy() checks for SAVING and does not cancel a save in progress.
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(list);
		if( loader == null ){
			return;
		}
		
		try {
			loader.save(this, saveFileName);
			setStatus(PlaylistStatus.SAVED);			
			broadcastPlaylistSaved(saveFileName);
		}
		catch( IOException ioe ){
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
	}

	/**
	 * The status is mirrored into SharedPreferences so the static is*()/getStatus() helpers can
	 * read it without a service instance.
	 */
	private void setStatus( PlaylistStatus newStatus ){
		status = newStatus;
		storeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved( String fileName ){
		Intent intent = new Intent();
		intent.setAction("com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void storeStatus( String key, PlaylistStatus address ){
		SharedPreferences prefs = getSharedPreferences( "com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager", MODE_PRIVATE);
		if( prefs == null ) return;
		
		SharedPreferences.Editor prefsEdit = prefs.edit();
		if( prefsEdit == null ) return;
		
		prefsEdit.putString( key, address.name() );
		// commit() writes before returning, so getStatus() sees the new value as soon as this
		// returns.
		prefsEdit.commit();
	}
	
	private void broadcastError( String fileName, String playlistId ){
		Intent intent = new Intent();
		intent.setAction("com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the reason from the status that was set just before this call.
		intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", status.name());
		if( fileName != null ) intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
		if( playlistId != null ) intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	// May be null if no playlist has been loaded yet
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist pl ){
		// Replace the old playlist
		currentPlaylist = pl;
	}
	
	// *** ContextWrapper, Service, IntentService overrides ***
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Get an instance of our LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// Cancel if loading
		if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ){
			loader.state = PlaylistLoader.State.CANCELLED;
		}

		// Cancel if expanding
		if( expander != null && (expander.isRunning() || expander.isPending()) ){
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * onHandleIntent()
	 * ================
	 * 
	 * Performs various background playlist data operations.
	 * 
	 * <p>
	 * <b>Note:</b><br>
	 * All operations are handled sequentially: e.g., <a><b>NOT</b></a> handling saving and loading
	 * at the same time; loading and expanding; etc.
	 * </p> 
	 * 
	 * @param intent -
	 *            the {@link Intent} requesting a LOAD, SAVE, EXPAND or CANCEL
	 *            operation via its action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Without an intent there is no action to run.
		if( intent == null ){
			return;
		}
		
		final String action = intent.getAction();

		// Load a Playlist from disk
		if( "com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.action.LOAD".equals(action) ) {

			// Set the Status accordingly
			setStatus(PlaylistStatus.LOADING);
			
			// Load
			final String fileName  = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
			// The default is one day when the extra is absent. createLoadIntent() passes 0 to turn
			// the age check off.
			final long maxAgeMillisecs = intent.getLongExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if( fileName == null || "".equals(fileName) ){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Load a Playlist
			final Playlist newList = loadPlaylist( fileName, maxAgeMillisecs );
			
			// An expander left cancelled by an earlier request on this instance also makes the
			// load count as cancelled.
			if( cancelled
					|| ( loader != null && loader.isCancelled() )
					|| ( (expander != null) && expander.isCancelled() ) ){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if( newList != null ){
				// Set and broadcast success
				if( newList != null ){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on a successful load.
					setCurrentPlaylist(newList);
					broadcastIntent.putExtra( "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName );
					broadcastIntent.putExtra( "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", newList.id );
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else{
				// Error reasons were handled in loadPlaylist()

				// Broadcast error
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist(). It stays
				// LOADING if the loader itself reported an error.
				broadcastIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra( "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName );
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		// Expand the current Playlist
		else if( "com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.action.EXPAND".equals(action) ) {
			// Set the Status accordingly
			setStatus(PlaylistStatus.EXPANDING);

			// The Playlist to expand
			final Playlist oldList = currentPlaylist;
			// EXPAND needs a loaded playlist to work from.
			if( oldList == null ){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				// Nothing to expand
				return;
			}

			// This worker's Playlist
			Playlist newList = null;

			final String plId = oldList.id;

			// Expand
			final String[] desArray;
			final String[] infoArray;
			final String[] spcArray;

			// All four ids must name string-array resources. getStringArray(0) throws
			// Resources.NotFoundException.
			final int nameResid = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
			final int desResid = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int infoResid = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int spcResid = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String savePlaylistAs = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
			// A missing file name still passes this test. savePlaylist() then reports
			// ERROR_SAVING.
			final boolean saveAfterExpandingFlag = !"".equals(savePlaylistAs)
					&& intent.getBooleanExtra("com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// Once a CANCEL has arrived, every later request on this instance sees the flag, since
			// it is never reset.
			if( cancelled ){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldList.id);
				return;
			}
			else {
				Resources res = getResources();
				if (res != null) {

					// Create a new PlaylistExpander
					expander = new PlaylistExpander(plId, oldList.name);
					if (expander != null) {

						// Expand using the requested array resources
						final String[] nameArray = res.getStringArray(nameResid);
						desArray = res.getStringArray(desResid);
						infoArray = res.getStringArray(infoResid);
						spcArray = res.getStringArray(spcResid);
						
						// Inject common track data
						expander.name = oldList.name;
						expander.source = oldList.source;
						expander.flag = oldList.flag;
						expander.inherit = oldList.inherit;
						
						// Expand a Playlist
						newList = expander.addTracks(nameArray, desArray, infoArray, spcArray).build();
					}
				}
			}

			// A cancel during addTracks() wins over any returned list, and currentPlaylist is left
			// unchanged.
			if( expander != null && expander.isCancelled() ){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError( null, plId );
				return;
			}
			
			if (newList != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Pass the expanded (old) Playlist to AudioService
				AudioService.onPlaylistExpanded(oldList);
				
				// Broadcast newly expanded Playlist
				if( newList != null ){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before saving, so the file written matches the broadcast list.
					setCurrentPlaylist(newList);
					broadcastIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", newList.id );
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Save after expanding
				if( saveAfterExpandingFlag ){
					// Runs on the same worker thread, so the status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					savePlaylist( newList, savePlaylistAs );
				}
			}
			else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId );
			}
		}
		// Save a Playlist to disk
		else if( "com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.action.SAVE".equals(action) ) {
			// Set the Status accordingly
			setStatus(PlaylistStatus.SAVING);
			
			final String fileName  = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist leads to an ERROR_SAVING broadcast.
			savePlaylist(currentPlaylist, fileName );
		}
		// Cancel any operations
		else if( "com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.action.CANCEL".equals(action) ) {
			// Will be processed in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread before the intent is queued, so CANCEL takes
		// effect while a long task is still running. The CANCEL intent itself is later handled as
		// a no-op.
		if( intent != null && "com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.action.CANCEL".equals( intent.getAction()) ){
			// Analyze cancel action in onStartCommand() to have immediate
			// effect.
			cancelled = true;
			
			if( loader != null ){
				loader.state = PlaylistLoader.State.CANCELLED;
			}

			if( expander != null ){
				expander.cancel();
			}

			// Stop
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading( ContextWrapper context ){
		final PlaylistStatus currentStatus = getStatus(context);

		return (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving too.
	 */
	static boolean isSaving( ContextWrapper context ){
		final PlaylistStatus currentStatus = getStatus(context);

		return (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding( ContextWrapper context ){
		final PlaylistStatus currentStatus = getStatus(context);

		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	/*
	 * Create a LOAD request Intent, to load a playlist from local storage.
	 * The playlist is always reloaded, regardless of its age.
	 * 
	 * @param fileName - the playlist's file name.
	 * @return an Intent with the LOAD action.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent loadIntent = new Intent("com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1586875302_bcdab0870e_PlaylistManager.class);

		loadIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
		// 0 turns off the age check, so the file is loaded whatever its timestamp.
		loadIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return loadIntent;
	}

	static PlaylistStatus getStatus( ContextWrapper context ){
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences( "com.talnora.deddy.mp3.Audioplayer_1586875302_bcdab0870e.PlaylistManager", MODE_PRIVATE);
		if( prefs == null || !prefs.contains("STATUS") ){
			return currentStatus;
		}

		// The stored text must be a PlaylistStatus constant name, or valueOf() throws
		// IllegalArgumentException. setStatus() only ever writes name().
		currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return currentStatus;
	}
}
