package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talnora.deddy.mp3.Playlist.PlaylistExpander;
import com.talnora.deddy.mp3.Playlist.PlaylistLoader;
import com.talnora.deddy.mp3.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audioplayer_1585019325_d5e7531f25_PlaylistManager builds and manages Playlists. It holds the
 * "current" loaded Playlist, which can be accessed through its static
 * interface (ie., the current Playlist can be accessed without
 * intent messaging or binding if so desired).
 */
public class Audioplayer_1585019325_d5e7531f25_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which differs, so
     * build every key from its matching constant.
     */
    private static final String ACTION_PREFIX =
        "com.talnora.deddy.mp3.Audioplayer_1585019325_d5e7531f25.PlaylistManager.";
    private static final String EXTRA_PREFIX =
        "com.talnora.deddy.mp3.PlaylistManager.";
    
    /** intent action: load playlist */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** intent action: save playlist */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** intent action: expand playlist */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** intent action: cancel playlist load/save/expansion */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String PREFS_PREFIX = "com.talnora.deddy.mp3.";
    static final String PREFS_PLAYLIST_MANAGER =
            PREFS_PREFIX + "Audioplayer_1585019325_d5e7531f25.PlaylistManager";

    /**
     * Preferences key whose value is a PlaylistStatus name() string, written by saveStatus and
     * parsed back by getStatus.
     */
    static final String PREFS_STATUS = "STATUS";

    /** max file age extra (optional, defaults to 1 day, in millisecs) */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /** filename extra (required) */
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    /** files res id extra (required to expand playlist) */
    public static final String EXTRA_FILES_RES_ID = 
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** titles res id extra */
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** descriptions res id extra */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** track types res id extra */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /** save after playlist expansion? (optional, defaults to false) */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /** playlist id extra */
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries status.name(); receivers can turn it back into a PlaylistStatus with valueOf.
     */
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";

    /** intent broadcast: playlist loaded */
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** intent broadcast: playlist not loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** intent broadcast: playlist saved */
    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** intent broadcast: loading, expanding or saving failed or was cancelled */
    public static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    /** intent broadcast: playlist expanded */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so it is shared by every instance of this service and readable through
     * getCurrentPlaylist without binding.
     */
    private static Playlist currentPlaylist = null;

    /**
     * onStartCommand runs on the main thread while onHandleIntent runs on the IntentService worker
     * thread, so these fields are volatile for cross-thread visibility.
     */
    private volatile boolean cancelled;         // if true, cancel any loading/saving/expanding
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader activeLoader;
    private volatile PlaylistExpander activeExpander;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    public Audioplayer_1585019325_d5e7531f25_PlaylistManager() {
        super(Audioplayer_1585019325_d5e7531f25_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even after this service
     * has stopped. valueOf throws IllegalArgumentException for a stored name that is no longer a
     * PlaylistStatus constant, so renaming constants affects stored values.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        // trig: extract status from Audioplayer_1585019325_d5e7531f25_PlaylistManager preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN without calling valueOf.
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /** get the Audioplayer_1585019325_d5e7531f25_PlaylistManager action prefix */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** create a load intent for this service */
    static Intent createLoadIntent(Context c, String filename) {
        // Intents built here always carry a max age of 0. The one-day default in onHandleIntent
        // applies only to load intents that omit the extra.
        Intent loadIntent = new Intent(ACTION_LOAD, null,
            c, Audioplayer_1585019325_d5e7531f25_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // a max age of 0 disables the file age check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the built playlist, or null when the file is stale, missing or unreadable. It also
     * returns null when the loader reports loaded or loading after open; in that case the status
     * is left as it was.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        // trig: load playlist from file
        Playlist currentPlaylist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        activeLoader = new PlaylistLoader();
        if (activeLoader == null) return currentPlaylist;
            
        // FileNotFoundException is a subclass of IOException, so its catch must stay ahead of the
        // IOException catch.
        try {
            // trig: check playlist file age
            long now = System.currentTimeMillis();
            activeLoader.load(this, filename);
            if ((!activeLoader.isCancelled()) &&
                (!activeLoader.hasError())) {
                long age = (now - activeLoader.timestamp);
                if (maxAge > 0L) {
                    // A negative age means timestamp lies after now. Example: maxAge 86400000 (one
                    // day) and timestamp 25 hours ago gives age 90000000, which is over the limit,
                    // so the status is STALE and the result is null.
                    if ( (age < 0) || (age > maxAge) ) {
                        // trig: mark playlist status as STALE
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return currentPlaylist;
                    }
                }

                // trig: build current playlist from tracklist file
                currentPlaylist = activeLoader.buildPlaylist(this);
                status = PlaylistStatus.FRESH;
                setStatus(status);

                // trig: hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(currentPlaylist);
            }
        } catch (FileNotFoundException ex) {
            // trig: file not found
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
        } catch (IOException ex) {
            // trig: IO exception
            ex.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
        }
        
        return currentPlaylist;
    }

    /**
     * On success this sets SAVED and broadcasts the filename. A null playlist, a null or empty
     * filename, or an IOException sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        // trig: save playlist to file
        if ( (playlist == null) || 
             (filename == null) || "".equals(filename) ) {
            // trig: mark playlist status as ERROR_SAVING
            setStatus(PlaylistStatus.ERROR_SAVING);
            // trig: broadcast playlist error
            broadcastError(filename, null);
            return;
        }

        // trig: mark playlist status as SAVING
        setStatus(PlaylistStatus.SAVING);
        
        // trig: create playlist saver
        activeLoader = new PlaylistLoader(playlist);
        if (activeLoader == null) return;
        
        try {
            // trig: save playlist to file
            activeLoader.save(this, filename);
            
            // trig: mark playlist status as SAVED
            setStatus(PlaylistStatus.SAVED);
            // trig: broadcast playlist saved
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            // trig: IO exception
            ex.printStackTrace();
            // trig: mark playlist status as ERROR_SAVING
            setStatus(PlaylistStatus.ERROR_SAVING);
            // trig: broadcast playlist error
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so static readers see the new status as soon as this returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // trig: save status to Audioplayer_1585019325_d5e7531f25_PlaylistManager preferences
        SharedPreferences prefs = getSharedPreferences(
                PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The field feeds broadcasts from this instance, and the preference feeds the static getStatus
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        // trig: record the playlist status and persist it
        this.status = status;
        saveStatus(PREFS_STATUS, this.status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        // trig: broadcast playlist saved
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The broadcast carries the current status field, so callers must call setStatus first. A null
     * filename or id is simply left out.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        // trig: broadcast an error carrying the current status
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() {
        // trig: called when IntentService is first created
        super.onCreate();
        // Every broadcast goes through this field, and it stays null until onCreate has run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader is left alone, so a save in progress is not marked
     * CANCELLED. The expander is cancelled whenever it is busy or running.
     */
    @Override
    public void onDestroy() {
        // trig: called when IntentService is destroyed
        if ( (status != PlaylistStatus.SAVING) &&
             (activeLoader != null) &&
             (activeLoader.isPending() || activeLoader.isRunning()) ) {
            activeLoader.state = State.CANCELLED;
        }
        if ( (activeExpander != null) &&
             (activeExpander.isPending() || activeExpander.isRunning()) ) {
            activeExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * IntentService calls this on one worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        /* The given Intent is examined to determine which
         * service action to take:
         * - load a playlist,
         * - expand the current playlist,
         * - save the current playlist.
         * Cancellation is handled in onStartCommand.
         */
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // trig: mark playlist status as LOADING
                setStatus(PlaylistStatus.LOADING);
                // trig: "load playlist" service action requested
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent. An explicit 0
                // disables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  86400000L); // one day
                // trig: load playlist from file
                if ( (filename == null) || "".equals(filename) ) {
                    // trig: mark playlist status as ERROR_LOADING
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // trig: broadcast playlist error
                    broadcastError(filename, null);
                    return;
                }
                // The cancellation test below runs only after this returns. A cancel during
                // loading discards the result, and CANCELLED_LOADING replaces whatever status
                // loadPlaylist set.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // trig: service action cancelled?
                if ( cancelled ||
                     ((activeLoader != null) && activeLoader.isCancelled()) ||
                     ((activeExpander != null) && activeExpander.isCancelled()) ) {
                    // trig: mark playlist status as CANCELLED_LOADING
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // trig: broadcast playlist loading error
                    broadcastError(filename, null);
                    return;
                }

                // trig: is there a valid playlist?
                if (playlist != null) {
                    // trig: broadcast playlist loaded
                    if (playlist != null) {
                        // The current playlist is replaced before this broadcast is sent, so a
                        // receiver calling getCurrentPlaylist finds the new one.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // save the loaded playlist
                        Audioplayer_1585019325_d5e7531f25_PlaylistManager.setCurrentPlaylist(playlist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    // trig: broadcast "playlist not loaded"
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point status is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // trig: mark playlist status as EXPANDING
                setStatus(PlaylistStatus.EXPANDING);
                // trig: "expand playlist" service action requested
                // trig: expand playlist using the given resources
                Playlist inputPlaylist = Audioplayer_1585019325_d5e7531f25_PlaylistManager.getCurrentPlaylist();
                // Expansion always starts from the static current playlist, so a load must have
                // set it first.
                if (inputPlaylist == null) {
                    // trig: mark playlist status as ERROR_EXPANDING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // trig: broadcast playlist error
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so that error broadcasts carry the input playlist's
                // id.
                final String playlistId = inputPlaylist.id;
                Playlist playlist = null;
                // An absent extra gives 0, and that value is passed to getStringArray as it is.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename reaches
                // savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpansion = "".equals(filename)? false:
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // trig: service action cancelled?
                if (cancelled) {
                    // trig: mark playlist status as CANCELLED_EXPANDING
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // trig: broadcast playlist error
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else {
                    if (inputPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            activeExpander =
                                new PlaylistExpander(inputPlaylist.id,
                                                     inputPlaylist.name);
                            if (activeExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // expand input playlist resources
                                activeExpander.sourceId = inputPlaylist.sourceId;
                                activeExpander.sourceName = inputPlaylist.sourceName;
                                activeExpander.source = inputPlaylist.source;
                                activeExpander.sortOrder = inputPlaylist.sortOrder;
                                playlist = activeExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // trig: service action cancelled?
                if ( ((activeExpander != null) && activeExpander.isCancelled()) ) {
                    // trig: mark playlist status as CANCELLED_EXPANDING
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // trig: broadcast playlist error
                    broadcastError(null, playlistId);
                    return;
                }

                // trig: is there a valid playlist?
                if (playlist != null) {
                    // trig: mark playlist status as EXPANDED
                    setStatus(PlaylistStatus.EXPANDED);
                    // trig: notify the audio service of the expanded input playlist
                    AudioService.onPlaylistExpanded(inputPlaylist);
                    // trig: broadcast playlist expanded
                    if (playlist != null) {
                        // As with loading, the current playlist is replaced before the broadcast
                        // is sent.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // save the expanded playlist
                        Audioplayer_1585019325_d5e7531f25_PlaylistManager.setCurrentPlaylist(playlist);

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    
                    // Saving runs after the EXPANDED broadcast and overwrites that status with
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpansion) {
                        // trig: save playlist to file
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // trig: mark playlist status as ERROR_EXPANDING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // trig: broadcast playlist error
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // trig: mark playlist status as SAVING
                setStatus(PlaylistStatus.SAVING);
                // trig: "save playlist" service action requested
                // trig: save current playlist to file
                Playlist currentPlaylist =
                    Audioplayer_1585019325_d5e7531f25_PlaylistManager.getCurrentPlaylist();
                // This saves the static current playlist. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // trig: cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Cancellation is handled here rather than in onHandleIntent because intents are queued. A
     * CANCEL handled there would run only after the current work had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // trig: called when IntentService onStartCommand is called
        if ( (intent != null) &&
             (ACTION_CANCEL.equals(intent.getAction())) ) {
            // trig: "cancel playlist load/save" service action requested
            // set cancellation flag
            cancelled = true;
            
            if (activeLoader != null) {
                activeLoader.state = State.CANCELLED;
            }
            if (activeExpander != null) {
                activeExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the playlist shared by all instances and by static readers.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1585019325_d5e7531f25_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
