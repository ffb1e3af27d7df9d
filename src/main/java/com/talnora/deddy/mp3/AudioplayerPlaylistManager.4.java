/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status in a field and in private preferences, so other components can query it through
 * the static readers without a service reference. Load and expand store their result as the static
 * current playlist; expand and save then read it, so they depend on an earlier load or
 * setCurrentPlaylist. Cancel intents are intercepted in onStartCommand on the main thread and flag
 * the running loader or expander, which the worker checks after each step.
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

public class AudioplayerPlaylistManager extends IntentService
{
  /**
   * Common prefix of every action and broadcast string, also returned by getActionPrefix.
   */
  private static final String PACKAGE_PATH = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.";
  /**
   * Private preferences file that holds the persisted status under the key "STATUS".
   */
  private static final String PREFERENCES_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager";

  public static final String ACTION_LOAD = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.action.LOAD", ACTION_EXPAND = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.action.EXPAND", ACTION_SAVE = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.action.SAVE", ACTION_CANCEL = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.action.CANCEL";
  public static final String BROADCAST_EXPANDED = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.broadcast.PLAYLIST_EXPANDED", BROADCAST_LOADED = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.broadcast.PLAYLIST_LOADED", BROADCAST_NOT_LOADED = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", BROADCAST_SAVED = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.broadcast.PLAYLIST_SAVED", BROADCAST_ERROR = "com.talnora.deddy.mp3.Audioplayer_1585019331_5b616cd0c1.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_FILES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID", EXTRA_TITLES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILENAME = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", EXTRA_MAX_AGE_MILLISECS = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", EXTRA_PLAYLIST_ID = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";

