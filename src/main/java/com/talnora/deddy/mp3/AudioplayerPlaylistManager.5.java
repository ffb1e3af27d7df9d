package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService
{
    /** Name of the worker thread. */
    private static final String TAG = "Audioplayer_1585019332_32a1044473_PlaylistManager";
    
    /** Prefix of the actions and broadcasts. */
    private static final String BASE_TAG = "com.talnora.deddy.mp3.Audioplayer_1585019332_32a1044473.PlaylistManager.";
    
    /** Prefix of the extras. */
    private static final String EXTRA_BASE_TAG = "com.talnora.deddy.mp3.PlaylistManager.";
    
    /** Shared preferences file that holds the status. */
    private static final String PREFERENCE_FILE_KEY = "com.talnora.deddy.mp3.Audioplayer_1585019332_32a1044473.PlaylistManager";
    
    /** Shared preferences key of the status. */
    private static final String SHARED_PREFS_STATUS = "STATUS";
    
    /** Load a playlist from a file. */
    private static final String ACTION_LOAD = BASE_TAG + "action.LOAD";
    
    /** Save playlist to a file, so we can load it later. */
    private static final String ACTION_SAVE = BASE_TAG + "action.SAVE";
    
    /** Expand the current playlist with the tracks of resource arrays. */
    private static final String ACTION_EXPAND = BASE_TAG + "action.EXPAND"; 
        
    /** Cancel any action. */
    private static final String ACTION_CANCEL = BASE_TAG + "action.CANCEL";
    
    /** 
     * Extra - name of the file to load or save.
     */
    private static final String EXTRA_FILENAME =  EXTRA_BASE_TAG + "extra.FILENAME";
    
    /** 
     * Resource IDs of the string arrays to be expanded: files, titles, descriptions
     * and track types.
     */
    private static final String EXTRA_FILES_RES_ID =  EXTRA_BASE_TAG + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  EXTRA_BASE_TAG + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_BASE_TAG + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_BASE_TAG + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra - save playlist automatically to a file after expanding it. This way, 
     * we can load it later as a playlist.
     * <p/>
     * This is a boolean value. True - save, False - don't save. Default - False. 
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_BASE_TAG + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Extra - max age of a playlist (in milliseconds). A saved playlist older than this 
     * is reported as stale and not loaded. Zero or less loads it regardless of age.
     * <p/>
     * This is a long value. Default - daily, i.e. 24 x 60 x 60 x 1000.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_BASE_TAG + "extra.MAX_AGE_MILLISECS";

    /** Broadcasted. A playlist loaded successfully from a file. */
    private static final String ACTION_PLAYLIST_LOADED = BASE_TAG + "broadcast.PLAYLIST_LOADED";
    
    private static final String EXTRA_PLAYLIST_ID =  EXTRA_BASE_TAG + "extra.PLAYLIST_ID";
    
    /** 
     * Broadcasted. A playlist not loaded. 
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = BASE_TAG + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** Broadcasted. The loaded playlist was expanded and is ready. */
    private static final String ACTION_PLAYLIST_EXPANDED = BASE_TAG + "broadcast.PLAYLIST_EXPANDED";
    
    /** Broadcasted. The current playlist to be saved was saved to file and can be loaded again. */
    private static final String ACTION_PLAYLIST_SAVED = BASE_TAG + "broadcast.PLAYLIST_SAVED";
    
    private static final String EXTRA_STATUS = EXTRA_BASE_TAG + "extra.STATUS";
    
    /** Broadcasted. Loading, expanding or saving failed or was cancelled. */ 
    private static final String ACTION_ERROR_EXPANDING = BASE_TAG + "broadcast.ERROR";
    
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /** The last loaded or expanded playlist. */
    private static Playlist currentPlaylist;
    
    /** The status of the requested action, also kept in the shared preferences. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** A flag to indicate a cancellation of this service. */
    private volatile boolean cancelled;
    
    private android.support.v4.content.c broadcaster;

    public AudioplayerPlaylistManager() 
    {
        super(TAG);
    }

    public static String getBaseTag()
    {
    	return BASE_TAG;
    }
    
    // CALLED FROM OUTSIDE>>>>>
    
	static Intent getLoadIntent(Context context, String fileName) 
	{
	    // Explicit intent with no data URI, so it always reaches this service.
	    final Intent intent = new Intent(
	    		AudioplayerPlaylistManager.ACTION_LOAD, 
	    		(android.net.Uri) null, 
	    		context,
	    		AudioplayerPlaylistManager.class);
	    
	    intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
		// Load file if it exists, regardless of its age.
	    intent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
	    		(long) 0);
	    return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// END: CALLED FROM OUTSIDE>>>>>
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.c.a(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running when the service is destroyed, so a save in
		// progress is not cut off. An expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            String fileName;
            Playlist newPlaylist;
            
			// The status is stored before anything else, so isLoadingOrExpanding reports the load
			// to other components from the start.
			if (ACTION_LOAD.equals(action)) 
            {
				setStatus(PlaylistStatus.LOADING);
				
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Zero or less means load regardless of age
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// A null or empty name fails before any loader is created. A null name leaves the
				// error broadcast without a file name.
				if (fileName != null && ! "".equals(fileName))
				{
					newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				}
				else
				{
					newPlaylist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast the error
					broadcastError(fileName, null);
					return;
				}
				
				// cancelled is set on the main thread by onStartCommand, so it is checked after
				// loading. A cancelled load does not replace currentPlaylist, because only
				// broadcastLoaded does that.
				if (! cancelled &&
						(loader == null || ! loader.isCancelled()) &&
	            	(expander == null || ! expander.isCancelled()))
				{
					if (newPlaylist != null) 
					{
						// Broadcast success
						broadcastLoaded(newPlaylist, fileName);
					} else
					{
						// Reached for STALE, NOT_FOUND or ERROR_LOADING. It is also reached with
						// the status still LOADING when the loader stopped early. The broadcast
						// carries the status so receivers can tell these apart.
						broadcastNotLoaded(fileName);
					}
				} else
				{					
					// Broadcast the error
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
            } else if (ACTION_EXPAND.equals(action)) 
	        {
	        	// First, check if the not-yet-expanded Playlist exists
	        	Playlist existingPlaylist = currentPlaylist;
	
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	if (existingPlaylist == null)
	        	{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
	        	}
	
	        	// Resource IDs to load arrays
	        	int filesResId = 0;
	        	int titlesResId = 0;
	        	int descriptionsResId = 0;
	        	int trackTypesResId = 0;
	
	        	// All four IDs are required. 0 is never a valid resource ID, and getStringArray
	        	// throws Resources.NotFoundException for it.
	        	filesResId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, 0);
	        	titlesResId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, 0);
	        	descriptionsResId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	trackTypesResId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	        	
	        	// If we need to save the playlist afterwards...
        		boolean saveAfterExpanding = false;
	        	
	        	fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	// A null name also passes this check. The save flag is then honoured, and
	        	// savePlaylist rejects the name with ERROR_SAVING.
	        	if (! "".equals(fileName))
	        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	        	if (cancelled)
	        	{
					// Broadcast the error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					newPlaylist = null;
					return;
	        	} else
	        	{
	        		newPlaylist = expandPlaylist(existingPlaylist, 
			        		filesResId, titlesResId, descriptionsResId, trackTypesResId);
	        	}
	        	
	        	// A cancellation seen after expanding wins over a built playlist. The early return
	        	// keeps currentPlaylist unchanged.
	        	if (expander != null && expander.isCancelled())
	        	{
					// Broadcast the error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
	        	}        	
		        	
	        	if (newPlaylist != null) 
	        	{
	        		setStatus(PlaylistStatus.EXPANDED);

	        		// AudioService gets the pre-expansion object. broadcastExpanded then swaps
	        		// currentPlaylist to the new one.
	        		AudioService.onPlaylistExpanded(existingPlaylist);
	        		
		        	// Broadcast success
	        		broadcastExpanded(newPlaylist);
		        		
		        	// In the end, if we need to save the expanded playlist, we do it immediately.
		        	if (saveAfterExpanding)
		        	{
		        		// Saving moves the stored status on to SAVING and then SAVED or
		        		// ERROR_SAVING, so EXPANDED does not remain the final status.
		        		savePlaylist(newPlaylist, fileName);
		        	}
		        	
	        	} else
	        	{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylist.id);
	        	}
	        } else if (ACTION_SAVE.equals(action)) 
	        {
	        	setStatus(PlaylistStatus.SAVING);
	
	        	fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saves whatever currentPlaylist holds now. If it is null, the result is
	        	// ERROR_SAVING.
	        	savePlaylist(currentPlaylist, fileName);
	        } else if (ACTION_CANCEL.equals(action))
	        {
	        	// Do it upon an incoming onStartCommand... :(
	        }

        }
    }
			
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		// This runs on the main thread, while onHandleIntent processes queued intents one at a
		// time. Flagging here lets a cancel reach the running job instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Only ever set to true, so it stays set for the rest of this instance's life.
			cancelled = true;
			
			// Stop the loader and/or expander.
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
				
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);		
	}

	private void savePlaylist(Playlist playlist, String fileName) 
	{
		if (playlist == null || fileName == null || "".equals(fileName)) 
    	{
    		// Broadcast the error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
    		return;
    	}
		
		setStatus(PlaylistStatus.SAVING);

		// This replaces any loader left from a load. onDestroy relies on the SAVING status to
		// leave this one running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.save(this, fileName);
			
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast success
			broadcastSaved(fileName);
			
		} catch (IOException e) {
			e.printStackTrace();

    		// Broadcast the error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		
	}

	/**
	 * Every change is mirrored to shared preferences so the static getters can read it without a
	 * service instance. The last value persists after the service stops.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		this.status = newStatus;
		storeStatus(SHARED_PREFS_STATUS, status);
	}

	private void broadcastSaved(String fileName) 
	{
		Intent dataToBroadcast = new Intent();
		dataToBroadcast.setAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_SAVED);
		dataToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		dataToBroadcast.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
		broadcaster.a(dataToBroadcast);
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences preferences = context.getSharedPreferences(
    			PREFERENCE_FILE_KEY,
    			Context.MODE_PRIVATE);
    	
    	if (preferences != null && preferences.contains(SHARED_PREFS_STATUS))
    	{
    		String returnedStatusAsString = preferences.getString(SHARED_PREFS_STATUS, 
    				PlaylistStatus.UNKNOWN.name());
    		returnedStatus = PlaylistStatus.valueOf(returnedStatusAsString);
    	}
		return returnedStatus;
	}

	/**
	 * commit writes synchronously on the worker thread, so the value is readable before the
	 * following broadcast goes out.
	 */
	private void storeStatus(String key, PlaylistStatus status) 
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
	 * playlist named by the ID.
	 */
	private void broadcastExpanded(Playlist playlist) 
	{
		Intent dataToBroadcast = new Intent();
		dataToBroadcast.setAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED);
		dataToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		AudioplayerPlaylistManager.setCurrentPlaylist(playlist);		
		dataToBroadcast.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.a(dataToBroadcast);
	}

	private void broadcastNotLoaded(String fileName) 
	{
		Intent dataToBroadcast = new Intent();
		dataToBroadcast.setAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		dataToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		dataToBroadcast.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, status.name());
		dataToBroadcast.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
		broadcaster.a(dataToBroadcast);
	}

	private void broadcastLoaded(Playlist playlist, String fileName) 
	{
		Intent dataToBroadcast = new Intent();
		dataToBroadcast.setAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED);
		dataToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		AudioplayerPlaylistManager.setCurrentPlaylist(playlist);		
		dataToBroadcast.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
		dataToBroadcast.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.a(dataToBroadcast);
	}

	/**
	 * Every failure and cancellation shares one action, and EXTRA_STATUS distinguishes them. The
	 * file name and ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) 
	{
		Intent dataToBroadcast = new Intent();
		dataToBroadcast.setAction(AudioplayerPlaylistManager.ACTION_ERROR_EXPANDING);
		dataToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		dataToBroadcast.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null)
			dataToBroadcast.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId != null)
			dataToBroadcast.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.a(dataToBroadcast);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Age is measured from the start of the load. For example, a timestamp of 1,000,000 with a
	 * start of 1,090,000 gives an age of 90,000 ms, which the 86,400,000 ms default accepts.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) 
	{
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
	        	return newPlaylist;
		
		try 
		{
	        	long loadStartTime = System.currentTimeMillis();
        		loader.load(this, fileName);
        		// Returns null without touching the status, which stays LOADING.
        		if (loader.isCancelled() || loader.isStopped())
        				return newPlaylist;
        		
        		long playlistAge = loadStartTime - loader.timestamp;
        		
				// A negative age counts as stale unless the maximum is zero or less.
				if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) 
				{
					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				} else 
				{
					setStatus(PlaylistStatus.STALE);
				}        		

		} catch (FileNotFoundException e) 
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}
	
	/**
	 * The result keeps the existing playlist's id, name, author, image, description and category.
	 */
	private Playlist expandPlaylist(Playlist existingPlaylist,
			int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) 
	{
		Playlist newPlaylist = null;
		
		if (existingPlaylist == null)
			return newPlaylist;
		
		Resources resources = getResources();
		if (resources == null)
			return newPlaylist;
		
		expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
		if (expander == null)
			return newPlaylist;
		
		String[] newFileNames = resources.getStringArray(filesResId);
		String[] newTitles = resources.getStringArray(titlesResId);
		String[] newDescriptions = resources.getStringArray(descriptionsResId);
		String[] newTrackTypes = resources.getStringArray(trackTypesResId);

		expander.author = existingPlaylist.author;
		expander.imageUri = existingPlaylist.imageUri;
		expander.description = existingPlaylist.description;
		expander.category = existingPlaylist.category;
		
		newPlaylist = expander.addTracks(
				newFileNames, newTitles, newDescriptions, newTrackTypes).build();
		return newPlaylist;
	}
	
}
