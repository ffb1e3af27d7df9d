/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while a CANCEL request is acted on at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in memory and in SharedPreferences, so other components can poll
 * it through the static getStatus helpers. Outcomes go out as local broadcasts that carry the file
 * name, playlist id or status name. The last loaded or expanded playlist is kept in a static field
 * that callers read with getLoadedPlaylist.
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

public class Audioplayer_Service_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each short-lived service instance; LOAD and EXPAND replace it, and SAVE
   * writes whatever it holds.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
   * cancelled while the worker thread may still be using it.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private LocalBroadcastManager broadcastManager = null;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
   */
  private volatile boolean cancelled;

  public Audioplayer_Service_PlaylistManager()
  {
    super("Audioplayer_1585019338_e1ca3c82ac_PlaylistManager");
    this.cancelled = false;
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.action.LOAD", null, context, Audioplayer_Service_PlaylistManager.class);
    intent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
    // for positive values.
    intent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, reading fails, the data is stale, or the loader reports
   * cancellation or an error; in that last case the status stays LOADING. For example, with
   * maxAgeMillis 86400000 and a playlist saved two days ago, age is 172800000, so the status
   * becomes STALE and nothing is built.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;

    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // The time is taken before load runs, so age is measured from the start of the request.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          long age = now - this.loader.timestamp;
          // A positive max age rejects playlists saved too long ago or with a future timestamp
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.buildPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The status is FRESH before AudioService is told, so a status query made during that
          // call already sees the new state.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status another instance persisted. A missing key gives UNKNOWN, and a stored string
   * that names no constant makes Enum.valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager", 0);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
    {
      String stored = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(stored);
    }
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty file name, skips the write and ends like an IOException:
   * ERROR_SAVING plus an error broadcast. Only a completed save sets SAVED and sends
   * PLAYLIST_SAVED. The field loader is replaced by a saving loader, which onDestroy leaves alone
   * while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Keeps the in-memory field and the stored copy in step; commit writes synchronously, so a
   * poller sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME", fileName);
    // broadcastManager is only set in onCreate, so this and broadcastError need the service to
    // have been created.
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The current status name tells receivers which failure happened, such as NOT_FOUND,
    // CANCELLED_LOADING or ERROR_EXPANDING.
    intent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    boolean result = false;
    PlaylistStatus current = getStatus(contextWrapper);
    if (current == PlaylistStatus.EXPANDING)
      result = true;
    return result;
  }

  /**
   * True for LOADING or EXPANDING, false for every other status, including UNKNOWN when nothing
   * has been stored yet.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    boolean result = true;
    PlaylistStatus current = getStatus(contextWrapper);
    if ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING))
      return result;
    result = false;
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    boolean result = true;
    PlaylistStatus current = getStatus(contextWrapper);
    if ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING))
      return result;
    result = false;
    return result;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is running or pending is cancelled unless a save is under way, so destroying
    // the service does not cut off a save in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME");
        // If the extra is absent the allowed age defaults to 86400000 ms, one day;
        // createLoadIntent always sends 0 instead.
        long maxAgeMillis = intent.getLongExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation outranks a successful load: a playlist built just before CANCEL arrived is
        // dropped, and loadedPlaylist keeps its old value.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The static field is set before sending, so receivers calling getLoadedPlaylist get
            // the playlist named in the broadcast.
            loadedPlaylist = playlist;
            loadedIntent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status name tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING when the loader itself reported an error.
        notLoadedIntent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist already held in memory; if there is none, the branch at
        // the end reports ERROR_EXPANDING with neither file name nor id.
        Playlist original = loadedPlaylist;
        if (original != null)
        {
          String playlistId = original.id;
          int filesResId = intent.getIntExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name passes this test, so the save flag is still read; savePlaylist then
          // rejects the null name with ERROR_SAVING.
          if (!"".equals(fileName))
          {
            boolean saveRequested = intent.getBooleanExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            saveAfterExpanding = false;
            if (saveRequested)
              saveAfterExpanding = true;
          }
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            expanded = null;
            return;
          }
          else if (original != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander keeps the original's id and name and copies its description, author,
              // source and notes, so only the tracks from the four string-array resources are
              // added.
              this.expander = new Playlist.PlaylistExpander(original.id, original.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.description = original.description;
                playlistExpander.author = original.author;
                playlistExpander.source = original.source;
                playlistExpander.notes = original.notes;
                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the null test, so a cancelled expansion is reported as
          // CANCELLED_EXPANDING and not as an error.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is passed the original playlist, and the static field is switched to the
          // expanded one only after this call.
          AudioService.onPlaylistExpanded(original);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = expanded;
            expandedIntent.putExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            // The save step then overwrites EXPANDED with SAVED or ERROR_SAVING, and its own
            // broadcast follows PLAYLIST_EXPANDED.
            savePlaylist(expanded, fileName);
            return;
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whichever playlist was last loaded or expanded; if none is held, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
   * load or expansion that the worker is running. The intent is still passed to super, and
   * onHandleIntent does nothing with a CANCEL action.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.talnora.jdoe.mp3.Audioplayer_1585019338_e1ca3c82ac.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
