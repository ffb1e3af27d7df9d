/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts that carry the status name, the filename or
 * the playlist id. Each step goes through setStatus, which writes a PlaylistStatus both to a
 * volatile field and to shared preferences, so other components can poll readStatus and its
 * helpers without binding to the service. A loaded or expanded playlist becomes the static current
 * playlist, which expand and save then read, so a load or setCurrentPlaylist must come before
 * those actions. Cancel requests skip the queue in onStartCommand, mark the running loader or
 * expander, and stop the service.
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

public class Audioplayer_1585019332_e4d4fbc603_PlaylistManager extends IntentService {
  /**
   * Common prefix of every action and broadcast name below; getActionPrefix returns it.
   */
  private static final String ACTION_BASE = "com.talnora.deddy.mp3.Audioplayer_1585019332_e4d4fbc603.PlaylistManager."; 
  private static final String ACTION_LOAD_PLAYLIST
      = ACTION_BASE + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST
      = ACTION_BASE + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST
      = ACTION_BASE + "action.SAVE";
  private static final String ACTION_CANCEL
      = ACTION_BASE + "action.CANCEL";
  
  // Broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED
      = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED
      = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED
      = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED
      = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";  

  // Parameters
  /**
   * Used to specify a Playlist ID.
   */
  public static final String EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Used to specify a filename.
   */
  public static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
  /**
   * Zero or negative turns off the age check in loadPlaylist; when the extra is absent,
   * onHandleIntent falls back to one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  private static final String EXTRA_FILES_RES_ID
      = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID
      = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID
      = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID
      = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Used to specify the status.
   */
  public static final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
  /**
   * Honoured only when the filename extra is not an empty string; a null filename passes that
   * test, and savePlaylist then rejects it with ERROR_SAVING.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The single preferences key; each setStatus overwrites it, so only the latest status is kept.
   */
  private static final String STATUS_KEY = "STATUS";
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Published here so onStartCommand and onDestroy, on the main thread, can mark the loader
   * cancelled while the worker thread uses it.
   */
  private volatile Playlist.PlaylistLoader playlistTask;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static so the playlist outlives this service instance; the broadcast helpers and
   * setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a cancel intent and never cleared, so every later request handled by this instance
   * reports cancellation.
   */
  private volatile boolean cancelled;
  
