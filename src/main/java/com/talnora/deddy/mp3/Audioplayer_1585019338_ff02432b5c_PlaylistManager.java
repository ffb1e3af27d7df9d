/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every state change goes through setStatus,
 * which keeps the status in a field and also in shared preferences, so the static query helpers
 * can read it from any context. The static currentPlaylist holds the most recently loaded or
 * expanded playlist, and it is what the expand and save actions work on. A cancel request is
 * caught in onStartCommand before it is queued, and it is passed to the running job through
 * volatile flags.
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

public class Audioplayer_1585019338_ff02432b5c_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ name begins with the string returned by getActionPrefix, while
     * the EXTRA_ keys use a shorter prefix, so senders and receivers must be changed together.
     */
    private static final String ACTION_LOAD = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * setStatus writes this preferences file and key pair and readStatus reads it, so the two must
     * stay matched.
     */
    private static final String PREFS_FILE_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader or saver for the current job and is replaced on every load and save;
     * onStartCommand and onDestroy may mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Static, so it outlives any one service instance; the two success broadcasts replace it, and
     * callers read or set it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The broadcast methods copy this field's name into EXTRA_STATUS, so it must be set before
     * they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1585019338_ff02432b5c_PlaylistManager() {
        super("Audioplayer_1585019338_ff02432b5c_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is loaded however old it
     * is; a load intent without this extra would default to one day instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1585019338_ff02432b5c_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the built playlist, or null when the loader was cancelled, reported an error, or the
     * file was stale, missing or unreadable. Only the last three cases set a status here. On
     * success it also notifies AudioService but leaves currentPlaylist unchanged; that happens
     * when the loaded broadcast is sent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasError()) {
                    long age = now - storage.timestamp;

                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit, so the status becomes STALE and null
                    // is returned. A timestamp later than now gives a negative age, which is also
                    // treated as stale.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        //The file is too old to be loaded
                        PlaylistStatus newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);

                        return playlist;
                    }

                    playlist = storage.buildPlaylist(this);

                    PlaylistStatus newStatus = PlaylistStatus.FRESH;
                    setStatus(newStatus);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex) {
                PlaylistStatus newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus status = readStatus(ctx);
        result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus status = readStatus(ctx);
        result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus status = readStatus(ctx);
        result = status == PlaylistStatus.EXPANDING;

        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a string that is not a constant name; setStatus avoids this by storing name().
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = ctx.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if ((null != settings) && settings.contains(PREFS_STATUS))
            result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. Otherwise the status moves from SAVING to SAVED with a saved broadcast, or to
     * ERROR_SAVING if an IOException is thrown.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!filename.equals(""))) {
            PlaylistStatus newStatus = PlaylistStatus.SAVING;
            setStatus(newStatus);

            // onDestroy does not cancel this saver while the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.save(this, filename);

                newStatus = PlaylistStatus.SAVED;
                setStatus(newStatus);

                broadcastPlaylistSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // setStatus must come first, because broadcastError reports the current status
                // field.
                broadcastError(filename, null);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, which is safe because onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load or expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isRunning() || storage.isPending()))
                storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        long maxAgeMillis;
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                PlaylistStatus newStatus = PlaylistStatus.LOADING;
                setStatus(newStatus);

                playlist = null;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without a max age extra is limited to 86,400,000 ms, which is 24
                // hours.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((filename == null) || (filename.equals(""))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel can arrive through onStartCommand during the load, and this check
                    // runs before the result is examined, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built. A null result is sent as
                    // PLAYLIST_NOT_LOADED, carrying STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING when the loader reported an error without throwing.
                    if (cancelled || ((storage != null) && storage.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else
                        broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
                setStatus(newStatus);

                // Expansion always starts from the shared currentPlaylist. Without one, the error
                // broadcast carries neither a filename nor a playlist id.
                playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Callers must supply all four array resource ids, because getStringArray throws
                // Resources.NotFoundException for an id that does not resolve.
                int cityNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still reads the flag, and if
                // the flag is set, savePlaylist later reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        : false;

                // A cancel that arrived before this job started stops it before any resources are
                // read.
                if (cancelled) {
                    newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] cityNamesStrings = resources.getStringArray(cityNamesResId);
                            String[] audioTitlesStrings = resources.getStringArray(audioTitlesResId);
                            String[] audioDescriptionsStrings = resources.getStringArray(audioDescriptionsResId);
                            String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
                            // The expander inherits the folder, artist, album and genre of the
                            // current playlist, so the added tracks share them.
                            expander.folderPath = playlist.folderPath;
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.genre = playlist.genre;
                            expandedPlaylist = expander.addTracks(cityNamesStrings, audioTitlesStrings,
                                    audioDescriptionsStrings, trackTypesStrings).build();
                        }
                    }
                }

                // A cancel may also arrive while build() is running, and it is checked before
                // success, so a cancelled expansion is never broadcast as expanded.
                if ((expander != null) && expander.isCancelled()) {
                    newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    newStatus = PlaylistStatus.EXPANDED;
                    setStatus(newStatus);
                    // AudioService receives the source playlist, while the next broadcast carries
                    // the expanded one and stores it as currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    // Saving runs after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                PlaylistStatus newStatus = PlaylistStatus.SAVING;
                setStatus(newStatus);

                // currentPlaylist stays null until a load, an expansion or setCurrentPlaylist
                // provides one, and a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancellation except for a save in
                // progress.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus(PREFS_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME,
                                                                MODE_PRIVATE);

        if (null != settings) {
            final SharedPreferences.Editor editor = settings.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call right after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent completedIntent = new Intent();
            completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is published before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            completedIntent.putExtra(EXTRA_FILENAME, filename);
            completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(completedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent completedIntent = new Intent();
            completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(completedIntent);
        }
    }

    /**
     * The filename and playlist id extras are left out when they are null, while the status name
     * is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        errorIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent completedIntent = new Intent();
        completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(completedIntent);
    }

    /**
     * Returns the shared leading part of the ACTION_ and BROADCAST_ names, which lets receivers
     * recognise this service's intents.
     */
    public static String getActionPrefix() {
        return "com.talnora.deddy.mp3.Audioplayer_1585019338_ff02432b5c.PlaylistManager.";
    }

}
