/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status string kept in private
 * SharedPreferences. onHandleIntent dispatches on the intent action. Loads go through
 * loadPlaylist, expands build a new playlist from string-array resources and may pass it to
 * savePlaylist, and saves pass the static currentPlaylist to savePlaylist. setStatus keeps the
 * volatile status field and the stored preference in step, so the static readStatus helpers can
 * report progress to other components. Cancel intents are acted on in onStartCommand on the main
 * thread, which sets volatile flags that the worker thread checks between steps.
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

public class Audioplayer_1585535305_665da4a9ea_PlaylistManager extends IntentService {
    /**
     * Preference file holding the single STATUS entry, written by setStatus and read by
     * readStatus.
     */
    private static final String SHARED_PREFS_FILENAME = "com.talnora.jdoe.mp3.Audioplayer_1585535305_665da4a9ea.PlaylistManager";
    /**
     * Prefix shared by every action and broadcast name, and also exposed through getPackagePrefix.
     */
    private static final String PACKAGE_PREFIX = "com.talnora.jdoe.mp3.Audioplayer_1585535305_665da4a9ea.PlaylistManager.";

    private static final String ACTION_LOAD =
            PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PACKAGE_PREFIX + "action.CANCEL";

    private static final String STATUS_KEY = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Static, so a playlist loaded or expanded by one service instance stays available to
     * getCurrentPlaylist after the service stops, and to a later expand or save request.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread. Nothing resets it,
     * so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1585535305_665da4a9ea_PlaylistManager() {
        super("Audioplayer_1585535305_665da4a9ea_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so a readable file
     * is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(
            Context context, String fileName) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context,
                Audioplayer_1585535305_665da4a9ea_PlaylistManager.class);
        intent.putExtra(
                "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra(
                "com.talnora.jdoe.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text goes to
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a string that is not a
     * constant name; setStatus stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the built playlist on success and null otherwise. Success sets FRESH and notifies
     * AudioService before returning, while stale, missing and unreadable files set STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled or failed loader returns without touching the
     * status, so it stays at the LOADING that onHandleIntent set.
     */
    private Playlist loadPlaylist(
            String fileName, long maxPlaylistAge) {
        PlaylistStatus loadingStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        // The do-while(false) block lets break jump to the final setStatus, while return skips it.
        do {
            if (loader == null) {
                return playlist;
            }
            try {
                // The time is taken before load runs, so the time spent loading is not counted in
                // the computed age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load leaves the status unchanged
                if (loader.isCancelled() || loader.hasError()) {
                    return playlist;
                }
                final long generatedAt = loader.timestamp;
                final long age = currentTime - generatedAt;
                // Only checked when maxPlaylistAge > 0. For example, now 10000 and timestamp 4000
                // give age 6000, which is STALE for a max of 5000. A negative age, meaning
                // timestamp lies in the future, is also STALE.
                if ((maxPlaylistAge > 0)
                        && ((age < 0) || (age > maxPlaylistAge))) {
                    loadingStatus = PlaylistStatus.STALE;
                    break;
                }
                playlist = loader.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e1) {
                loadingStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadingStatus = PlaylistStatus.ERROR_LOADING;
            }
        } while (false);
        setStatus(loadingStatus);

        return playlist;
    }

    /**
     * A null playlist or a null or empty file name jumps straight to ERROR_SAVING. Otherwise the
     * loader field is replaced with one wrapping the playlist, which onDestroy leaves alone while
     * the status is SAVING. A successful save sends PLAYLIST_SAVED. An IOException falls through
     * to ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        do {
            if ((playlist == null)
                    || (fileName == null)
                    || "".equals(fileName)) {
                break;
            }

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Each change updates both the field and the preference; other components see only the
     * preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(STATUS_KEY, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor ed = sp.edit();
        if (ed == null) {
            return;
        }
        ed.putString(key, status.name());
        // commit runs synchronously on the calling worker thread, so the new status is stored
        // before any broadcast that follows.
        ed.commit();
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra carries the current status field, so callers set the failure status before
     * calling this. A null argument leaves its extra out.
     */
    private void broadcastError(
            String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.talnora.jdoe.mp3.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra(
                    "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(
                    "com.talnora.jdoe.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they work without a reference to a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is left
        // alone when the service is destroyed. An expander that is running or pending is always
        // cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning()
                    || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String intentAction = intent.getAction();
        if (ACTION_LOAD.equals(intentAction)) {
            // LOADING is stored first, so isLoadingOrExpanding reports it for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(
                    "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                            ".FILENAME");
            // The default of 86400000 ms applies only when the extra is absent; createLoadIntent
            // always puts 0.
            final long maxPlaylistAge = intent.getLongExtra(
                    "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                            ".MAX_AGE_MILLISECS",
                    86400000L);
            Playlist p = null;
            do {
                if ((fileName == null)
                        || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    break;
                }
                p = loadPlaylist(
                        fileName, maxPlaylistAge);
                // Any of the three cancel sources outweighs the load result, even a non-null
                // playlist. In that case no loaded broadcast is sent and currentPlaylist keeps its
                // old value.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    break;
                }
                if (p != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before sending, so receivers that call
                    // getCurrentPlaylist get this playlist.
                    currentPlaylist = p;
                    broadcast.putExtra(
                            "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                    ".FILENAME",
                            fileName);
                    broadcast.putExtra(
                            "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                    ".PLAYLIST_ID",
                            p.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // A null playlist with no cancellation sends PLAYLIST_NOT_LOADED with the
                    // status at that moment: NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                    // when the loader reported an error.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                    ".STATUS",
                            status.name());
                    broadcast.putExtra(
                            "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                    ".FILENAME",
                            fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } while (false);
            // Reached through either break: an empty or missing file name (ERROR_LOADING) or a
            // cancellation (CANCELLED_LOADING).
            broadcastError(fileName, null);
        } else if (ACTION_EXPAND.equals(intentAction)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;
            Playlist newPlaylist = null;
            do {
                // Expanding needs a current playlist. Without one the outer block breaks, and the
                // final check reports ERROR_EXPANDING.
                p = currentPlaylist;
                if (p == null) {
                    break;
                }
                String previousPlaylistId = p.id;
                // Each resource id defaults to 0 when absent, and getStringArray needs a real
                // string-array id, so callers supply all four.
                int fileNameArrayResId = intent.getIntExtra(
                        "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                ".FILES_RES_ID",
                        0);
                int titlesResId = intent.getIntExtra(
                        "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                ".TITLES_RES_ID",
                        0);
                int descriptionsResId = intent.getIntExtra(
                        "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                ".DESCRIPTIONS_RES_ID",
                        0);
                int trackTypesResId = intent.getIntExtra(
                        "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                ".TRACK_TYPES_RES_ID",
                        0);
                String fileName = intent.getStringExtra(
                        "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                ".FILENAME");
                // A null file name passes the empty-string test. For example, with no FILENAME
                // extra and SAVE_AFTER_EXPANDING true, the flag is true, and savePlaylist then
                // records ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(fileName)
                        && intent.getBooleanExtra(
                        "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                ".SAVE_AFTER_EXPANDING",
                        false);

                do {
                    // A cancel that arrived before this point ends the request, with the old
                    // playlist id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    if (p == null) {
                        break;
                    }
                    Resources r = getResources();
                    if (r == null) {
                        break;
                    }

                    expander = new Playlist.PlaylistExpander(
                            p.id, p.name);
                    if (expander == null) {
                        break;
                    }
                    String[] fileNames =
                            r.getStringArray(fileNameArrayResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descriptions =
                            r.getStringArray(descriptionsResId);
                    String[] trackTypes =
                            r.getStringArray(trackTypesResId);
                    // The current playlist's metadata is copied, so the built playlist keeps its
                    // author, category, description and artwork.
                    expander.author = p.author;
                    expander.category = p.category;
                    expander.description = p.description;
                    expander.artwork = p.artwork;
                    Playlist tmpPlaylist = expander.addTracks(
                            fileNames, titles, descriptions, trackTypes).build();
                    // A null build result leaves newPlaylist null, which is reported as
                    // ERROR_EXPANDING below.
                    if (tmpPlaylist != null) {
                        newPlaylist = tmpPlaylist;
                    }
                } while (false);

                // Cancellation is checked before the result, so a playlist built after a cancel is
                // discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expanding, because
                    // currentPlaylist is swapped only afterwards.
                    AudioService.onPlaylistExpanded(p);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(
                            "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                                    ".PLAYLIST_ID",
                            newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Saving runs after the expanded broadcast, so the stored status moves on from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, fileName);
                }
            } while (false);
            // True here only when there was no current playlist; every other failure has already
            // returned.
            if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(intentAction)) {
            // Saves whatever currentPlaylist holds. If nothing has been loaded or expanded it is
            // null, and savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist p = currentPlaylist;
            String fileName = intent.getStringExtra(
                    "com.talnora.jdoe.mp3.PlaylistManager.extra" +
                            ".FILENAME");
            savePlaylist(p, fileName);
        } else if (ACTION_CANCEL.equals(intentAction)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String intentAction = intent.getAction();
            // Handled here because onHandleIntent runs one intent at a time on the worker thread,
            // so a queued cancel would only arrive after the request it targets had finished.
            // stopSelf then leads to onDestroy.
            if (ACTION_CANCEL.equals(intentAction)) {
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
        // Every intent is passed on, cancel included, which queues it for onHandleIntent; there a
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