  public Audioplayer_1585019332_e4d4fbc603_PlaylistManager() {
    super("Audioplayer_1585019332_e4d4fbc603_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename) {
    // Explicit intent aimed at this service; the max age of zero means a load started this way
    // never reports STALE.
    Intent intent1 = new Intent(Audioplayer_1585019332_e4d4fbc603_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1585019332_e4d4fbc603_PlaylistManager.class);
    intent1.putExtra(Audioplayer_1585019332_e4d4fbc603_PlaylistManager.EXTRA_FILENAME, filename);
    // Zero means don't check the age
    intent1.putExtra(Audioplayer_1585019332_e4d4fbc603_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent1;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, so it must exist before the first onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
        // for the whole attempt.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default of 1 day
        long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
        // A missing filename stores ERROR_LOADING; broadcastError leaves out the filename extra
        // when it is null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // If we weren't cancelled and the loading wasn't cancelled
          if (!cancelled &&
              (playlistTask == null || !playlistTask.isCancelled()) &&
              (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, filename);
            }
            else {
              // A null playlist here leaves STALE, NOT_FOUND or ERROR_LOADING in status, or still
              // LOADING when the loader reported an error, and the status extra tells receivers
              // which.
              Intent intent1 = new Intent();
              intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              intent1.addCategory(Intent.CATEGORY_DEFAULT);
              intent1.putExtra(EXTRA_STATUS, status.name());
              intent1.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(intent1);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);     
          }
        }
      }
      else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the current playlist; with none, it reports ERROR_EXPANDING with
        // neither filename nor id.
        Playlist originalPlaylist = getCurrentPlaylist();
        if (originalPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is kept for the error broadcasts that follow the expansion.
        String originalPlaylistId = originalPlaylist.id;
        // Populate the data from the Intent extras.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;
        // A cancel that came before this point stops the work before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        }
        else {
          if (originalPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Create the expansion task
              expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
              if (expander != null) {
                // Get the data from the resources
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Transfer the playlist settings to the expansion task
                expander.basePath = originalPlaylist.basePath;
                expander.author = originalPlaylist.author;
                expander.baseUrl = originalPlaylist.baseUrl;
                expander.category = originalPlaylist.category;
                // Do the expansion
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        
        // Cancellation is tested first, so a cancelled expander reports CANCELLED_EXPANDING even
        // if build returned a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }
        else if (expandedPlaylist != null) {
          // Order: EXPANDED is stored, AudioService gets the original playlist, the broadcast
          // makes the expanded one current, then an optional save moves status on to SAVED or
          // ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(originalPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }
      }
      else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Saves the current playlist; with no current playlist or no filename, savePlaylist stores
        // ERROR_SAVING and sends an error broadcast.
        Playlist playlist = getCurrentPlaylist();
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while a queued
    // job is still running.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistTask != null) {
          // The loader is marked by setting its state directly, while the expander is stopped with
          // cancel().
          playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed to super, which queues it; onHandleIntent has no branch
    // for ACTION_CANCEL, so nothing more happens to it there.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    Playlist.PlaylistLoader task = new Playlist.PlaylistLoader();
    // Published before load() so a cancel arriving from the main thread can mark this loader.
    playlistTask = task;
    if (task != null) {
      try {
        // The time is read before load, so time spent reading the file does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        task.load(this, filename);
        // A cancelled or failed load returns null and leaves status at LOADING; onHandleIntent
        // then decides what to broadcast.
        if (task.isCancelled() || task.hasError()) {
          // Do nothing
        }
        else {
          // Handle the age of the file
          long playlistAge = now - task.timestamp;
          if (maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
            playlist = task.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the loaded broadcast makes it current.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // The save goes through a loader that wraps the playlist and is published in playlistTask;
      // onDestroy leaves it alone while status is SAVING.
      Playlist.PlaylistLoader task = new Playlist.PlaylistLoader(playlist);
      playlistTask = task;
      if (task == null) {
        
      }
      else {
        try {
          task.save(this, filename);
          // SAVED and its broadcast follow only when save returns without an IOException.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }          
      }
    }
  }

  private void setStatus(final PlaylistStatus newStatus) {
    // The field is set first, then the value is persisted; commit writes synchronously, so
    // readStatus in other components sees the new value once this returns.
    status = newStatus;
    saveStatus(STATUS_KEY, status);
  }

  private void broadcastPlaylistLoaded(final Playlist playlist, String filename) {
    if (playlist != null) {
      Intent intent1 = new Intent();
      intent1.setAction(BROADCAST_PLAYLIST_LOADED);
      intent1.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is made current before the broadcast is sent, so receivers calling
      // getCurrentPlaylist see it.
      Audioplayer_1585019332_e4d4fbc603_PlaylistManager.currentPlaylist = playlist;
      intent1.putExtra(EXTRA_FILENAME, filename);
      intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent1);
    }
  }
  
  private void broadcastPlaylistExpanded(final Playlist playlist) {
    if (playlist != null) {
      Intent intent1 = new Intent();
      intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent1.addCategory(Intent.CATEGORY_DEFAULT);
      Audioplayer_1585019332_e4d4fbc603_PlaylistManager.currentPlaylist = playlist;
      intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent1);
    }
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent intent1 = new Intent();
    intent1.setAction(BROADCAST_PLAYLIST_SAVED);
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent1);
  }

  @Override
  public void onDestroy() {
    // A pending or running loader is marked cancelled unless status is SAVING; a pending or
    // running expander is cancelled either way.
    if (status != PlaylistStatus.SAVING && playlistTask != null &&
        (playlistTask.isPending() || playlistTask.isRunning())) {
      playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent1 = new Intent();
    intent1.setAction(BROADCAST_ERROR);
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status name so receivers can tell which failure or cancellation
    // happened; filename and id are added only when non-null.
    intent1.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent1.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent1);
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    // UNKNOWN when no status was ever stored; valueOf needs the stored string to be a
    // PlaylistStatus name, which is what saveStatus writes.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The preferences file name must match the one in saveStatus, or reads and writes go to
    // different files.
    SharedPreferences prefs = context.getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019332_e4d4fbc603.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_KEY)) {
        result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  private void saveStatus(final String key, final PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019332_e4d4fbc603.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  public static String getActionPrefix() {
    return ACTION_BASE;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1585019332_e4d4fbc603_PlaylistManager.currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status, which stays as last written until the next setStatus,
   * even after the service instance is gone.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
