/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * picking each job by the intent's action, and reports each outcome as a local broadcast. The
 * current playlist sits in a static field shared by every instance. A successful load or expand
 * replaces it, and expand and save both work on it, so a load (or setLoadedPlaylist) must come
 * first. Progress is kept as a PlaylistStatus in a volatile field and also committed to shared
 * preferences, where the static helpers read it without a running service. Cancel requests are
 * caught in onStartCommand on the main thread, so they reach a job that is already running.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1585019332_63dfe0e196_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and read through getLoadedPlaylist. It stays null
     * until a load or expand succeeds or setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The fields below are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent it is never reset, so any later load or expand in the same
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each action and broadcast string starts with the value getActionPrefix() returns; the extra
     * keys use a different prefix.
     */
    public static final String ACTION_LOAD = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";

    /**
     * The status is stored in this preferences file under PREF_STATUS, as the enum constant's
     * name.
     */
    private static final String PREFS_FILE = "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return "com.talnora.deddy.mp3.Audioplayer_1585019332_63dfe0e196.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later expand and save intents operate on.
     */
    static void setLoadedPlaylist(final Playlist p) {
        Audioplayer_1585019332_63dfe0e196_PlaylistManager.loadedPlaylist = p;
    }

    /**
     * The string names the worker thread. The in-memory status starts as UNKNOWN, but the
     * persisted value is left unchanged until setStatus runs.
     */
    public Audioplayer_1585019332_63dfe0e196_PlaylistManager() {
        super("Audioplayer_1585019332_63dfe0e196_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any saved playlist is accepted.
     * An intent that lacks the extra gets a one-day limit instead.
     */
    static Intent buildLoadIntent(final Context ctx, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1585019332_63dfe0e196_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works whether or not the
     * service is running. It returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    /**
     * The field is set before persisting, and the error and not-loaded broadcasts copy the field's
     * name into EXTRA_STATUS, so setStatus must run before those broadcasts.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        persistStatus(PREF_STATUS, s);
    }

    /**
     * commit() writes synchronously on the worker thread, so a receiver that calls readStatus
     * after the next broadcast sees the new value.
     */
    private void persistStatus(final String prefName, final PlaylistStatus s) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(prefName, s.name());
                ed.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, each with one preferences lookup.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is marked cancelled by setting its state directly, except while
     * status is SAVING, because the loader then holds the playlist being written. The expander is
     * cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore sets
     * its flags while onHandleIntent may still be busy with an earlier job. The cancel intent is
     * still passed on and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the saved one is loaded without cancel or error and is young
     * enough, and it sets FRESH in that case. With a one-day limit (86,400,000 ms), a file saved 2
     * hours ago (age 7,200,000) is FRESH; one saved 25 hours ago gets STALE and null. A timestamp
     * later than now gives a negative age, which is also STALE unless the limit is 0 or less. On
     * cancel or loader error, status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist p = null;

        // A new loader per load, published in the field so onStartCommand and onDestroy can cancel
        // it.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasError()) {
                    final long ageInMillis = now - loader.timestamp;
                    // A non-positive max age accepts a saved playlist of any age
                    if(maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
                        p = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before loadedPlaylist is updated, which happens later in
                        // broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, which omits the filename when it is null. On success it returns early, so the
     * trailing error path runs only on failure.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if(p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING stops onDestroy from cancelling this
            // write.
            loader = new Playlist.PlaylistLoader(p);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch(final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit defaults to one day.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

                if(filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built. The expander check sees one
                    // left from an earlier expand in this instance.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if(p != null) {
                        broadcastPlaylistLoaded(p, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Captured once, so a concurrent setLoadedPlaylist does not change the playlist
                // that this expansion copies its id, name and metadata from.
                final Playlist meta = loadedPlaylist;
                if(meta != null) {
                    final String playlistId = meta.id;
                    // Missing IDs default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist p = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, meta.id);
                        return;
                    } else if(meta != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            expander = new Playlist.PlaylistExpander(meta.id, meta.name);
                            if(expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = meta.author;
                                expander.creationTime = meta.creationTime;
                                expander.description = meta.description;
                                expander.modified = meta.modified;
                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Rechecked after building, since onStartCommand or onDestroy may have
                    // cancelled the expander while it ran.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service callback receives the playlist as it was before expansion,
                        // while the broadcast below publishes the expanded one as loadedPlaylist.
                        AudioService.onPlaylistExpanded(meta);
                        broadcastPlaylistExpanded(p);
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or ERROR_SAVING.
                        if(save) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // With no loaded playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist p, final String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Published before sending, so a receiver calling getLoadedPlaylist gets this playlist.
        loadedPlaylist = p;
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        resultIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
    	final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist p) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the shared playlist with the expanded one before receivers are notified.
        loadedPlaylist = p;
        resultIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and id are added only when non-null.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }
}
