/*
 * Runs queued playlist requests one at a time on a worker thread: load a named file subject to an
 * age limit, expand the current playlist with track metadata from string-array resources, or save
 * the current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences through setStatus, so static helpers such as readStatus can poll
 * progress from other components. Results go out as local broadcasts through broadcastManager,
 * which onCreate must set before any intent is handled. The static current playlist links the
 * operations: a successful load or expand stores it, and expand and save read it.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and
 * saving playlists.
 * <p/>
 * 1. When a requested operation is finished, a local broadcast reporting
 * its result (loaded, not loaded, expanded, saved or error) is sent.
 * <p/>
 * 2. The current status of the service, including the reason of a failure,
 * is kept in shared preferences, and this can be queried by the app
 * if need be.
 */
public class Audioplayer_1585019325_ba7045f1f8_PlaylistManager extends IntentService {
    /**
     * Exposed through getActionPrefix. The extra keys below use their own literal prefix rather
     * than this one, so senders and receivers must match those exact strings.
     */
    private static final String ACTION_BASE          = "com.talnora.example.mp3.Audioplayer_1585019325_ba7045f1f8" + ".PlaylistManager.";
    private static final String ACTION_LOAD          = ACTION_BASE + "action.LOAD";
    private static final String ACTION_CANCEL        = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_EXPAND        = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE          = ACTION_BASE + "action.SAVE";
    private static final String EXTRA_FILENAME       = "com.talnora.example.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.talnora.example.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS         = "com.talnora.example.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID    = "com.talnora.example.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BCAST_BASE           = "com.talnora.example.mp3.Audioplayer_1585019325_ba7045f1f8" + ".PlaylistManager.broadcast.";
    private static final String BCAST_PLAYLIST_LOADED                  = BCAST_BASE + "PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED               = BCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_ERROR                             = BCAST_BASE + "ERROR";
    /**
     * Built from BCAST_BASE, so despite its name this is a broadcast action sent after a save, not
     * a request action.
     */
    private static final String ACTION_PLAYLIST_SAVED                   = BCAST_BASE + "PLAYLIST_SAVED";
    private static final String SHARED_PREFS_NAME                       = "com.talnora.example.mp3.Audioplayer_1585019325_ba7045f1f8" + ".PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance; setCurrentPlaylist and getCurrentPlaylist
     * give the app access, and the expand and save branches read it.
     */
    private static       Playlist     sCurrentPlaylist;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile     PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible there. Only onStartCommand writes it, and only to
     * true.
     */
    private volatile     boolean        cancelled;
    private volatile     Playlist.PlaylistLoader   playlistStore;
    private volatile     Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is given to IntentService for its worker thread.
     */
    public Audioplayer_1585019325_ba7045f1f8_PlaylistManager() {
        super("Audioplayer_1585019325_ba7045f1f8_PlaylistManager");
    }

    /**
     * Creates and returns an Intent to load the playlist file with
     * the given name, whatever its age.
     *
     * @param context context the service is started from
     * @param fileName name of the playlist file
     * @return a new load {@link Intent}
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 makes loadPlaylist skip the age check, overriding the 24-hour default
        // that onHandleIntent applies when this extra is absent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019325_ba7045f1f8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when loading succeeds and the file is young enough;
     * otherwise returns null, with the status telling why. If the loader reports cancellation or
     * an error without throwing, no status is set here and the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return playlist; 
        }
        try {
            // Taken before load runs, so time spent reading the file does not add to the
            // playlist's age.
            final long now = System.currentTimeMillis();
	        playlistStore.load(this, fileName);
	        if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
		            // How old is it, in milliseconds?
		        final long playlistAge =
		                now - playlistStore.timestamp;
		        // Age is measured against the loader's timestamp. Example: timestamp 10:00, now
		        // 10:30 gives 1,800,000 ms, within the 86,400,000 ms default, so FRESH. A negative
		        // age (timestamp in the future) counts as STALE unless the limit is 0 or less.
		        if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
		            playlist = playlistStore.buildPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            // AudioService hears only about fresh playlists; stale ones are not built.
		            AudioService.onPlaylistLoaded(playlist);
		        } else {
		            setStatus(PlaylistStatus.STALE);
		        }
	        }
        } catch (FileNotFoundException e1) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the playlist status stored for the given context.
     *
     * @param context of particular Activity/application
     * @return PlaylistStatus (can be FRESH, STALE, LOADING, EXPANDING, etc.)
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        // Returns UNKNOWN when nothing has been stored yet. setStatus always stores an enum
        // name(), so valueOf maps it back; a string that is no constant name would make valueOf
        // throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, 
                PlaylistStatus.UNKNOWN.name()));               
        }
        return status;
    }

    /**
     * @return prefix of this service's intent actions
     */
    public static String getActionPrefix() {
    	return ACTION_BASE;
    }

    /**
     * Plain static write with no locking; the worker thread calls it before sending the loaded or
     * expanded broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist){
        sCurrentPlaylist = playlist;
    }

    /**
     * Synchronously saves the given Playlist
     * @param playlistToSave playlist to save
     * @param file name of the file to save to
     */
    private void savePlaylist(Playlist playlistToSave, String file) {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING and an
        // error broadcast. Assigning the loader to playlistStore while status is SAVING keeps
        // onDestroy from marking it cancelled.
        if (playlistToSave != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlistToSave);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
            return;
        }
        
        if (playlistStore == null){
            return;
        }

