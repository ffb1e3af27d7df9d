/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file, can reject it
 * as stale, and stores the result in a static field. EXPAND and SAVE then work on that field, and
 * EXPAND builds a larger playlist from four string-array resources and can chain into a save.
 * Every status change goes both to a volatile field and to SharedPreferences, so the static query
 * methods can read progress from any Context without a service instance. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the loader or expander that is running.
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

public class Audioplayer_1585019326_0367e1ee24_PlaylistManager
  extends IntentService
{
  /**
   * Name of the preferences file; the only key written to it is STATUS, and getStatus and
   * savePreference must both use this name.
   */
  private static final String PREFS_NAME = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager";
  private static final String PREFIX = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.";
  private static final String ACTION_LOAD = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = "com.example.mp3.PlaylistManager.extra.FILENAME";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.example.mp3.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.example.mp3.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.example.mp3.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.example.mp3.PlaylistManager.extra.PLAYLIST_ID";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.example.mp3.Audioplayer_1585019326_0367e1ee24.PlaylistManager.broadcast.ERROR";
  private static final String KEY_STATUS = "STATUS";
  /**
   * Shared by every instance of the service and by callers through getPlaylist/setPlaylist, so
   * SAVE and EXPAND can work on a playlist stored by an earlier request.
   */
  private static Playlist playlist;
  /**
   * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
   * hence volatile; each load or save replaces it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never cleared, so afterwards a LOAD that passes the filename check, or an
   * EXPAND that finds a playlist, handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Obtained in onCreate; every broadcast helper needs it set first.
   */
  private LocalBroadcastManager broadcastManager;
  
  public Audioplayer_1585019326_0367e1ee24_PlaylistManager()
  {
    super("Audioplayer_1585019326_0367e1ee24_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // Explicit intent, so the request reaches this service class; the max age of 0 turns off the
    // staleness check in load(), unlike the 24-hour default used when the extra is absent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019326_0367e1ee24_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns the built playlist or null: null with the status unchanged when the loader was
   * cancelled or reported an error, and null with STALE, NOT_FOUND or ERROR_LOADING for an old,
   * missing or unreadable file.
   */
  private Playlist load(String filename, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist loaded = null;
    if (loader != null) {
      try
      {
        // The clock is read before loading, so time spent reading the file does not count toward
        // the playlist's age.
        long CurrentTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if ((loader.isCancelled()) || (loader.hasError())) {
          return loaded;
        }
        // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before now, delta is
        // 90000000, which is over the limit, so the status becomes STALE and null is returned.
        long delta = CurrentTimeMillis - loader.timestamp;
        // A positive maximum age rejects playlists that are too old or dated in the future
        if ((maxAgeMillis > 0L) && ((delta < 0L) || (delta > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return loaded;
        }
        loaded = loader.buildPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears only about a fresh playlist; the static field is set later by
        // onHandleIntent, not here.
        AudioService.onPlaylistLoaded(loaded);
        return loaded;
      }
      catch (FileNotFoundException notFound)
      {
        // This handler must precede the IOException one because FileNotFoundException is its
        // subclass; a missing file gets its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
        return loaded;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return loaded;
      }
    }
    return loaded;
  }
  
  /**
   * Reads the persisted status, so it reflects the last setStatus from any instance even after the
   * service has stopped; it is UNKNOWN when nothing was ever written.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
      return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  public static String getPrefix()
  {
    return PREFIX;
  }
  
  static void setPlaylist(Playlist playlist)
  {
    Audioplayer_1585019326_0367e1ee24_PlaylistManager.playlist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename is refused with ERROR_SAVING and an error
   * broadcast before any loader is made; otherwise the playlist is wrapped in a new loader, which
   * becomes the one onDestroy and CANCEL can see.
   */
  private void save(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      }
    }
  }
  
  /**
   * Keeps the in-memory copy, used by broadcasts and onDestroy, in step with the persisted copy
   * that the static queries read.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    savePreference(KEY_STATUS, status);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void savePreference(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    // Receivers learn the kind of failure only from this status, so callers must call setStatus
    // before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getPlaylist()
  {
    return playlist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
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
    // A save in progress is left to run, while pending or running load work is marked CANCELLED
    // and a pending or running expansion is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is persisted before the filename is checked, so observers see loading even for a
        // request that fails at once.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the default maximum age is 86400000 ms, that is 24 hours;
        // createLoadIntent always supplies 0 instead.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = load(filename, maxAgeMillis);
        // Cancellation is checked after load() returns and wins over success: a playlist built
        // just before CANCEL arrived is thrown away and never stored.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Only a successful, uncancelled load replaces the shared playlist that EXPAND and SAVE
          // use.
          Audioplayer_1585019326_0367e1ee24_PlaylistManager.playlist = playlist;
          loadedIntent.putExtra(EXTRA_FILENAME, filename);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        // Reached for stale, missing, unreadable or errored files; the status extra tells them
        // apart and still reads LOADING when the loader only reported hasError.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the shared playlist; the field is replaced only at the end, when expansion
        // succeeds.
        Playlist currentPlaylist = playlist;
        if (currentPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        String original_playlist_id = currentPlaylist.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a filename other than empty; a null filename still passes this
        // test, and save() then refuses it with ERROR_SAVING.
        boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        }
        else if (currentPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (expander != null)
            {
              // An extra that is absent gives resource id 0. The four arrays go to addTracks in
              // the order files, titles, descriptions, track types.
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Metadata is copied from the current playlist so the expanded one keeps its author,
              // artwork, description and language.
              expander.author = currentPlaylist.author;
              expander.artwork = currentPlaylist.artwork;
              expander.description = currentPlaylist.description;
              expander.language = currentPlaylist.language;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // An expansion cancelled while it was building is reported with the original id, and the
        // shared playlist stays as it was.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original_playlist_id);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(currentPlaylist);
          Intent iPlaylistExpanded = null;
          if (expandedPlaylist != null)
          {
            iPlaylistExpanded = new Intent();
            iPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
            iPlaylistExpanded.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the shared one before the broadcast goes out, so
            // receivers calling getPlaylist see it.
            playlist = expandedPlaylist;
            iPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(iPlaylistExpanded);
          }
          if (saveAfterExpand) {
            // The save runs after the EXPANDED broadcast and moves the status on to SAVED or
            // ERROR_SAVING.
            save(expandedPlaylist, filename);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, original_playlist_id);
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        // Saves whatever playlist the last load or expansion stored; if none is stored, save()
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        save(playlist, 
          intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // Cancelling is handled in onStartCommand
      ACTION_CANCEL.equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread when the intent arrives, before it is queued, so it can reach work
    // already running on the worker thread.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // After the service is asked to stop, onDestroy repeats the cancellation for any loader or
      // expander still pending or running.
      stopSelf();
    }
    // The cancel intent is still passed on and queued, and onHandleIntent then does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
