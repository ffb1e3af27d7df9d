/*
 * Background service that loads, expands and saves a playlist, handling one intent at a time on
 * the IntentService worker thread and keeping the result in a static currentPlaylist shared with
 * other callers. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static is-helpers can read progress from any ContextWrapper. Outcomes are
 * reported as intents carrying the filename, playlist id or status name. Cancellation comes
 * through onStartCommand, which marks the loader and expander that the worker checks afterwards.
 * An EXPAND needs a prior LOAD or setCurrentPlaylist, since it reads currentPlaylist.
 */
package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
  /**
   * Static, so it outlives service instances; it is set by a successful load or expand and by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  private static final String ACTION_PREFIX =
      "com.talnora.demo.mp3.Audioplayer_1585019333_f95baaf401.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String BROADCAST_PLAYLIST_SAVED
      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_LOADED
      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED
      = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED
      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  public static final String EXTRA_FILENAME
      = "com.talnora.demo.mp3.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS
      = "com.talnora.demo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID
      = "com.talnora.demo.mp3.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID
      = "com.talnora.demo.mp3.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID
      = "com.talnora.demo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID
      = "com.talnora.demo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  protected static final String EXTRA_STATUS = "com.talnora.demo.mp3.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.talnora.demo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.talnora.demo.mp3.PlaylistManager.extra.PLAYLIST_ID";

  public static final String STATUS_PREFS_NAME =
      "com.talnora.demo.mp3.Audioplayer_1585019333_f95baaf401.PlaylistManager";
  public static final String STATUS_PREFS_STATUS_KEY = "STATUS";

  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
   * instance takes its cancelled branch.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

  public AudioplayerPlaylistManager() {
    super("Audioplayer_1585019333_f95baaf401_PlaylistManager");
  }

  /**
   * Max age 0 is treated by loadPlaylist as no age limit, so a saved playlist of any age is read.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        AudioplayerPlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * While saving, a pending or running loader is left alone so the write can finish; an active
   * expander is cancelled in every case.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
      playlistBuilder.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one queued intent at a time, so a long load delays any expand or
   * save queued behind it; only CANCEL acts at once, through onStartCommand.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the limit is 86400000 ms, which is one day; createLoadIntent
        // always sets 0 instead.
        final long maxAgeMillisecs
            = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist playlist = null;

        // A null or empty filename fails at once with ERROR_LOADING and no file access.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after the load returns, so it overrides any playlist that was
          // read.
          if (cancelled
              || (playlistStore != null && playlistStore.isCancelled())
              || (playlistBuilder != null && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra(EXTRA_STATUS, status.name());
            messageIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.a(messageIntent);
          } else {
            if (playlist != null) {
              Intent messageIntent = new Intent();
              messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Only a fresh, non-cancelled load replaces the shared playlist.
              currentPlaylist = playlist;
              messageIntent.putExtra(EXTRA_FILENAME, filename);
              messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.a(messageIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied once so the whole expansion works on the same playlist even if the static changes
        // meanwhile.
        final Playlist origPlaylist = currentPlaylist;
        if (origPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = origPlaylist.id;
          Playlist expandedPlaylist = null;

          // Each resource id defaults to 0 when its extra is missing; the four arrays go together
          // to addTracks.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a filename other than empty. A null filename still passes
          // this test, and savePlaylist then ends with ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylist.id);
          } else if (origPlaylist != null) {
            Resources resources = getResources();

            if (resources != null) {
              playlistBuilder = new Playlist.PlaylistExpander(
                  origPlaylist.id, origPlaylist.name);

              if (playlistBuilder != null) {
                final String[] files
                    = resources.getStringArray(filesResId);
                final String[] titles
                    = resources.getStringArray(titlesResId);
                final String[] descriptions
                    = resources.getStringArray(descriptionsResId);
                final String[] trackTypes
                    = resources.getStringArray(trackTypesResId);

                playlistBuilder.description = origPlaylist.description;
                playlistBuilder.created = origPlaylist.created;
                playlistBuilder.author = origPlaylist.author;
                playlistBuilder.modified = origPlaylist.modified;

                expandedPlaylist = playlistBuilder
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }

          // Checked after the build so a cancel arriving mid-expansion wins over a built playlist;
          // a null result that was not cancelled ends as ERROR_EXPANDING.
          if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the original playlist, before currentPlaylist is replaced by the
            // expanded one.
            AudioService.onPlaylistExpanded(origPlaylist);
            if (expandedPlaylist != null) {
              Intent messageIntent = new Intent();
              messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = expandedPlaylist;
              messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              localBroadcastManager.a(messageIntent);

            }

            // The save runs inline on this worker thread, so the status moves from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at this moment; a null playlist or filename gives
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
       // Do nothing; see onStartCommand(Intent)
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL can
   * reach a load or expansion already running on the worker.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistBuilder != null) {
        playlistBuilder.cancel();
      }
      stopSelf();
    }

    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the persisted status rather than the live field, so it works from any component; the
   * result is UNKNOWN when nothing has been written. A stored string that is not a constant name
   * makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        STATUS_PREFS_NAME, MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains(STATUS_PREFS_STATUS_KEY)) {
        status = PlaylistStatus.valueOf(prefs.getString(
              STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  private void writeStatusPref(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
        STATUS_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus right after this sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Every status change goes through here so the field and the preference stay in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatusPref(STATUS_PREFS_STATUS_KEY, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent messageIntent = new Intent();
    messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    messageIntent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.a(messageIntent);
  }

  /**
   * The intent reports the current status name, so callers set the status before calling; filename
   * and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent messageIntent = new Intent();
    messageIntent.setAction(BROADCAST_ERROR);
    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    messageIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      messageIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.a(messageIntent);
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * The loader is stored in the field before it opens, so a CANCEL arriving during open or read
   * can mark it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore == null) {
      return null;
    }

    Playlist playlist = null;
    try {
      long t1 = System.currentTimeMillis();
      playlistStore.open(this, filename);
      if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
        // Age is measured from the time taken just before open. For example, with the one-day
        // limit, a store timestamp 1000 ms earlier gives an age of 1000 and is read as FRESH,
        // while a timestamp in the future gives a negative age and is STALE.
        long playlistAge = t1 - playlistStore.timestamp;
        if (maxAgeMillisecs <= 0
            || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
          playlist = playlistStore.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch (FileNotFoundException fnfe) {
      // FileNotFoundException is a subclass of IOException, so this catch must stay first to
      // report NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // Set again here because the EXPAND path calls this method without the setStatus that
    // ACTION_SAVE does first.
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so a later cancel or onDestroy sees this saving loader; onDestroy
    // skips it because the status is SAVING.
    playlistStore = new Playlist.PlaylistLoader(playlist);
    if (playlistStore == null) {
      return;
    }
    try {
      playlistStore.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
}