        // Success sets SAVED and broadcasts the file name; an IOException sets ERROR_SAVING and
        // sends an error broadcast instead.
        try {
        	playlistStore.save(this, file);
        	setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(file);
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		} 
    }
    
    /**
     * The field is set before persisting, so a broadcast sent right after carries the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREFS_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String file) {
        // Create an Intent to broadcast to the application.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * commit writes synchronously on the worker thread, so the stored status is already updated
     * when the following broadcast arrives and a receiver calls readStatus.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences mPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (mPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        if (editor == null) {
            return;
        }            
        editor.putString(name, status.name());
        editor.commit();
    }
    
     /**
      * The status name lets receivers tell apart load, expand, save and cancellation failures;
      * file and playlist id are added only when non-null.
      */
     private void broadcastError(String file, String playlistId) {
        // Create an Intent to broadcast to the application.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (file != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, file);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);            
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper mplayer) {
        return readStatus(mplayer) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper mplayer) {
        final PlaylistStatus status = readStatus(mplayer);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper mplayer) {
        final PlaylistStatus status = readStatus(mplayer);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * All broadcasts depend on this manager, so it must exist before onHandleIntent runs;
     * IntentService handles intents only after onCreate.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Clean up.
     */
    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled by setting its state directly, except while
        // saving. The expander is cancelled through its own method.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() ||
                playlistStore.isRunning()){
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {            
            if (expander.isPending() ||
                expander.isRunning()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Entry point. Will be called for each action in the queue.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so an empty name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // One hour is 3,600,000 ms, so without the extra the limit is 86,400,000 ms (24
                // hours).
                int someHours = 60 * 60 * 1000;
                final long maxAgeMilliSecs =
                intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLIS,
                        24 * someHours);
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(file, maxAgeMilliSecs);
                // Checked after loading returns, this overrides any result: even a loaded playlist
                // is dropped, the status becomes CANCELLED_LOADING, and an error broadcast is
                // sent. An expander left cancelled by an earlier expand also counts.
                if (cancelled ||
                    (playlistStore != null && playlistStore.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    // Cleanup happens in onDestroy()
                    // and current status should be cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                    return;
                }
                // The not-loaded broadcast carries the status: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader stopped without throwing.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                	if (playlist != null) {
                        // Create an Intent to broadcast to the application.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, file);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the stored current playlist; with none, it fails with
                // ERROR_EXPANDING and no file or id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand =
                		(Playlist)sCurrentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist returnedPlaylist = null;
                // Id of the playlist that is being expanded
                final String currentPlaylistId = playlistToExpand.id;
                // Each resource id defaults to 0 when its extra is absent; 0 names no resource, so
                // getStringArray would throw Resources.NotFoundException.
                int filesResId =
                    intent.getIntExtra(
                            "com.talnora.example.mp3.PlaylistManager.extra.FILES_RES_ID",
                            0);
                int titlesResId =
                    intent.getIntExtra(
                            "com.talnora.example.mp3.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                int descriptionsResId =
                    intent.getIntExtra(
                            "com.talnora.example.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                int trackTypesResId =
                    intent.getIntExtra(
                            "com.talnora.example.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null file also passes this check, since "".equals(null) is false; saving is
                // then attempted and savePlaylist rejects the null name with ERROR_SAVING.
                if (!"".equals(file)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                        "com.talnora.example.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                } 
                // Cancellation is checked before any resource is read, so no expander is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    // Expand now and don't forget to set each of these param values!
                    final Resources resources = getResources();
                    if (resources != null) {
	                    // The expander takes the id and name of the playlist being expanded, and
	                    // author, artwork, description and genre are copied so the rebuilt
	                    // playlist keeps them. The arrays go to addTracks in the order files,
	                    // titles, descriptions, track types.
	                    this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
	                    if (this.expander != null) {
	                    	final String[] trackMetadata[] = new String[4][];
		                    trackMetadata[0] = resources.getStringArray(filesResId);
		                    trackMetadata[1] = resources.getStringArray(titlesResId);
		                    trackMetadata[2] = resources.getStringArray(descriptionsResId);
		                    trackMetadata[3] = resources.getStringArray(trackTypesResId);
		                    expander.author = playlistToExpand.author;
		                    expander.artwork = playlistToExpand.artwork;
		                    expander.description = playlistToExpand.description;
		                    expander.genre = playlistToExpand.genre;
		                    returnedPlaylist = expander.addTracks(
		                            trackMetadata[0],
		                            trackMetadata[1],
		                            trackMetadata[2],
		                            trackMetadata[3]
		                        ).build();
	                    }
                    }
                }
                // A cancel arriving during build wins over a returned playlist, which is then
                // discarded.
                if (this.expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (returnedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                	setStatus(PlaylistStatus.EXPANDED);
		            // AudioService receives the original playlist, while the stored current
		            // playlist becomes the rebuilt one below.
		            AudioService.onPlaylistExpanded(playlistToExpand);

					if (returnedPlaylist != null) {
						// Create an Intent to broadcast to the application.
		                final Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BCAST_BASE + 
				                "PLAYLIST_EXPANDED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                setCurrentPlaylist(returnedPlaylist);
		                broadcastIntent.putExtra(
		                        EXTRA_PLAYLIST_ID, returnedPlaylist.id);
		                broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving writes the rebuilt playlist, so the status then moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
					    savePlaylist(returnedPlaylist, file);
				    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns SAVING into ERROR_SAVING and sends
                // an error broadcast.
                setStatus(PlaylistStatus.SAVING);
            	savePlaylist(
	                (Playlist)sCurrentPlaylist, 
	                intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cleanup in onDestroy()
            }
        } // intent != null
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
		// cancel can reach work running on the worker thread. It flags cancellation, cancels the
		// loader and expander, and stops the service, which leads to onDestroy; the intent is
		// still handed to super, which queues it.
		if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
    		stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
}