  /**
   * Static, so the playlist outlives one intent and one service instance and is shared with
   * callers through the static getter and setter.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent writes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The same field holds the loader for loading and, during a save, a loader wrapping the playlist
   * being written.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander builder;
  /**
   * Set by a cancel intent; checked after a load finishes and before an expand starts.
   */
  private volatile boolean cancelled;

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so the answer is whatever setStatus last wrote, even from an
   * earlier service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus (cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus (cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return readStatus (cw) == PlaylistStatus.EXPANDING;
  }

  public AudioplayerPlaylistManager()
  {
    super("Audioplayer_1585019331_5b616cd0c1_PlaylistManager");
  }

  /**
   * A max age of 0 disables the freshness check, since loadPlaylist treats any value of 0 or below
   * as no limit.
   */
  static Intent createLoadIntent (Context context, String filename)
  {
    Intent i = new Intent (AudioplayerPlaylistManager.ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
    i.putExtra (AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
    i.putExtra (AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return i;
  }

  @Override public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance (this);
  }

  /**
   * A save in progress is left to finish, because the loader is only cancelled when the status is
   * not SAVING; a running or pending expander is cancelled in every case.
   */
  @Override public void onDestroy()
  {
    if (this.status != PlaylistStatus.SAVING)
      if (this.store != null)
        if (this.store.isRunning() || this.store.isPending())
          this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (this.builder != null)
      if (this.builder.isRunning() || this.builder.isPending())
        this.builder.cancel();
    super.onDestroy();
  }

  /**
   * Cancel is handled here because onStartCommand runs at once on the main thread, while
   * onHandleIntent would only see the intent after the current work ends. The cancel intent still
   * goes to super, so it is queued and later reaches onHandleIntent, which ignores it.
   */
  @Override public int onStartCommand (Intent intent, int flags, int startId)
  {
    if (intent != null)
      if (ACTION_CANCEL.equals (intent.getAction()))
      {
        this.cancelled = true;
        if (this.store != null)
          this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.builder != null)
          this.builder.cancel();
        stopSelf();
      }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent (Intent intent)
  {
    if (intent == null)
      return;
    if (ACTION_LOAD.equals(intent.getAction()))
    {
      setStatus (PlaylistStatus.LOADING);
      String filename = intent.getStringExtra (EXTRA_FILENAME);
      // Without the extra, the limit is 86400000 ms, i.e. 24 hours.
      long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // A missing or empty filename fails at once with ERROR_LOADING; the broadcast carries no
      // filename when it was null.
      if (filename == null || "".equals (filename))
      {
        setStatus (PlaylistStatus.ERROR_LOADING);
        broadcastError (filename, null);
      }
      else
      {
        // loadPlaylist sets the status itself and returns a playlist only when the file was fresh.
        Playlist playlist = loadPlaylist (filename, maxAgeMillis);
        // An expander left in this instance by an earlier expand also counts if it was cancelled.
        if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.builder != null && this.builder.isCancelled()))
        {
          setStatus (PlaylistStatus.CANCELLED_LOADING);
          broadcastError (filename, null);
          return;
        }

        // Only a fresh playlist becomes current and is announced, and the status stays FRESH.
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction (BROADCAST_LOADED);
            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist (playlist);
            broadcast.putExtra (EXTRA_FILENAME, filename);
            broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast (broadcast);
          }
        }
        else
        {
          // NOT_LOADED carries the status name so receivers can tell a stale file from a missing
          // or unreadable one.
          Intent broadcast = new Intent();
          broadcast.setAction (BROADCAST_NOT_LOADED);
          broadcast.addCategory (Intent.CATEGORY_DEFAULT);
          broadcast.putExtra (EXTRA_STATUS, this.status.name());
          broadcast.putExtra (EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast (broadcast);
        }
      }
    }
    else if (ACTION_EXPAND.equals (intent.getAction()))
    {
      setStatus (PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      Playlist currentPlaylist = getCurrentPlaylist();
      if (currentPlaylist != null)
      {
        // Each resource id defaults to 0, which is never a valid resource id, so callers must
        // supply all four arrays.
        int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra (EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // Saving needs the flag and a non-empty filename. A null filename passes this test
        // ("".equals(null) is false) and savePlaylist then reports ERROR_SAVING.
        saveAfterExpanding = ! "".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        if (this.cancelled)
        {
          setStatus (PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError (null, currentPlaylist.id);
          return;
        }
        else if (currentPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander starts from the current playlist's id, name and track arrays, so
            // addTracks appends the resource entries to the existing tracks.
            this.builder = new Playlist.PlaylistExpander (currentPlaylist.id, currentPlaylist.name);
            if (this.builder != null)
            {
              String [] files = resources.getStringArray (filesResId);
              String [] titles = resources.getStringArray (titlesResId);
              String [] descriptions = resources.getStringArray (descriptionsResId);
              String [] trackTypes = resources.getStringArray (trackTypesResId);
              // Populate from current track list entries
              this.builder.files = currentPlaylist.files;
              this.builder.titles = currentPlaylist.titles;
              this.builder.descriptions = currentPlaylist.descriptions;
              this.builder.trackTypes = currentPlaylist.trackTypes;
              playlist = this.builder
                  .addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        // Cancellation is checked again after build, so a cancel that arrives during expansion
        // still ends as CANCELLED_EXPANDING.
        if (this.builder != null && this.builder.isCancelled())
        {
          setStatus (PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError (null, currentPlaylist.id);
        }
        else if (playlist != null)
        {
          setStatus (PlaylistStatus.EXPANDED);
          // AudioService receives the playlist as it was before expansion; the expanded one only
          // becomes current below.
          AudioService.playlistExpanded (currentPlaylist);
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction (BROADCAST_EXPANDED);
            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist (playlist);
            broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast (broadcast);
          }

          // The save runs after the EXPANDED broadcast, moving the status on to SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist (playlist, filename);
        }
        else
        {
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, currentPlaylist.id);
        }
      }
      else
      {
        setStatus (PlaylistStatus.ERROR_EXPANDING);
        broadcastError (null, null);
      }
    }
    else if (ACTION_SAVE.equals (intent.getAction()))
    {
      setStatus (PlaylistStatus.SAVING);
      // Saves whatever playlist is current; if none is set, savePlaylist reports ERROR_SAVING.
      Playlist playlist = getCurrentPlaylist();
      String filename = intent.getStringExtra (EXTRA_FILENAME);
      savePlaylist (playlist, filename);
    }
    else if (ACTION_CANCEL.equals (intent.getAction()))
    {
      // Cancelling is handled in onStartCommand
    }
  }

  /**
   * The time is taken before loading and compared with the file's timestamp. Example: maxAgeMillis
   * 86400000 and a timestamp 2 h old give diff 7200000, within the limit, so the playlist is built
   * and marked FRESH. A timestamp in the future makes diff negative and the file STALE unless
   * maxAgeMillis is 0 or less.
   */
  private Playlist loadPlaylist (String filename, long maxAgeMillis)
  {
    Playlist loadedPlaylist = null;
    this.store = new Playlist.PlaylistLoader();
    if (this.store != null)
      try
      {
        long now = System.currentTimeMillis();
        this.store.load (this, filename);
        // A playlist is built only when the loader is neither cancelled nor done; otherwise null
        // is returned and the status stays as set before.
        if (! this.store.isCancelled())
          if (! this.store.isDone())
          {
            long diff = now - this.store.timestamp;
            if (maxAgeMillis <= 0L || (diff >= 0L && diff <= maxAgeMillis))
            {
              loadedPlaylist = this.store.build (this);

              setStatus (PlaylistStatus.FRESH);
              AudioService.playlistLoaded (loadedPlaylist);
            }
            else
              setStatus (PlaylistStatus.STALE);
          }
      }
      catch (FileNotFoundException fnfe)
      {
        // FileNotFoundException is caught before IOException because it is a subclass, which keeps
        // NOT_FOUND separate from other read errors.
        setStatus (PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus (PlaylistStatus.ERROR_LOADING);
      }
    return loadedPlaylist;
  }

  private void savePlaylist (Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals (filename))
    {
      setStatus (PlaylistStatus.ERROR_SAVING);
      broadcastError (filename, null);
    }
    else
    {
      setStatus (PlaylistStatus.SAVING);
      // The loader field now wraps the playlist being saved; onDestroy leaves it running because
      // the status is SAVING.
      this.store = new Playlist.PlaylistLoader (playlist);
      if (this.store != null)
        try
        {
          this.store.save (this, filename);
          setStatus (PlaylistStatus.SAVED);
          broadcastPlaylistSaved (filename);
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          setStatus (PlaylistStatus.ERROR_SAVING);
          broadcastError (filename, null);
        }
    }
  }

  static PlaylistStatus readStatus (ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
      if (prefs.contains ("STATUS"))
        status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  private void setStatus (PlaylistStatus status)
  {
    // The field is set before the preferences write, so a broadcast sent right after setStatus
    // carries the new status.
    this.status = status;
    saveStatus ("STATUS", status);
  }

  private void saveStatus (String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString (key, status.name());
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        ed.commit();
      }
    }
  }

  private void broadcastPlaylistSaved (String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction (BROADCAST_SAVED);
    broadcast.addCategory (Intent.CATEGORY_DEFAULT);
    broadcast.putExtra (EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast (broadcast);
  }

  private void broadcastError (String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction (BROADCAST_ERROR);
    broadcast.addCategory (Intent.CATEGORY_DEFAULT);
    // Every error broadcast carries the current status name so receivers can tell the failed step;
    // filename and id are added only when non-null.
    broadcast.putExtra (EXTRA_STATUS, this.status.name());
    if (filename != null)
      broadcast.putExtra (EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast (broadcast);
  }

  public static String getActionPrefix()
  {
    // Lets other components build or match this service's action and broadcast names from the
    // shared prefix.
    return PACKAGE_PATH;
  }
}
