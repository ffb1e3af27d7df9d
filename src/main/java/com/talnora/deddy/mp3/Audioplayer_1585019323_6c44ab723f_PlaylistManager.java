/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * They share the current playlist through a static field, so EXPAND and SAVE work on whatever LOAD
 * or an earlier EXPAND left there. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, and the static query methods read the stored copy from any
 * context. Results go out as local broadcasts carrying a file name, playlist id or status name.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the running loader or
 * expander.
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

public class Audioplayer_1585019323_6c44ab723f_PlaylistManager extends IntentService
{
  /**
   * Volatile because the worker thread writes it while onStartCommand and onDestroy cancel it from
   * the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND requests in the same
   * instance end as cancelled once they pass their input checks.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value given to setStatus; broadcasts read this field, while other components
   * read the copy in SharedPreferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance; it is what EXPAND and SAVE operate on and is
   * replaced after a successful load or expansion.
   */
  private static Playlist loadedPlaylist;

  public Audioplayer_1585019323_6c44ab723f_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(Audioplayer_1585019323_6c44ab723f_PlaylistManager.class.getSimpleName());
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
   * however old its timestamp is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.action.LOAD", null, context, Audioplayer_1585019323_6c44ab723f_PlaylistManager.class);
    intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the built playlist, or null when the loader was cancelled or reported an error, the
   * file was stale, or reading threw; a cancelled or erroring loader leaves the status at the
   * caller's LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failure;
      try
      {
        // Taken before loading, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          // Example: with maxAgeMillis 86400000 (24 hours) and a timestamp 30 hours before now,
          // age is 108000000, which exceeds the limit, so the status becomes STALE and null is
          // returned.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated after now
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.buildPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends PLAYLIST_LOADED, and even if that
          // call later treats the load as cancelled.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to be
        // reported as NOT_FOUND rather than ERROR_LOADING.
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * Writes the playlist through a new loader wrapping it. A null playlist, a null or empty file
   * name, or an IOException all end as ERROR_SAVING with an ERROR broadcast naming the file.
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
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field serves this instance's broadcasts and onDestroy; the stored preference serves the
    // static queries.
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void storeStatus(String key, PlaylistStatus value)
  {
    // Mode 0 is MODE_PRIVATE; getStatus reads the same preferences file.
    SharedPreferences preferences = getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes to storage before returning, which here happens on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so callers set the failure status first; file
   * name and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Shared prefix of every action and broadcast name this service uses; the extras use a different
   * prefix.
   */
  public static String getActionPrefix()
  {
    return "com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.";
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving counts it as saving too.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Reads the persisted status so any context can query it without a service instance; returns
   * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored text
   * is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return currentStatus;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled; every broadcast helper uses it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Skipped while SAVING so an in-progress save is not marked cancelled; otherwise a pending or
    // running load is given the CANCELLED state.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, one queued intent at a time; a null intent is ignored.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
        // Without this extra the maximum age is 86400000 ms (24 hours); createLoadIntent passes 0,
        // which disables the check.
        long maxAgeMillis = intent.getLongExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation wins over the result: if the flag is set, or the loader or expander was
          // cancelled, even a loaded playlist ends as CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Published before the broadcast so receivers calling getLoadedPlaylist see the
                // new playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // A null result without cancellation; the status name tells receivers whether it was
            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a loader error.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A null or empty file name fails here without creating a loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist already loaded or expanded in this process; otherwise it ends as
        // ERROR_EXPANDING with neither file name nor id.
        Playlist source = loadedPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // The request must supply all four string-array resource ids; the default 0 names no
          // resource.
          int filesResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist playlist;
          // A CANCEL received before this point stops the expansion before any resources are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, source.id);
            playlist = null;
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander is seeded with the source id and name, and the lines below copy the
              // rest of the source metadata before the string arrays are added as tracks.
              this.expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                currentExpander.name = source.name;
                currentExpander.author = source.author;
                currentExpander.description = source.description;
                currentExpander.artwork = source.artwork;
                playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // A cancel that lands during the build is checked after it and reported with the id
          // captured from the source.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
            return;
          }
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist, before loadedPlaylist is replaced with
            // the expanded one.
            AudioService.onPlaylistExpanded(source);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replacing the shared playlist first means a following SAVE request writes the
              // expanded version.
              loadedPlaylist = playlist;
              expandedIntent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // savePlaylist moves the status to SAVING and then SAVED or ERROR_SAVING, sending
              // its own broadcast after PLAYLIST_EXPANDED.
              savePlaylist(playlist, fileName);
              return;
            }
          }
          else
          {
            // Reached when Resources was null or the build returned null; reported with the source
            // id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError((String)null, (String)null);
        return;
      }
      if ("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as the intent arrives, so it can reach a load or expansion already
    // running on the worker; a CANCEL handled in onHandleIntent would only run after that job.
    if ((intent != null) && ("com.talnora.deddy.mp3.Audioplayer_1585019323_6c44ab723f.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // Every intent, CANCEL included, is still passed to IntentService for queueing.
    return super.onStartCommand(intent, flags, startId);
  }
}
