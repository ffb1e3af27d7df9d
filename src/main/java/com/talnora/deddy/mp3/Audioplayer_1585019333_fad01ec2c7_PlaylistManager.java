/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and keeps the shared current playlist in a static field. onHandleIntent sends LOAD,
 * EXPAND and SAVE actions to loadPlaylist, the expander and savePlaylist. Each step goes through
 * setStatus, which records the status in a volatile field and in private SharedPreferences, so the
 * static getStatus helpers can read it from any context. Results go out as LocalBroadcastManager
 * broadcasts, and error broadcasts carry the last status set. CANCEL is handled in onStartCommand
 * on the main thread, which flags the running loader or expander and stops the service.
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

public class Audioplayer_1585019333_fad01ec2c7_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so setStatus must run before them. It is volatile because onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander are replaced on each load, save or expand. They are volatile so that
     * onStartCommand and onDestroy, on the main thread, can flag whichever one the worker thread
     * is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances. EXPAND and SAVE work on it, and a successful LOAD
     * or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the status persisted by setStatus, so callers outside the service see the last
     * recorded step. With no stored key it returns UNKNOWN. The stored string must be a
     * PlaylistStatus constant name, because valueOf throws for any other string.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                ctx.getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1585019333_fad01ec2c7_PlaylistManager() {
        super(Audioplayer_1585019333_fad01ec2c7_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return "com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.";
    }

     /**
      * The intent carries a maximum age of 0, which makes loadPlaylist skip the staleness check. A
      * LOAD intent without that extra falls back to the one-day default read in onHandleIntent.
      */
     static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent result =  new Intent("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.action.LOAD",
                null, ctx, Audioplayer_1585019333_fad01ec2c7_PlaylistManager.class);

        result.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return result;
    }

    /**
     * Runs on the worker thread. When the loader is cancelled or reports an error it returns null
     * and leaves the status at LOADING. Otherwise it builds the playlist, marks it FRESH and
     * notifies AudioService; callers tell these outcomes apart by the status and the loader state.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;

                    // A positive limit rejects both old and future timestamps. For example, with a
                    // limit of 86400000 and a timestamp 90000000 ms before now, the age of
                    // 90000000 exceeds the limit, so the status becomes STALE and null is
                    // returned. A limit of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    result = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so listeners
                // can tell the two apart from the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without writing anything. A successful save sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the saving loader in the field exposes it to onDestroy, which leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the status is stored before the worker thread moves on and
     * getStatus elsewhere can see it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted value match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The STATUS extra is the current field value, so callers set the failing status first. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed. The loader
        // is left as is while the status is SAVING.
        if (!(status == PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // When the intent has no age extra, the maximum age defaults to 86400000 ms, one day.
            // An empty or missing filename fails at once with ERROR_LOADING.
            if ("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
                final long maxAge =
                        intent.getLongExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation can come from the CANCEL flag or from a loader or expander already
                // marked cancelled. Either way the outcome is CANCELLED_LOADING with an error
                // broadcast instead of a loaded or not-loaded result.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (!(loader != null && loader.isCancelled()) &&
                        !(this.expander != null && expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes the shared current playlist before
                            // listeners are sent its id, so a receiver calling getCurrentPlaylist
                            // gets it.
                            currentPlaylist = playlist;

                            i.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // A null result that was not cancelled goes out as PLAYLIST_NOT_LOADED
                        // with the status loadPlaylist left. That status can be STALE, NOT_FOUND
                        // or ERROR_LOADING, or LOADING when the loader reported an error.
                        Intent i = new Intent();
                        i.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist call;
                // without one it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterwards = false;

                Playlist playlist = null;
                Playlist base = currentPlaylist;
                String playlistId;
                String filename;
                int filesResId;
                int titlesResId;
                int descsResId;
                int typesResId;

                if (base != null) {
                    playlistId = base.id;
                    // Resource id extras default to 0 when missing.
                    filesResId =
                            intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId =
                            intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId =
                            intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId =
                            intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                    // that is not empty. A missing filename still passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterwards = !"".equals(filename) &&
                            intent.getBooleanExtra("com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                } else if (base != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the base id and path and copies the base's
                        // folder and source fields. It then appends tracks from four string
                        // arrays, read from resources using the ids in the intent.
                        expander = new Playlist.PlaylistExpander(base.id, base.basePath);
                        if (expander != null) {
                            String [] files = res.getStringArray(filesResId);
                            String [] titles = res.getStringArray(titlesResId);
                            String [] descriptions = res.getStringArray(descsResId);
                            String [] trackTypes = res.getStringArray(typesResId);

                            expander.folderId = base.folderId;
                            expander.source = base.source;
                            expander.sourceName = base.sourceName;
                            expander.sourceType = base.sourceType;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander is checked for cancellation after building, because onStartCommand
                // may cancel it while addTracks runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified with the base playlist, and the expanded playlist
                    // then replaces the shared current one.
                    AudioService.onPlaylistExpanded(base);

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        i.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // The save runs on the same worker thread after the EXPANDED broadcast, so
                    // listeners see EXPANDED before SAVING or SAVED.
                    if (saveAfterwards) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the shared current playlist; a null current playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME"));
            } else if("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker thread is still busy with an earlier intent instead of waiting
        // behind it. The CANCEL intent is still passed to super, and onHandleIntent later ignores
        // it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.talnora.deddy.mp3.Audioplayer_1585019333_fad01ec2c7.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
