/*
 * Runs playlist work on a background worker thread: loading a saved playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving it to a file. Each
 * request arrives as an Intent, and onHandleIntent handles requests one at a time. Progress goes
 * through setStatus, which both keeps the status in memory and commits it to private
 * SharedPreferences, and each outcome is reported by a local broadcast. Expand and save work on
 * the static currentPlaylist, so a playlist must be loaded or set first. A cancel request is
 * caught in onStartCommand on the main thread, where it can flag the loader and expander that the
 * worker thread is busy with.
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

public class Audioplayer_1585019334_3400a25976_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the single STATUS entry; writeStatus fills
     * it and readStatus reads it, so callers with only a context can query progress.
     */
    private static final String PREF_NAME = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    private static final String ACTION_LOAD_BROADCAST = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOTLOAD_BROADCAST = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND_BROADCAST = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE_BROADCAST = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST = "com.example.mp3.Audioplayer_1585019334_3400a25976.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name().
     */
    private static final String EXTRA_FILENAME = "com.example.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Set by cancel on the main thread and read on the worker thread, hence volatile; only true is
     * ever assigned, so once set, every later LOAD and EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader of the latest load or save; loadPlaylist and savePlaylist each replace it, and cancel
     * and onDestroy flag it as CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander of the latest EXPAND request; it is kept after the request ends, and the LOAD
     * branch also checks its isCancelled.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Last status passed to setStatus; the error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS, and onDestroy reads it to decide whether to stop the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance between requests; set on a successful load or
     * expand and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1585019334_3400a25976_PlaylistManager() {
        // IntentService uses this name for the worker thread it creates.
        super("Audioplayer_1585019334_3400a25976_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request; the max age of 0 turns off the staleness check in
     * loadPlaylist, so any file read without error is used whatever its timestamp.
     */
    static Intent newLoadIntent(final Context context, final String playlistFilename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019334_3400a25976_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name would make valueOf throw IllegalArgumentException, but writeStatus
     * stores only name() values.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                statusFromPrefs = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusFromPrefs;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call of any
     * instance of this service, even one that has already stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus statusFromPrefs = readStatus(context);
        return statusFromPrefs == PlaylistStatus.LOADING || statusFromPrefs == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus statusFromPrefs = readStatus(context);
        return statusFromPrefs == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus statusFromPrefs = readStatus(context);
        return statusFromPrefs == PlaylistStatus.SAVING || statusFromPrefs == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service context can be used from onCreate on, not in the constructor; every
        // broadcast method needs this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any load in progress, unless the playlist is being saved
        if(status != PlaylistStatus.SAVING) {
            // onDestroy runs on the main thread while the worker may still be inside
            // onHandleIntent, so the loader and expander are flagged rather than waited on.
            if(playlistStore != null) {
                if(playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // stop any expand in progress
        if(expandTask != null) {
            if(expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored without changing the status.
        if(intent != null) {
            // Gets data from the incoming Intent
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is checked, so an empty name still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent has no max-age extra;
                // newLoadIntent always puts 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                if(playlistFilename != null && !"".equals(playlistFilename)) {
                    final Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // The cancel checks come before the result check, so a playlist that was read
                    // before the cancel arrived is still dropped and reported as
                    // CANCELLED_LOADING.
                    if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if(newPlaylist != null) {
                        broadcastPlaylistLoaded(newPlaylist, playlistFilename);
                    }
                    else {
                        // A null from loadPlaylist covers several causes; the broadcast carries
                        // the last status set, such as STALE or NOT_FOUND, so receivers can tell
                        // them apart.
                        broadcastPlaylistNotLoaded(playlistFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static into a local so that a concurrent setCurrentPlaylist cannot
                // swap the playlist partway through this request.
                final Playlist playlistToExpand = currentPlaylist;
                if(playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // All four array ids must be supplied: a missing extra reads as 0, which is
                    // not a valid resource id for getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // saveAfter needs both the flag and a filename other than the empty string;
                    // for example, a filename of "" with the flag true gives false, so nothing is
                    // saved. A null filename passes this test, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(playlistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel ends the request here, reported once as CANCELLED_EXPANDING.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if(playlistToExpand != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            // The new expander goes into the volatile field before the work
                            // starts, so a cancel from the main thread reaches this expander.
                            expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if(expandTask != null) {
                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descrs = res.getStringArray(descResId);
                                final String[] types = res.getStringArray(typesResId);
                                final Playlist.PlaylistExpander expander = expandTask;
                                // The built playlist keeps the id and name passed to the
                                // constructor, and these copies carry over the description,
                                // artwork, author and category.
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                newPlaylist = expander.addTracks(urls, titles, descrs, types).build();
                            }
                        }
                    }
                    // As in the LOAD branch, a cancel takes priority over a built result.
                    if(expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about playlistToExpand, the playlist before
                        // expansion, while the broadcast and currentPlaylist get the expanded
                        // newPlaylist.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        // With saveAfter set, this call goes on to save, so within the same
                        // request the status moves from EXPANDED to SAVED or ERROR_SAVING.
                        broadcastPlaylistExpanded(newPlaylist, saveAfter, playlistFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded or set, so there is nothing to expand; the error
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist saved is whatever is current when this request is handled, not when
                // it was sent.
                final Playlist playlistToSave = currentPlaylist;
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sends its own success or error broadcast.
                savePlaylist(playlistToSave, filenameToSave);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier request is still running on the worker thread. Calling super
        // still queues the CANCEL, which then does nothing in onHandleIntent.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancel();
                // stopSelf without a start id stops the service even if other requests are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
        Playlist newPlaylist = null;
        // Each load gets a new loader, which replaces the previous one in the shared field so that
        // cancel and onDestroy reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null) {
            try {
                // only use the playlist if it is not older than maxAgeMillis
                final long now = System.currentTimeMillis();
                // now is read before load runs, so the age counts from the start of the load.
                playlistStore.load(this, playlistFilename);
                // A cancelled or failed read leaves newPlaylist null and sets no new status here.
                if(!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    // Example: maxAgeMillis 86400000 with timestamp 90000000 ms before now
                    // gives age 90000000, which is over the limit, so STALE. A negative age,
                    // meaning timestamp is after now, also counts as stale. When maxAgeMillis
                    // is 0 or less, the age is ignored.
                    final long age = now - playlistStore.timestamp;
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        //noinspection UnnecessaryLocalVariable
                        final Playlist ageNotKnown = null;
                        setStatus(PlaylistStatus.STALE);
                        newPlaylist = ageNotKnown;
                    }
                    else {
                        // FRESH is set after the build, and AudioService.onPlaylistLoaded receives
                        // the playlist before onHandleIntent sends any broadcast.
                        newPlaylist = playlistStore.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String playlistFilename) {
        if(playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
            // SAVING is set again because this method is also reached from
            // broadcastPlaylistExpanded, where the status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, but cancel still
            // flags it.
            playlistStore = new Playlist.PlaylistLoader(playlistToSave);
            if(playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Flags the work without waiting for it; the worker thread notices through the isCancelled
     * checks in loadPlaylist and onHandleIntent.
     */
    private void cancel() {
        cancelled = true;
        if(playlistStore != null) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(expandTask != null) {
            expandTask.cancel();
        }
    }

    /**
     * The in-memory copy feeds the broadcasts, and the persisted copy feeds the static queries.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREF_STATUS, newStatus);
    }

    private void writeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sent for every failure and cancel; EXTRA_STATUS tells which one, and the filename or id is
     * added only when known.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final Playlist newPlaylist, final String playlistFilename) {
        if(newPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_LOAD_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_NOTLOAD_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist newPlaylist, final boolean saveAfter, final String playlistFilename) {
        if(newPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_EXPAND_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
        // The save runs after the expanded broadcast, on the same worker thread, and uses the
        // expanded playlist passed in directly.
        if(saveAfter) {
            savePlaylist(newPlaylist, playlistFilename);
        }
    }

    private void broadcastPlaylistSaved(final String savedPlaylistFilename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_SAVE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
        broadcastManager.sendBroadcast(intent);
    }

}
