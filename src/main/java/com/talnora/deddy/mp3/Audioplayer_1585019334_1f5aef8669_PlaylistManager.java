/*
 * Handles load, expand and save requests for playlists, one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Progress is kept as a status
 * name in shared preferences, so the static helpers can answer queries without a service instance.
 * LOAD reads a file through Playlist.PlaylistLoader and may reject it by age. EXPAND builds a new
 * playlist from the static lastPlaylist plus string-array resources, and SAVE writes lastPlaylist
 * to a file. CANCEL is acted on in onStartCommand, which sets flags that the handlers check once
 * their work returns.
 */
package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585019334_1f5aef8669_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, which runs before any intent is delivered; every broadcast helper
     * depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND write it on success, and
     * setLastPlaylist can also set it; EXPAND and SAVE read it as their input.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander
            expander;
    /**
     * Mirrors the persisted STATUS value; sendErrorBroadcast and the not-loaded broadcast report
     * its name.
     */
    private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND handlers test it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1585019334_1f5aef8669_PlaylistManager() {
        super("Audioplayer_1585019334_1f5aef8669_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which fails the maxAge > 0 test in loadPlaylist, so a playlist loaded
     * this way is never marked STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.action.LOAD", null, context, Audioplayer_1585019334_1f5aef8669_PlaylistManager.class);
        result.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns the built playlist only when the file loads and passes the age test, and it notifies
     * AudioService first. It returns null on cancellation, loader error, a stale file, a missing
     * file or an IO error. On cancellation or loader error it sets no status, and the caller's
     * broadcast carries whatever status is current.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (loader != null) {
            PlaylistStatus status;

            try {
                // Taken before load() runs, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() ||
                        loader.hasError())
                    return result;

                // Example: now = 10000, timestamp = 4000 and maxAge = 5000 give an age of 6000,
                // which exceeds 5000, so the status becomes STALE and null is returned.
                long playlistAge = now - loader.timestamp;

                // A positive maxAge rejects playlists that are too old or dated in the future.
                if ((maxAge > 0) && (playlistAge < 0 || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no STATUS has been stored. A stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager", 0);

        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The shared-preferences file name followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that the EXPAND and SAVE actions work on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, leads to ERROR_SAVING and an error broadcast.
     * Success sets SAVED and sends PLAYLIST_SAVED, and an IOException takes the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; while the status is SAVING, onDestroy does not
            // cancel it, so the write can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together, so the static status queries see the same
     * value as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        currentStatus = status;
        saveStatus("STATUS", currentStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the status is stored before the broadcast that follows it
     * is sent.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager", 0);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure happened; the filename and
     * playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", currentStatus.name());

        if (filename != null) {
            intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Reads only the persisted status, so it reflects the last value written, which may be a
     * finished state such as EXPANDED.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for LOADING or EXPANDING as last persisted.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    /**
     * True only for SAVING or EXPANDING as last persisted.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels an active loader unless the status is SAVING, so a save in progress is not cut off;
     * a running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (currentStatus != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isRunning() ||
                    loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.isRunning() ||
                 expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time; a CANCEL intent also arrives here
     * but needs no work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so even an invalid request passes
                // through LOADING before it becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent; createLoadIntent
                // supplies 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result. The expander field persists within this
                    // instance, so an expander cancelled earlier in its life also marks this load
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (result != null) {
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast goes out, so receivers that call
                                // getLastPlaylist see the new playlist.
                                lastPlaylist = result;
                                broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Sent when loadPlaylist returned null without cancellation; the
                            // status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after
                            // a loader error.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", currentStatus.name());
                            broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                String playlistId = null;
                Playlist result = null;
                boolean error = false;

                // Without a lastPlaylist there is nothing to expand, and the else branch reports
                // ERROR_EXPANDING.
                if (playlist != null) {
                    playlistId = playlist.id;

                    Resources resources = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // A missing resource-id extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // A null filename passes this test, since "" does not equal null, so a save
                    // can be requested; savePlaylist then rejects the null name with ERROR_SAVING.
                    if (! "".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Returns early, so the error block at the end does not send a second
                    // broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies playback position, shuffle and repeat so the expanded
                                // playlist resumes where the old one was.
                                expander.currentIndex = playlist.currentIndex;
                                expander.currentPosition = playlist.currentPosition;
                                expander.shuffle = playlist.shuffle;
                                expander.repeat = playlist.repeat;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after addTracks() finishes, so a cancel during expansion discards the
                    // result.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        // A null from build() counts as an error. AudioService is notified before
                        // lastPlaylist is replaced by the result.
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = result;
                                broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Runs after the expanded broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            error = true;
                        }
                    }
                } else {
                    error = true;
                }

                // Covers a missing lastPlaylist and a null build result.
                if (error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if ("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; a null playlist ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME"));
            } else if ("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it. A CANCEL therefore
     * takes effect while another intent is still being handled on the worker thread; stopSelf then
     * asks the system to stop the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.talnora.deddy.mp3.Audioplayer_1585019334_1f5aef8669.PlaylistManager.action.CANCEL".equals(action)) {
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
