/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast intent carrying a status name, file name or
 * playlist id, handed to broadcastMgr. Every step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * its helpers. The current playlist lives in a static field shared with callers: a successful load
 * or expand replaces it before the matching broadcast is built, and expand and save work on
 * whatever it holds at that moment. Cancel requests act on arrival in onStartCommand by flagging
 * the loader and expander, which the load and expand paths check before reporting a result.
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

public class PlaylistManager extends IntentService {
    /**
     * Prefix for the actions this service accepts and for the broadcast actions it emits;
     * getActionPrefix hands it to other classes.
     */
    private static final String ACTIONS_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019323_9017d4d4aa.PlaylistManager.";
    private static final String EXTRAS_PREFIX = "com.talnora.deddy.mp3.PlaylistManager";

    // actions supported by the service
    private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    // broadcasts indicating various events triggered by the service
    static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR"; // general error (aka catch all)
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // specific error

    // extras supported by one or more actions or broadcasts
    private static final String EXTRA_FILENAME = EXTRAS_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRAS_PREFIX + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Private preference file holding only the last status, under PREF_STATUS; readStatus and
     * writeStatus both use it.
     */
    private static final String PREF_FILE = "com.talnora.deddy.mp3.Audioplayer_1585019323_9017d4d4aa.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastMgr;
    /**
     * These fields are volatile because onStartCommand and onDestroy use them on the main thread
     * while onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once a cancel sets this it stays true for the rest of this instance, so every later load or
     * expand in the same instance reports a cancellation.
     */
    private volatile boolean cancelInProgress = false;

    /**
     * Static, so the playlist is held apart from any one service instance and receivers can read
     * it through getCurrentPlaylist after a broadcast.
     */
    private static Playlist mgrPlaylist = null;


