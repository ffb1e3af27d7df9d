/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. A load reads a playlist file, can
 * reject it as stale, and keeps the result in a static field. An expand adds tracks from four
 * string-array resources to that playlist, replaces it and may save it, while a save writes the
 * kept playlist to a file. Each status change goes both to a volatile field and to shared
 * preferences, where static helpers read it. Cancel requests are caught on the main thread in
 * onStartCommand.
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
    /**
     * Common prefix for the action, broadcast and preference names; the extra keys in the static
     * block do not use it.
     */
    private static final String PACKAGE_NAME;
    static final String ACTION_LOAD;
    static final String ACTION_EXPAND;
    static final String ACTION_SAVE;
    static final String ACTION_CANCEL;
    static final String EXTRA_PLAYLIST_ID;
    static final String EXTRA_FILE_NAME;
    static final String EXTRA_FILES_RES_ID;
    static final String EXTRA_TITLES_RES_ID;
    static final String EXTRA_DESCRIPTIONS_RES_ID;
    static final String EXTRA_TRACK_TYPES_RES_ID;
    static final String EXTRA_SAVE_AFTER_EXPANDING;
    static final String EXTRA_STATUS;
    static final String EXTRA_MAX_AGE_MILLISECS;
    /**
     * Used when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
     * day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS;
    static final String BROADCAST_PLAYLIST_LOADED;
    static final String BROADCAST_PLAYLIST_NOT_LOADED;
    static final String BROADCAST_PLAYLIST_EXPANDED;
    static final String BROADCAST_PLAYLIST_SAVED;
    static final String BROADCAST_ERROR;
    /**
     * Name of the shared preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME;



    private LocalBroadcastManager broadcastManager;             // Broadcast Manager
    /**
     * Static, so the playlist outlives a single service instance and can be read through
     * getLoadedPlaylist. A load or expand replaces it before its success broadcast.
     */
    private static Playlist loadedPlaylist;                     // Playlist loaded
    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;            // Playlist loader
    private volatile Playlist.PlaylistExpander expander;        // Playlist expander
    /**
     * In-memory copy of the last status; broadcastError sends it and onDestroy checks it, while
     * the preference copy serves other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // Playlist Operation Status
    /**
     * Set by a cancel request and checked between the steps of a load or expand.
     */
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        // The name given here becomes the name of the IntentService's worker thread.
        super("Audioplayer_1585019331_23b95e74c7_PlaylistManager");
    }

    /**
     * Mengembalikan intent untuk operasi load.
     *
     * @param context     Context
     * @param fileName    Nama file yang berisi playlist
     * @return            Intent
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // A max age of 0 turns off the age check in loadPlaylist, so a load started this way
        // accepts a file of any age.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILE_NAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Memuat file playlist
     *
     * @param fileName      Nama file playlist
     * @param maxAgeMillis  Usia maksimum dalam milisecs. Jika file lebih tua,
     *                      playlist tidak dimuat.
     * @return              {@link Playlist} jika berhasil diload, null jika gagal.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader is created for each call and kept in the field, so a cancel request can
        // reach it while load runs.
        this.loader = new Playlist.PlaylistLoader();     // loader tidak static
        if (this.loader != null) {
            try {
                long currentTimestamp = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // If the loader was cancelled or failed, no status is set here and null is
                // returned; onHandleIntent then chooses between CANCELLED_LOADING and the
                // not-loaded broadcast.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Usia file dalam milisecs
                    long fileAge = currentTimestamp - this.loader.timestamp;
                    // A maxAgeMillis of 0 or less skips the check. Otherwise a negative age (a
                    // timestamp in the future) or an age above the limit counts as stale. For
                    // example, with the one-day default a file stamped 25 hours ago has age
                    // 90,000,000 > 86,400,000, so the result stays null.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // Stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only this branch builds a playlist, and it is handed to AudioService
                        // after the status becomes FRESH.
                        playlist = this.loader.buildPlaylist(this);
                        // Fresh
                        setStatus(PlaylistStatus.FRESH);
                        // Set active playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error, and that
                // status travels in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * Mengembalikan playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been written; mode 0 is MODE_PRIVATE.
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored string is an enum name written by writeStatusPref, so valueOf maps it
                // back to the constant.
                newStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return newStatus;
    }

    public static String getPrefix() {
        // Equals PACKAGE_NAME followed by ".PlaylistManager.", that is, PREFS_NAME plus a dot,
        // written out as a literal.
        return "com.talnora.deddy.mp3.Audioplayer_1585019331_23b95e74c7.PlaylistManager.";
    }

    /**
     * Mengeset playlist yang diload
     *
     * @param playlist  Playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that the next expand or save request will work on.
        loadedPlaylist = playlist;
    }

    /**
     * Save playlist ke file.
     *
     * @param playlist Playlist
     * @param fileName Nama file untuk menyimpan
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips writing and falls through to the
        // ERROR_SAVING report below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader built from it, and that loader does the writing.
            // It also replaces the loader field, which onDestroy leaves alone while the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast playlist berhasil disimpan
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from reaching the error report.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both an IOException and invalid input end here; the error broadcast carries the file
        // name but no playlist id.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Mengeset playlist status dan menyimpan perubahan statusnya.
     *
     * @param newStatus Status baru
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcastError sent right afterwards reports the new
        // status.
        this.status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    /**
     * Broadcast playlist saved
     *
     * @param fileName Nama file yang disimpan
     */
    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
        // LocalBroadcastManager delivers only to receivers in this process. The broadcastManager
        // field is set in onCreate, which runs before any intent is handled.
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatusPref(String newStatusKey, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(newStatusKey, newStatus.name());
                // commit writes before returning on the worker thread, so the status is stored
                // before the next step of the request runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error
     *
     * @param fileName Nama file playlist, jika ada
     * @param playlistId Id playlist, jika ada
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This tells receivers why the operation failed, for example ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, so they reflect the last status written by any
        // instance, whether or not the service is still running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get local service broadcaster
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Beri sinyal cancel pada loader dan expander.
        if (this.status != PlaylistStatus.SAVING) {
            // A loader is not flagged while the status is SAVING, so a save in progress can
            // finish; otherwise only a loader that is still loading or parsing is marked
            // cancelled.
            if (this.loader != null && (this.loader.isLoading() || this.loader.isParsing())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the request it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // Beri sinyal cancel pada loader dan expander.
                cancelLoading();
                cancelExpanding();
                // End this service
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancelLoading() {
        if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    private void cancelExpanding() {
        if (this.expander != null) {
            this.expander.cancel();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Loading
                // Mengeset status LOADING state
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                Playlist loadedPlaylist = null;
                // Without the extra, the one-day default applies; createLoadIntent always supplies
                // 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                }
                else {
                    // A missing or empty file name fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation is checked after loading and overrides the result, so a playlist
                // loaded just before a cancel is discarded and not broadcast.
                if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Broadcast Playlist Loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers that call getLoadedPlaylist get this
                        // playlist; the broadcast itself carries only the file name and id.
                        AudioplayerPlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Broadcast Playlist not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example NOT_FOUND, STALE
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding
                // Mengeset status ke EXPANDING state
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the static playlist left by an earlier load or by
                // setLoadedPlaylist; when there is none, the error broadcast carries no id.
                Playlist playlist = loadedPlaylist;
                // Ambil playlist yang sudah diload
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Ambil ids ke resource
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // The caller must supply all four array resource ids; the arrays are passed to the
                // expander's addTracks in the order files, titles, descriptions, track types.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                boolean save = false;
                // A null file name passes this test, so saving can still be requested, and
                // savePlaylist then reports ERROR_SAVING. An empty name turns saving off.
                if (!"".equals(fileName))
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel received before expanding starts ends the request here, before any
                // resource is read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so a cancel request can reach the expander while
                        // addTracks runs. The id, title and copied metadata carry over from the
                        // loaded playlist.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.description = playlist.description;
                            this.expander.annotation = playlist.annotation;
                            this.expander.creator = playlist.creator;
                            this.expander.location = playlist.location;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel during expansion discards the result and leaves
                // the stored playlist unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    // User Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Set proses expanding completed
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        // Broadcast playlist expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist before the broadcast, so receivers and a
                        // later ACTION_SAVE use the expanded version.
                        AudioplayerPlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving starts only after EXPANDED has been broadcast, and its SAVING status
                    // then replaces EXPANDED.
                    if (save) {
                        // Simpan playlist ke file
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    // Indicate error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set saving status
                setStatus(PlaylistStatus.SAVING);

                // Ambil playlist yang sudah diload
                Playlist playlist = loadedPlaylist;
                // savePlaylist sets SAVING again itself; a null stored playlist or a missing or
                // empty name ends in ERROR_SAVING.
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

                // Simpan request
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Ini akan ditangkap di onStartCommand()
            }
        }
    }


    static {
        // Actions, broadcasts and the preference name share PACKAGE_NAME as their prefix, while
        // the extra keys use a separate fixed prefix. Senders must use these constants rather than
        // their own strings.
        PACKAGE_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019331_23b95e74c7";
        // Actions
        ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
        ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
        ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
        ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
        // Extras
        EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_FILE_NAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
        EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
        EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
        // Default parameter values
        DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;       // 24 jam
        // Broadcasts
        BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
        // Default preferences
        PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    }
}
