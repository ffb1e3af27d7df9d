/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The playlist in use is held in a static field: a
 * successful load or expand replaces it, and a later expand or save reads it back. Each step
 * writes its status to a volatile field and also to shared preferences, so the static is...()
 * checks can read progress from any context wrapper. A cancel request is caught in onStartCommand
 * on the main thread, so it can flag the running loader or expander while the worker is still
 * busy.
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

public class Audioplayer_1585019340_391e16f4cd_PlaylistManager extends IntentService
{
  private static final String PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019340_391e16f4cd.PlaylistManager.";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  /**
   * Extras use a shorter prefix than actions and broadcasts, so receivers must read them with
   * these exact keys and cannot build them from getPrefix().
   */
  private static final String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  private static final String PREFS_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019340_391e16f4cd.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Shared by every instance and by static callers: written on a successful load or expand and by
   * setPlaylist, and read by expand and save.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set, to true, by a cancel request, so after that every later load or expand handled
   * by this instance reports a cancelled status.
   */
  private volatile boolean cancelled;

  public Audioplayer_1585019340_391e16f4cd_PlaylistManager()
  {
    // The name is used for the IntentService worker thread.
    super("Audioplayer_1585019340_391e16f4cd_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    // An explicit intent aimed at this service, so starting it reaches the load branch of
    // onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585019340_391e16f4cd_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // a maximum age of 0 accepts a saved playlist of any age
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the loader finished without being cancelled or reporting an error
   * and its timestamp is within maxAgeMillis. Otherwise it returns null and the status is set to
   * STALE, NOT_FOUND or ERROR_LOADING, or left at the LOADING value set by the caller when the
   * loader was cancelled or reported an error.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so the age does not include how long the load took.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          long age = now - this.loader.timestamp;
          // Example: with a maximum of 86400000 ms (one day) and a timestamp 90000000 ms before
          // now, the age exceeds the limit and the result is STALE. A timestamp later than now
          // also counts as stale, and a maximum of 0 skips both checks.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.buildPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent stores the playlist and
          // broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Mode 0 is Context.MODE_PRIVATE. With no stored status the result is UNKNOWN, and valueOf
    // throws if the stored string is not a PlaylistStatus constant name.
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((preferences != null) && (preferences.contains(PREF_STATUS)))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getPrefix()
  {
    return PREFIX;
  }

  static void setPlaylist(Playlist playlist)
  {
    // Replaces the shared playlist without changing the status or sending a broadcast.
    currentPlaylist = playlist;
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The in-memory copy feeds broadcastError and onDestroy. The persisted copy feeds the static
    // status checks.
    this.status = newStatus;
    putStatus(PREF_STATUS, newStatus);
  }

  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the new status can be read through getStatus as soon as
        // setStatus returns.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null or empty filename, or an IOException from save all end with
    // ERROR_SAVING and an error broadcast. Only a completed save sends PLAYLIST_SAVED.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // SAVING is set before the save starts, so onDestroy leaves this loader running. A cancel
      // request still marks it CANCELLED.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    // The status name tells receivers which failure happened, for example ERROR_SAVING or
    // CANCELLED_LOADING.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    // These checks read the persisted status, so they work from any component without a reference
    // to the running service.
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent is handled, so onHandleIntent can rely on broadcastManager
    // being set.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // a running save is left to finish; loading and expanding are cancelled
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    // The expander is cancelled whatever the status is, including during a save that follows an
    // expand.
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one queued intent at a time, in the order the requests were
   * started.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the maximum age is one day (86400000 ms). createLoadIntent always
        // supplies 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // If any cancel flag is set, the result is dropped and CANCELLED_LOADING is reported,
          // even when loading succeeded.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The shared playlist is replaced before the broadcast, so a receiver that calls
              // getPlaylist sees the new one.
              currentPlaylist = loadedPlaylist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status gives the reason the playlist is null: STALE, NOT_FOUND, ERROR_LOADING,
            // or LOADING when the loader was cancelled or reported an error.
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A missing or empty filename is reported as a loading error without trying to load.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on whatever playlist was last loaded or expanded. With none, the
        // request ends as ERROR_EXPANDING with no playlist id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, so with the flag set savePlaylist is still called
          // and then reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes the source id and name. Description, language, category and
              // artwork are copied below before the tracks are added and the playlist is built.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.language = sourcePlaylist.language;
                playlistExpander.category = sourcePlaylist.category;
                playlistExpander.artwork = sourcePlaylist.artwork;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation is checked after the build, so a cancel during expansion throws away the
          // result and leaves the shared playlist unchanged.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist, before the shared playlist is switched to
            // the expanded one.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // The save runs after the EXPANDED broadcast, so receivers get that broadcast first
            // and then PLAYLIST_SAVED or an error. The status then ends as SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the shared playlist as it stands. If none has been loaded, the save ends as
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // cancellation is handled in onStartCommand
      ACTION_CANCEL.equals(action);
    }
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread for every start request, so a cancel takes effect while the
    // worker is busy with earlier work. The cancel intent is still passed on and queued, but the
    // cancel branch in onHandleIntent does nothing.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