    /**
     * Creates a playlist manager service.
     */
    public PlaylistManager() {
        super("Audioplayer_1585019323_9017d4d4aa_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it requires a value above 0),
     * so any file that loads counts as FRESH.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);

        final long maxAgeMilliSecs = 0;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);

        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; otherwise parses the enum name
     * that writeStatus stored with status.name().
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusAsString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusAsString);

        }
        return status;
    }

    /**
     * Each of these helpers reads the persisted status afresh rather than the field, so it
     * reflects the last write to the preference file.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist sets it.
     */
    static Playlist getCurrentPlaylist() {
        return mgrPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        mgrPlaylist = playlist;
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
     * so a CANCEL takes effect while an earlier intent is still being handled on the worker
     * thread.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // make best effort to cancel any operation in progress
                cancelInProgress = true;

                // The loader is cancelled by setting its state directly, the expander through
                // cancel(); onHandleIntent checks both after loading or building.
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // The CANCEL intent is still passed to super below, so it is also queued for
                // onHandleIntent, where it does nothing.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastMgr = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only the loader is spared while SAVING, because savePlaylist reuses playlistLoader for the
     * write; the expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {

        // cancel unfinished work, unless a save is in progress

        if (playlistStatus != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Each branch first records an in-progress status, then finishes with a final status and a
     * broadcast, error broadcasts included.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateAndStorePlaylistStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day, 1000*60*60*24 = 86,400,000 ms;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
                // A null or empty name is rejected before any loader is created; a null name is
                // left out of the error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    updateAndStorePlaylistStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);

                    // Checked only after loadPlaylist returns: a cancel flagged during the load
                    // overrides its result, so even a loaded playlist is then reported as
                    // CANCELLED_LOADING.
                    if (!cancelInProgress
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (playlist != null) {
                            notifyPlaylistLoaded(playlist, fileName);
                        }
                        else {
                            // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                            // ERROR_LOADING, or the loader aborted and the status is still
                            // LOADING; that status name goes out in EXTRA_STATUS.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, playlistStatus.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastMgr.a(notLoadedIntent);
                        }
                    }
                    else {
                        updateAndStorePlaylistStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateAndStorePlaylistStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so a load or setCurrentPlaylist must
                // have set it first; otherwise the outer else reports ERROR_EXPANDING with neither
                // file name nor id.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String currentPlaylistId = currentPlaylist.id;
                    // Resource ids fall back to 0 when an extra is missing; the four string arrays
                    // are passed together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // a missing file name still leads to a save attempt, which then reports an error
                    boolean saveAfterExpanding = (!"".equals(fileName)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    boolean cancelReported = false;
                    if (cancelInProgress) {
                        updateAndStorePlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        cancelReported = true;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before building so a CANCEL
                            // arriving on the main thread can reach it while addTracks or build
                            // runs.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (playlistExpander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Start position, timestamp, offset and end position are copied
                                // from the current playlist into the expander before the tracks
                                // are added.
                                playlistExpander.startPosition = currentPlaylist.startPosition;
                                playlistExpander.startTimestamp = currentPlaylist.startTimestamp;
                                playlistExpander.startOffset = currentPlaylist.startOffset;
                                playlistExpander.endPosition = currentPlaylist.endPosition;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (cancelReported) {
                        ; // the cancel was already reported before building
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateAndStorePlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {

                        updateAndStorePlaylistStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the unexpanded current playlist;
                        // notifyPlaylistExpanded swaps the shared playlist to the expanded one
                        // only afterwards.
                        AudioService.playlistExpanded(currentPlaylist);

                        notifyPlaylistExpanded(expandedPlaylist);

                        // Saving here moves the status from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING and sends a second broadcast after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    }
                    else {
                        updateAndStorePlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                }
                else {
                    updateAndStorePlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded here and again inside savePlaylist; with no current playlist
                // or no file name, savePlaylist reports ERROR_SAVING instead.
                updateAndStorePlaylistStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlistToSave = getCurrentPlaylist();
                savePlaylist(playlistToSave, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                ; // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING; otherwise the playlist is
     * written through a loader built from it, and SAVED is reported only if save returns without
     * an IOException.
     */
    private void savePlaylist(final Playlist playlistToSave,
            final String fileName) {
        if (playlistToSave == null ||
                fileName == null || "".equals(fileName)) {
            updateAndStorePlaylistStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);

        }
        else {
            updateAndStorePlaylistStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);

                    updateAndStorePlaylistStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    updateAndStorePlaylistStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(fileName, null);
                }
            }
        }
    }

    /**
     * The shared playlist is replaced before the intent is handed off, so a receiver calling
     * getCurrentPlaylist sees the expanded one; only its id travels in the intent.
     */
    private void notifyPlaylistExpanded(final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        mgrPlaylist = playlist;
        intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastMgr.a(intent);
    }

    /**
     * Unlike the expanded notice, this intent carries the file name as well as the playlist id.
     */
    private void notifyPlaylistLoaded(final Playlist playlist, final String fileName) {
        // keep the playlist so that receivers of the broadcast can access it
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        mgrPlaylist = playlist;
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastMgr.a(intent);
    }

    /**
     * Every status change goes through here, updating first the field that broadcasts and
     * onDestroy read, then the persisted copy that readStatus reads.
     */
    private void updateAndStorePlaylistStatus(final PlaylistStatus status) {
        playlistStatus = status;
        writeStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastMgr.a(intent);
    }

    /**
     * Returns a playlist only when the loader finished without cancel or abort and its timestamp
     * is recent enough; every other path returns null, leaving STALE, NOT_FOUND or ERROR_LOADING,
     * or no new status when cancelled or aborted.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.isAborted()) {
                    ; // playlist load was canceled or aborted
                }
                else {
                    long lastLoadTSInMilliSecs = playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale just
                    // like one past the limit; with the one-day default, 86,400,001 ms is stale
                    // and 86,400,000 ms is fresh.
                    long ageInMilliSecs = now - lastLoadTSInMilliSecs;
                    if (maxAgeInMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)) {
                        updateAndStorePlaylistStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        updateAndStorePlaylistStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent decides whether a
                        // cancel withholds the loaded broadcast.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                updateAndStorePlaylistStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateAndStorePlaylistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends the status already held in playlistStatus, so callers update the status first; a null
     * name or id is simply left out of the intent.
     */
    private void sendErrorBroadcast(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, playlistStatus.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastMgr.a(intent);
    }

    /**
     * Writes under the given key in the private PREF_FILE; if the preferences or the editor come
     * back null, the write is skipped.
     */
    private void writeStatus(final String pref, final PlaylistStatus status) {

        SharedPreferences prefs = this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(pref, status.name());

                //Note: commit is synchronous (i.e. apply is for async write operations) and hence is being used
                prefsEdit.commit();
            }
        }
    }


}
