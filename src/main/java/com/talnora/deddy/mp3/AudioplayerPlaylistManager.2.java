/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Cancel requests
 * skip that queue: onStartCommand handles them on the main thread by setting volatile flags and
 * cancelling the live loader or expander. Every status change is written to SharedPreferences, so
 * other components can query progress through the static readStatus helpers. The playlist being
 * worked on lives in the static currentPlaylist, which a successful load replaces and which expand
 * reads and then replaces with the expanded copy.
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

public class AudioplayerPlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.example.mp3.Audioplayer_1585019326_74e0d0d80b.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared prefix of every action and broadcast name; getActionPrefix returns it to outside
     * code.
     */
    private static final String ACTION_PREFIX = "com.example.mp3.Audioplayer_1585019326_74e0d0d80b.PlaylistManager.";

    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    private static final String FILENAME_EXTRA = "com.example.mp3.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.example.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.example.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.example.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.example.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.example.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.example.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.example.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.example.mp3.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives any single service instance; callers reach it through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by updateStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader, expander and cancelled are volatile because onStartCommand changes them on the main
     * thread while onHandleIntent may be running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf needs the stored text to be an exact
     * constant name, which holds because saveStatus writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            lastStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return lastStatus;
    }

    /**
     * These helpers read the persisted value, so they report the last status written by any
     * service run, not only a run that is still active.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent aimed at this service; the caller must still start the service
     * with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, AudioplayerPlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        // 0 loads the playlist regardless of its age
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return loadIntent;
    }

    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1585019326_74e0d0d80b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every outcome is sent through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // carrying no filename extra for null.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the null test because a cancelled load also
                // returns null; this way it is reported as CANCELLED_LOADING rather than as not
                // loaded. An expander left from an earlier expand in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(STATUS_EXTRA, status.name());
                    errorIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist sees the new one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(FILENAME_EXTRA, filename);
                    loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so the rest of this branch works on one playlist even though
                // the static field is replaced further down.
                final Playlist currentPlaylist = AudioplayerPlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // All four array ids must be supplied. A missing one defaults to 0, and
                // Resources.getStringArray throws NotFoundException for it.
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                boolean save = false;
                // Saving is requested only for a non-empty filename. A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                }

                Playlist newPlaylist = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the author, cover art, description and options of
                        // the current playlist, so the built playlist keeps them and gains the
                        // tracks from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = currentPlaylist.author;
                            expander.coverArt = currentPlaylist.coverArt;
                            expander.description = currentPlaylist.description;
                            expander.options = currentPlaylist.options;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrived while tracks were being added takes precedence over a
                // built playlist, so that result is discarded.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // The local variable still holds the playlist as it was before expansion, so
                    // AudioService receives that one. The static field is switched to the expanded
                    // playlist only afterwards.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    AudioplayerPlaylistManager.currentPlaylist = newPlaylist;
                    expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // The save runs after the expanded broadcast, so receivers hear about the
                    // expansion before SAVING or SAVED is reported.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = AudioplayerPlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // savePlaylist handles a null playlist or filename by reporting ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, because savePlaylist reuses this field for the
        // writer; a write in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the file, then decides whether the playlist is fresh by its age. Example: with the
     * one-day default of 86,400,000 ms, a timestamp written two hours ago gives an age of
     * 7,200,000, which passes, so the result is FRESH. A timestamp later than now gives a negative
     * age, which is STALE unless maxAgeMillisecs is 0 or less. A cancelled or failed read sets no
     * status and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The current time is captured before the read, so time spent reading does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // maxAgeMillisecs <= 0 will always load playlist regardless of age
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null) {
                updateStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a loader used as a writer and stores it in the shared loader field,
     * which onDestroy checks. Success persists SAVED and broadcasts the filename; an IOException
     * persists ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored value in step. commit writes synchronously, so the new status
     * is readable through readStatus as soon as this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so callers must call updateStatus before
     * this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
}
