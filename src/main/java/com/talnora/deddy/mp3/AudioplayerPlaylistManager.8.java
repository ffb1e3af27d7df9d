/*
 * Background IntentService that loads, expands and saves playlists one request at a time and
 * reports each outcome through local broadcasts. LOAD, EXPAND and SAVE intents run in turn in
 * onHandleIntent on the worker thread. A CANCEL intent is caught earlier in onStartCommand on the
 * main thread, which flags cancellation and cancels the current loader or expander. The result of
 * a load or expand is kept in the static lastPlaylist, and later EXPAND and SAVE requests work
 * from it. Each status change is also written to private SharedPreferences, and the static
 * isLoading, isSaving and isExpanding helpers read it from there.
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

public class AudioplayerPlaylistManager extends IntentService
{

    /**
     * Prefixes every action string and names the preferences file, so senders, receivers and
     * getStatus must all use these same constants.
     */
    private static final String PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019333_b556c9599b.PlaylistManager.";
    private static final String PREFS_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019333_b556c9599b.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.extra.";
    public static String getPrefix() { return PREFIX; }

    // Actions for Broadcasts sent by the PlaylistManager

    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    // Actions for Intents sent to the PlaylistManager

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Extras for Intents and Broadcasts sent by/to the PlaylistManager

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Preference key under which the current PlaylistStatus name is stored.
     */
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader; 	// used by load and save operations
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here clears this flag once a CANCEL sets it. A later LOAD on the same instance
     * therefore reports CANCELLED_LOADING, and a later EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with other classes through
     * setLastPlaylist and getLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public AudioplayerPlaylistManager()
	{
		// The name given to the worker thread.
		super("Audioplayer_1585019333_b556c9599b_PlaylistManager");
	}

    static Intent newLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // With a max age of 0 the file's age is never checked; an intent without this extra falls
        // back to one day in onHandleIntent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 = no checking; >0 = max age in milliseconds
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it returns whatever the
     * service last committed, which may be left over from an earlier run.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        };

        return status;
    }

    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Saves the playlist into a file
     * @param playlist the playlist to save
     * @param filename the name of the file to save the playlist into
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        boolean error = (playlist == null ||
                filename == null || "".equals(filename));
        if (!error)
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so that onDestroy and onStartCommand can see it.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                // An IOException here falls through to the ERROR_SAVING path below, and the error
                // broadcast carries the filename.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Only pending or running load work and expansion
        // are cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status)
    {
        // Keeps the in-memory copy, which broadcasts read, and the persisted copy, which the
        // static status queries read, in step.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, so the stored status is updated before any
                // broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the current status name, such as ERROR_LOADING or CANCELLED_EXPANDING, so
        // receivers can tell which step failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * Handles intents sent to PlaylistManager
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms) when the extra is missing. newLoadIntent
                // always sets it to 0.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day

                // A null or empty filename skips the load and leaves this block, ending in
                // ERROR_LOADING.
                error: {
                    if (filename != null && !"".equals(filename))
                    {
                        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                        // Cancellation is checked after the load returns. A CANCEL flag, a
                        // cancelled loader or a cancelled expander each override a successful load
                        // and report CANCELLED_LOADING.
                        if (!cancelled &&
                                ((loader == null || !loader.isCancelled()) &&
                                        (expander == null || !expander.isCancelled())))
                        {
                            // A null result keeps the status loadPlaylist set. Example: a file two
                            // days old with the one-day default becomes STALE, so
                            // PLAYLIST_NOT_LOADED goes out with STATUS=STALE. If the loader
                            // failed, the status stays LOADING.
                            if (playlist != null)
                            {
                                // Send PLAYLIST_LOADED broadcast

                                // Save the newly loaded playlist

                                if (playlist != null)
                                {
                                    final Intent loadedIntent = new Intent();
                                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // lastPlaylist is replaced before the broadcast goes out, so
                                    // receivers calling getLastPlaylist see the new playlist. The
                                    // status stays FRESH, as set by loadPlaylist.
                                    lastPlaylist = playlist;
                                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(loadedIntent);
                                }
                            }
                            else
                            {
                                final Intent notLoadedIntent = new Intent();
                                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                                broadcastManager.sendBroadcast(notLoadedIntent);
                            }
                            return;
                        }
                        else
                        {
                            // Cancelled

                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }
                    }
                    break error; // error loading
                }
                // Oops, error loading
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the playlist as it was when this request was handled, whatever the last
                // load or expand left there.
                final Playlist compactPlaylist = lastPlaylist;
                // With no lastPlaylist nothing is expanded, and the branch ends with
                // ERROR_EXPANDING and an error broadcast that carries neither filename nor id.
                if (compactPlaylist != null)
                {
                    final String playlistId = compactPlaylist.id;

                    // Each missing extra becomes 0, which names no resource. The four ids must
                    // name string-array resources for getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. With SAVE_AFTER_EXPANDING true, the save
                    // is then attempted and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        // Cancelled before we got here
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.id);
                    }
                    else if (compactPlaylist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(
                                    compactPlaylist.id, compactPlaylist.name);
                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the playback state (current track, repeat mode, position,
                                // shuffle) so the expanded playlist resumes where the compact one
                                // was.
                                expander.currentTrack = compactPlaylist.currentTrack;
                                expander.repeatMode = compactPlaylist.repeatMode;
                                expander.currentPosition = compactPlaylist.currentPosition;
                                expander.shuffle = compactPlaylist.shuffle;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancellation during expand overrides its result, and nothing is broadcast
                    // as expanded.
                    if (expander != null && expander.isCancelled())
                    {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Report back to listeners

                        final Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        // AudioService is given the compact playlist, before lastPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(compactPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // A later SAVE request now writes the expanded playlist.
                            lastPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        // Save expanded playlist

                        if (saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast. The status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Oops, error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // No playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last load or expand left in lastPlaylist. If that is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist
     * @param filename the name of the file to load playlist from
     * @param maxAgeMillisecs maximum age of the file in millisecs (used to determine
     *  if the playlist file is stale vs never expires); 0 = never expires (no checks are made)
     * @return the playlist or null if playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is read before loading, so the file's age is measured from when this
                // request started.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure the status is left unchanged and null is returned.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Cancelled or failed; no playlist
                }
                else
                {
                    // Good pickup

                    // Check the playlist file age
                    long playlistFileAgeMillisecs = currentTimeMillisecs - loader.timestampMillis;
                    // Example: the time is 1,000,000 ms and the file timestamp is 900,000 ms, so
                    // the age is 100,000 ms. That is fresh under a one-day maximum. A negative
                    // age, meaning a timestamp in the future, also counts as stale. A maximum of 0
                    // skips the check.
                    if (maxAgeMillisecs > 0 &&
                            (playlistFileAgeMillisecs < 0 || playlistFileAgeMillisecs > maxAgeMillisecs))
                    {
                        // Playlist file is either too old or invalid
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about playlists accepted as fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException notfound)
            {
                // Caught ahead of the general IOException handler, of which it is a subclass, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Cancels pending loading and expanding work and stops the service
     * when a CANCEL intent arrives
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Runs on the main thread while the worker may still be inside a load or expand.
                // The flag and the cancelled states are what the worker's later checks look for.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes to the superclass, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, because an EXPAND request may go on to save the
        // expanded playlist.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
