/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names are built below. Each step
 * records a PlaylistStatus in the volatile field and in SharedPreferences, so other components can
 * poll it through getStatus and the isLoading/isSaving/isExpanding helpers without binding to the
 * service. A successful load or expand stores the result in the static currentPlaylist, which
 * later EXPAND and SAVE requests read, so a load has to succeed first. Cancellation arrives on the
 * main thread in onStartCommand and reaches the worker through the volatile cancelled flag and the
 * loader and expander objects.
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

public class Audioplayer_1585019333_96c6fa9c5f_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onDestroy and the broadcast helpers, hence
     * volatile; setStatus mirrors the same value into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and not cleared anywhere in this class, so it stays true for the
     * remaining requests this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; only the two success broadcasts and
     * setCurrentPlaylist assign it.
     */
    private static Playlist currentPlaylist; 
    /**
     * Assigned in onCreate, so the broadcast helpers depend on onCreate having run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    private static final String PACKAGE_NAME =
        "com.talnora.deddy.mp3.";
    /**
     * Also names the SharedPreferences file that holds the status, and is the root of each action
     * string; for example, ACTION_LOAD is PREFS_NAME + ".action.LOAD".
     */
    private static final String PREFS_NAME =
        PACKAGE_NAME + "Audioplayer_1585019333_96c6fa9c5f.PlaylistManager";
    public static final String BROADCAST_STATUS_KEY = "STATUS";

    private static String ACTION_PREFIX() {
        return PREFS_NAME + ".";
    }
    private static String ACTION_BROADCAST_PREFIX() {
        return ACTION_PREFIX() + "broadcast.";
    }

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        ACTION_BROADCAST_PREFIX() + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_BROADCAST_PREFIX() + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        ACTION_BROADCAST_PREFIX() + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        ACTION_BROADCAST_PREFIX() + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR =
        ACTION_BROADCAST_PREFIX() + "ERROR";

    public static final String ACTION_LOAD =
        ACTION_PREFIX() + "action.LOAD";
    public static final String ACTION_EXPAND =
        ACTION_PREFIX() + "action.EXPAND";
    public static final String ACTION_SAVE =
        ACTION_PREFIX() + "action.SAVE";
    public static final String ACTION_CANCEL =
        ACTION_PREFIX() + "action.CANCEL";

    // extra keys for intents
    public static final String EXTRA_PREFIX =
        PACKAGE_NAME + "PlaylistManager.";
    /**
     * Extra keys use a separate prefix from the actions, so EXTRA_STATUS_KEY is
     * "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS".
     */
    public static final String EXTRA_STATUS_KEY =
        EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_KEY =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * This one key carries the source file of a load, the target of a save, the optional save
     * target after expanding, and the file named in result broadcasts.
     */
    public static final String EXTRA_BG_POOL_FILENAME_KEY =
        EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID_KEY =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID_KEY =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID_KEY =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID_KEY =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID_KEY =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING_KEY =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1585019333_96c6fa9c5f_PlaylistManager()
    {
        super("Audioplayer_1585019333_96c6fa9c5f_PlaylistManager");
    }

    /**
     * Builds a LOAD request addressed explicitly to this service class.
     */
    static Intent createLoadIntent(Context context,
            String filename)
    {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1585019333_96c6fa9c5f_PlaylistManager.class);
        intent.putExtra(EXTRA_BG_POOL_FILENAME_KEY, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, overriding the one-day
        // default that onHandleIntent applies when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_KEY, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that exists while status is SAVING was created by savePlaylist, so it is left
        // alone; only a pending or running load loader is marked cancelled, and the expander is
        // cancelled through its own method.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() ||
                    loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() ||
                    expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // SAVE queued after a LOAD sees the playlist that the load installed.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_BG_POOL_FILENAME_KEY);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_KEY, 86400000L); // one day
                setStatus(PlaylistStatus.LOADING);
                // A missing or empty filename fails at once with status ERROR_LOADING, which
                // broadcastError copies into the intent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Success needs a non-null playlist and no cancellation from the flag, the
                    // loader or an earlier expander; broadcastPlaylistLoaded then makes it the
                    // current playlist.
                    if (playlist != null && !cancelled &&
                            (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null playlist without cancellation keeps whatever status loadPlaylist
                        // set, such as STALE or NOT_FOUND, and that status name goes out in the
                        // not-loaded broadcast.
                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding works on the playlist left by an earlier load or expand; without one
                // it ends in ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // Each resource ID defaults to 0 when absent; all four must name string-array
                    // resources for getStringArray to return arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
                    String savePlaylistAfterExpandingFilename = intent.getStringExtra(EXTRA_BG_POOL_FILENAME_KEY);
                    // Saving afterwards needs the flag and a filename other than the empty string;
                    // a null filename still passes here and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpanding =
                        !("".equals(savePlaylistAfterExpandingFilename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
                    // A cancel received earlier ends the request before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new expander is published in the volatile field before
                                // tracks are added, so a cancel arriving during addTracks can
                                // reach it.
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypeKeys = res.getStringArray(trackTypesResId);
                                    // Reads the volatile field once so every setter and the build
                                    // below act on the same expander object.
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    currentExpander.description = basePlaylist.description;
                                    currentExpander.artwork = basePlaylist.artwork;
                                    currentExpander.author = basePlaylist.author;
                                    currentExpander.genre = basePlaylist.genre;
                                    playlist = currentExpander.addTracks(files, titles, descriptions, trackTypeKeys).build();
                                }
                            }
                        }
                    }
                    // Checked after build because a cancel from onStartCommand or onDestroy may
                    // land while addTracks runs; a cancelled result is discarded even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told with the base playlist; the expanded playlist
                            // becomes current only inside broadcastPlaylistExpanded on the next
                            // line.
                            AudioService.onPlaylistExpanded(basePlaylist);
                            broadcastPlaylistExpanded(playlist);
                            // Runs after the expanded broadcast, so the saved file holds the
                            // playlist just installed as current.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(playlist, savePlaylistAfterExpandingFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_BG_POOL_FILENAME_KEY);
                // Saves whatever getCurrentPlaylist returns; a null playlist or a missing filename
                // yields ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the loader and expander cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component with a context, even
     * when the service is not running. valueOf needs the stored text to match a constant name,
     * which saveStatus keeps by writing status.name(); with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            if (preferences.contains(BROADCAST_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(preferences.getString(BROADCAST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist; 
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1585019333_96c6fa9c5f_PlaylistManager.currentPlaylist = currentPlaylist; 
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Uses a fresh loader kept in the field so cancellation can reach it while load runs. If the
     * loader reports cancellation or an error without throwing, this returns null and leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Age is measured from a time taken before load against the loader's
                    // timestamp; with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the
                    // limit is exceeded and the result is STALE with null. A timestamp in the
                    // future gives a negative age and is also stale.
                    final long ageInMillis = timeNow - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                            (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                       setStatus(PlaylistStatus.STALE);
                       return null;
                    }
                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent broadcasts
                    // it and stores it as current.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, which is why onDestroy skips
     * loader cancellation while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, then writes the name to preferences with a synchronous commit, so
     * getStatus from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(BROADCAST_STATUS_KEY, status);
    }

    /**
     * Stores the playlist as current before sending, so receivers that call getCurrentPlaylist see
     * it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_BG_POOL_FILENAME_KEY, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist so receivers can tell STALE, NOT_FOUND and
        // ERROR_LOADING apart.
        broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
        broadcastIntent.putExtra(EXTRA_BG_POOL_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_BG_POOL_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The status is always included; filename and id are added only when non-null, so receivers
     * must check for each.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_BG_POOL_FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode getStatus reads.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
