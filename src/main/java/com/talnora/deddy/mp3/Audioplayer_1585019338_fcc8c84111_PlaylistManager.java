/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist file, expanding
 * the current playlist with tracks taken from string-array resources, and saving a playlist to a
 * file. onHandleIntent dispatches on the intent action. Each step records a PlaylistStatus both in
 * a volatile field and in shared preferences, so other components can poll it through the static
 * helpers without binding to the service. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The static currentPlaylist links the steps: a successful
 * load or expand replaces it, and expand and save read it. Cancel intents are acted on in
 * onStartCommand as soon as they arrive.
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

public class Audioplayer_1585019338_fcc8c84111_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_LOADING = "com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
    private static final String PLAYLISTMANAGER_PREFS_KEY = "com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager";
    private static final String PLAYLISTMANAGER_STATUS_PREFS_KEY = "STATUS";
    /**
     * Static, so it outlives each service instance and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist while the service is stopped.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the status last written to preferences; broadcastError and the not-loaded broadcast
     * read this field, so it must be set before they run.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread between steps.
     */
    private volatile boolean cancelled;

    /**
     * The string names the worker thread; status starts as UNKNOWN in memory only, since nothing
     * is written to preferences until the first setStatus.
     */
    public Audioplayer_1585019338_fcc8c84111_PlaylistManager() {
        super("Audioplayer_1585019338_fcc8c84111_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, instead of the
     * 86400000 ms (24 hour) default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019338_fcc8c84111_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the loader finished without cancellation or error and
     * the stored timestamp is within maxAgeMillis. The loader is kept in the field before loading
     * starts so that onStartCommand or onDestroy can cancel it mid-load. A cancelled or failed
     * load returns null without changing the status, which stays LOADING from the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        long now;
        PlaylistStatus errorStatus;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try
        {
            now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasError()))
            {
                // Example: with maxAgeMillis 86400000 and a timestamp two hours old, age is
                // 7200000 and the playlist is FRESH; a timestamp in the future gives a negative
                // age, which is STALE unless maxAgeMillis is 0 or less.
                long age = now - playlistLoader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
                {
                    Playlist playlist = playlistLoader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent replaces
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            return null;
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported as NOT_FOUND and not printed; every other IOException
            // becomes ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return null;
    }

    /**
     * Reads the persisted status rather than the instance field, so any context in the app can
     * check progress even when no service instance exists; a status never stored reads as UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS_KEY, 0);
        if ((preferences != null) && (preferences.contains(PLAYLISTMANAGER_STATUS_PREFS_KEY)))
            storedStatus = PlaylistStatus.valueOf(preferences.getString(PLAYLISTMANAGER_STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    public static String getPreferencesName()
    {
        return PLAYLISTMANAGER_PREFS_KEY + ".";
    }

    /**
     * Lets other components supply the playlist that ACTION_EXPAND and ACTION_SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, before any I/O. Otherwise the playlist is wrapped in a fresh loader that is kept
     * in the field, and either SAVED with a saved broadcast or ERROR_SAVING with an error
     * broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader exists so that onDestroy, which skips cancelling the
        // loader while the status is SAVING, leaves the save running.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and the preference is committed synchronously, so a poller sees
     * the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus(PLAYLISTMANAGER_STATUS_PREFS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes the value before returning, unlike apply, so the status is on disk before any
     * broadcast that follows.
     */
    private void storeStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences preferences = getSharedPreferences(PLAYLISTMANAGER_PREFS_KEY, 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so callers call setStatus first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the next two compare against the persisted status, so they reflect whichever
     * step most recently stored one.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus storedStatus = getStatus(wrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus storedStatus = getStatus(wrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcaster must exist before any broadcast; onCreate runs before onStartCommand and
     * onHandleIntent.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is still pending or running is marked cancelled unless a save is in progress,
     * while an active expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                // Checked after loading, so a cancel that arrives while loading discards any
                // result and reports CANCELLED_LOADING instead of loaded or not loaded.
                if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced only on a successful load; a failed load
                        // leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, playlistFilename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                    return;
                } else if (playlist == null) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcaster.sendBroadcast(intent1);
                    return;
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // The source is read once into a local, so a setCurrentPlaylist call from
                    // another thread cannot change it partway through expanding.
                    Playlist sourcePlaylist = currentPlaylist;
                    if (sourcePlaylist != null) {
                        playlist = null;
                        String playlistId = sourcePlaylist.id;
                        // Missing resource ids default to 0 and are passed unchanged to
                        // getStringArray.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // A save follows only when the flag is set and the filename is not empty;
                        // a null filename passes this test, and savePlaylist then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = (!"".equals(savePlaylistFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylist.id);
                            playlist = null;
                            return;
                        } else if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            playlist = null;
                            if (resources != null) {
                                // The new playlist keeps the source's id and name and copies its
                                // author, description, category and source, then gets tracks built
                                // from the four parallel arrays.
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.category = sourcePlaylist.category;
                                    playlistExpander.source = sourcePlaylist.source;

                                    Playlist expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

                                    playlist = expandedPlaylist;
                                }
                            }
                        }
                        // Cancellation is checked after building, so a cancel during addTracks or
                        // build discards the expanded playlist.
                        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, and only afterwards is
                            // currentPlaylist replaced with the expanded one for the broadcast.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction("com.talnora.deddy.mp3.Audioplayer_1585019338_fcc8c84111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent1.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intent1);
                            }
                            // The save runs after the expanded broadcast, so receivers hear of the
                            // expansion before the save result.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, savePlaylistFilename);
                            return;
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    } else {
                        // With no current playlist there is nothing to expand, so the error
                        // broadcast carries neither a filename nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // If currentPlaylist is null, savePlaylist turns this SAVING straight into
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        return;
                    }
                    // Cancelling is handled in onStartCommand
                    if (ACTION_CANCEL_LOADING.equals(action));

                }

            }
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before IntentService queues it, so a
     * cancel takes effect while earlier work is still in progress. It raises the flag, marks the
     * current loader cancelled, cancels the expander, and asks the system to stop the service,
     * which leads to onDestroy. The cancel intent is still passed on to be queued, and
     * onHandleIntent takes no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL_LOADING.equals(intent.getAction())))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
