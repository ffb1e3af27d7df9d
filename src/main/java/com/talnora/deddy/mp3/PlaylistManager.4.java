/*
 * Background service that loads, expands and saves a playlist on its worker thread, driven by
 * intents whose actions share PREFIX. onHandleIntent dispatches each action and records progress
 * through setStatus, which sets the volatile field and also commits the status name to private
 * shared preferences; the static getStatus helpers read it from there through any ContextWrapper.
 * Results and failures go out as local broadcasts. The last loaded or expanded playlist is held in
 * the static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist has to
 * come first. Cancel is acted on in onStartCommand on the main thread, where it flags the loader
 * and builder and stops the service.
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
    /**
     * Prefix shared by action and broadcast names and returned by getActionPrefix; the extra keys
     * below use their own fixed namespace instead.
     */
    private static final String PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019339_3e623fbd3a.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * fileLoader and expander are volatile because onStartCommand and onDestroy read them on the
     * main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.FileLoader fileLoader;
    private volatile Playlist.Builder expander;

    /**
     * Set only by a cancel intent; no shown code clears it, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Status of this instance; the static helpers read the persisted copy, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static String statusPrefFileName = "com.talnora.deddy.mp3.Audioplayer_1585019339_3e623fbd3a.PlaylistManager";
    private static String statusPref = "STATUS";
    /**
     * Process-wide playlist, replaced on a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("Audioplayer_1585019339_3e623fbd3a_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a load request with max age 0, which loadPlaylist treats as no age limit, so the file
     * is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileNameInput) {
        Intent I = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        I.putExtra(FILENAME, fileNameInput);
        I.putExtra(MAX_AGE_MILLISECS, 0L);
        return I;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(statusPrefFileName, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(statusPref)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(statusPref, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read only the persisted status, so they need no running service and reflect
     * the last setStatus of any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While not saving, a loader that is pending or running is flagged cancelled through its
        // state; during a save the loader is left alone.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            // Mark the loader as cancelled
            fileLoader.state = Playlist.FileLoader.State.CANCELLED;
        }
        // The builder is cancelled whenever it is pending or running, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // With the extra absent the 24-hour default is 86,400,000 ms; createLoadIntent
                // always supplies 0.
                String fileName = intent.getStringExtra(FILENAME);
                // Default to 24 hours
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name fails with ERROR_LOADING before any loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation overrides the result: even a loaded playlist is dropped and
                // reported as CANCELLED_LOADING. expander can still hold a builder from an earlier
                // expand on this instance.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or a failed loader,
                // which leaves the status at LOADING; the STATUS extra lets receivers tell these
                // apart.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS, status.name());
                    broadcastIntent.putExtra(FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so later expand and save
                        // requests act on this playlist; the status stays FRESH from loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME, fileName);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist with tracks read from four string-array
                // resources whose ids arrive in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist, playlist2;

                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                playlist2 = null;
                // An absent id extra yields 0, and getStringArray throws
                // Resources.NotFoundException for an id that matches no resource, so callers
                // supply all four.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(FILENAME);
                // Saving afterwards needs the flag and a name that is not empty; a null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = (!"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder takes id and title, and then description, category,
                        // creator and artwork, from the current playlist; only the tracks come
                        // from the resource arrays.
                        expander = new Playlist.Builder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.creator = playlist.creator;
                            expander.artwork = playlist.artwork;
                            // A null result from build leads to ERROR_EXPANDING below.
                            playlist2 = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the builder while it was building discards the result as
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist2 != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Update playlist on audio service
                    AudioService.updatePlaylist(playlist);
                    if (playlist2 != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist becomes the expanded playlist before the optional save.
                        currentPlaylist = playlist2;
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist2.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in this same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist2, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Every failure path reports through this single action. Receivers read STATUS to learn which
     * failure occurred, and FILENAME or PLAYLIST_ID when the caller knew them.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the playlist through a new FileLoader that also replaces the field, so a cancel
     * intent that arrives during the save flags this loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.FileLoader(playlist);
        if (fileLoader == null) {
            return;
        }
        try {
            fileLoader.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Loads the file and then judges its age, computed as now minus the loader's timestamp. With
     * maxAge above 0, a negative age or one above maxAge gives STALE and a null result. Example:
     * with maxAge 86,400,000, a timestamp 90,000,000 ms old is STALE, and one 3,600,000 ms old
     * becomes FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        fileLoader = new Playlist.FileLoader();
        if (fileLoader == null) {
            return null;
        } else {
            try {
                // now is taken before load, so time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                Playlist playlist = null;
                fileLoader.load(this, fileName);
                // A cancelled or failed loader returns null without changing the status.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // Loading was cancelled or failed
                } else {
                    long playlistAge = now - fileLoader.timestamp;
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is created and handed to AudioService.
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Set playlist on audio service
                        AudioService.setPlaylist(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Log
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Every status change is also persisted with commit, which writes synchronously, so the static
     * helpers see it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Also persist it
        persistStatus(statusPref, status);
    }

    private void persistStatus(String statusPref, PlaylistStatus status) {
        // The parameter shadows the static statusPref, and the only caller passes that same key.
        SharedPreferences sharedPref = getSharedPreferences(statusPrefFileName, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(statusPref, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    // Mark the loader as cancelled
                    fileLoader.state = Playlist.FileLoader.State.CANCELLED;
                }
                // After flagging the loader and the builder, stopSelf is called without a start
                // id, so the service stops even if requests are still queued, and onDestroy
                // follows.
                if (expander != null) {
                    expander.cancel();
                }
                // Actually quit the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
