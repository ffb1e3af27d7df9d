/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each outcome
 * is reported as a local broadcast, and a PlaylistStatus is recorded both in a field and in
 * private shared preferences. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader, EXPAND builds a playlist from four string-array resources through a
 * PlaylistExpander, and SAVE writes the current playlist. The loaded or expanded playlist is kept
 * in a static field that other classes read and set. CANCEL is acted on in onStartCommand, which
 * marks the flag, the loader and the expander so a running request can see it, while static
 * helpers let callers check progress by reading the stored status.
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
     * Shared by every instance of the service and by callers of getCurrentPlaylist and
     * setCurrentPlaylist. A successful LOAD or EXPAND replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread; volatile, so reads on the main thread in onDestroy see the
     * worker's latest write.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the request in progress, kept in fields so onStartCommand and
     * onDestroy can mark them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays set for every later request this
     * instance handles.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public AudioplayerPlaylistManager() {
        // Names the worker thread that IntentService uses to run onHandleIntent.
        super("Audioplayer_1585019332_6873509e95_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a readable file is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
        intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or when
     * the loader was cancelled or failed. Stale, missing and unreadable each record their own
     * status, while a cancelled or failed loader leaves the status the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before reading, so age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    // A limit of 0 or less skips the check. With the default 86400000 ms, a file
                    // modified 25 hours ago gives an age of 90000000 and is STALE. A lastModified
                    // in the future gives a negative age and is STALE too.
                    if (maxAgeMilliSecs > 0l) {
                        if (age < 0l || age > maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // The playlist is built only on this path, and AudioService is told after the
                    // status becomes FRESH.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                }
            } catch (final FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus through any context, and returns UNKNOWN when
     * nothing is stored. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the action and broadcast strings used in this class.
     */
    public static String getPrefix() {
        return "com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes to SAVING and then to SAVED before PLAYLIST_SAVED is sent, or to ERROR_SAVING on
     * IOException, with an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so a CANCEL can reach the save, while onDestroy leaves it
            // alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field read by broadcastError and onDestroy and
     * the stored copy read by the static queries agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is taken from the field at send time, so callers set the status before calling this.
     * A null filename or playlistId is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These queries read the persisted status, so they reflect the last request handled even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut short: the loader is marked cancelled only when the status
        // is not SAVING and the loader is still loading or saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // cancel the loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // stop expanding
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
                // Intents without this extra get a limit of 86400000 ms (one day), and
                // createLoadIntent passes 0 to disable the check.
                final long maxAge = intent.getLongExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over a loaded playlist: even a successful load
                    // is reported as CANCELLED_LOADING when the flag, the loader or the expander
                    // is cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // notify that the playlist has been loaded
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // notify that an attempt to load the playlist has been made
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS holds what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader failed without an
                            // exception.
                            broadcastIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist. With none, the request
                // ends as ERROR_EXPANDING and the broadcast carries no ids.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each array id defaults to 0, which names no resource, so callers must send
                    // all four.
                    final int filesResource = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResource = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResource = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResource = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty name. A null filename passes this test
                    // and is then turned down by savePlaylist with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point skips building the expander
                    // altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand runs, so a CANCEL arriving
                            // during expansion can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] audioFileUris = resources.getStringArray(filesResource);
                                final String[] displayTitles = resources.getStringArray(titlesResource);
                                final String[] displayDescriptions = resources.getStringArray(descriptionsResource);
                                final String[] trackTypesStrings = resources.getStringArray(trackTypesResource);
                                expander.description = playlist.description;
                                expander.imageUri = playlist.imageUri;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(audioFileUris, displayTitles, displayDescriptions, trackTypesStrings).toPlaylist();
                            }
                        }
                    }
                    // The expander's own flag is checked after expanding, so a cancel during
                    // expansion is reported as CANCELLED_EXPANDING even if a playlist was
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified with the source playlist, and the static
                            // playlist is then replaced by the expanded one before
                            // PLAYLIST_EXPANDED is sent.
                            AudioService.playlistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                // notify that the playlist has been expanded
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs last, after the broadcast, and moves the status on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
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
            } else if ("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static playlist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talnora.deddy.mp3.Audioplayer_1585019332_6873509e95.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which applies its own cancellation
                // checks to the loader and expander.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent,
        // where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
