/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every status change goes through setStatus, which
 * keeps it in a field and also writes it to shared preferences, so other components can query it
 * through static helpers such as readStatus and isLoadingOrExpanding. A static loadedPlaylist
 * links the actions: LOAD fills it, EXPAND builds a larger playlist from it and replaces it, and
 * SAVE writes whatever it holds. CANCEL is acted on in onStartCommand, on the main thread, by
 * setting volatile fields that the worker checks.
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
   * Static, so it outlives each short-lived service instance; EXPAND and SAVE read it and fail
   * with ERROR_EXPANDING or ERROR_SAVING when it is null.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader and
   * expander that the worker thread is using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public AudioplayerPlaylistManager()
  {
    super("Audioplayer_1585019333_d3abdae845_PlaylistManager");
  }

  /**
   * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check
   * and read the saved playlist however old it is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);

    intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the data is
   * fresh enough, otherwise null. A cancelled or failed load sets no status here, so the status
   * stays LOADING from onHandleIntent.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        long age;
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // A saved playlist older than maxAgeMillis (or dated in the future) is stale
          age = now - this.loader.timestamp;
          // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
          // exceeds the limit, so the result is null with status STALE; a maxAgeMillis of 0 or
          // less disables the check.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
            setStatus(PlaylistStatus.STALE);
          else
          {
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent stores it in
            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Reads the status last persisted by setStatus, so any component with a context can query it
   * even when no service instance is running; returns UNKNOWN when nothing was stored.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = wrapper.getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager", 0);

    return (prefs != null) && (prefs.contains("STATUS")) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
  }

  public static String getPrefix()
  {
    return "com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Null or empty inputs fail at once with ERROR_SAVING and an error broadcast carrying the file
    // name, which may be null.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(fileName, null);
    }
    else
    {
      // SAVING is recorded before writing, so onDestroy does not cancel the loader while a save is
      // in progress.
      setStatus(PlaylistStatus.SAVING);

      this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader == null) return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(fileName);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
      }
    }
  }

  /**
   * Keeps the in-memory status, which broadcastError and the NOT_LOADED broadcast send, equal to
   * the persisted copy that the static readers see.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.broadcast.PLAYLIST_SAVED");

    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager", 0);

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

  /**
   * Sends the current status field as the error kind, so setStatus must be called first; the file
   * name and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.broadcast.ERROR");

    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", this.status.name());

    if (fileName != null)
    {
      intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null)
    {
      intent.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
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
    // A loader that is saving is left to finish, while a running or pending load is marked
    // CANCELLED so the worker sees it through isCancelled.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if ("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.action.LOAD".equals(action))
      {
        Playlist playlist = null;
        // LOADING is persisted before the file name is checked, so callers polling
        // isLoadingOrExpanding see the request as busy at once.
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");

        // Defaults to 86,400,000 ms (one day) when the extra is missing; createLoadIntent always
        // sets it to 0.
        long maxAgeMillis = intent.getLongExtra("com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((fileName != null) && (!"".equals(fileName)))
        {
          playlist = loadPlaylist(fileName, maxAgeMillis);

          // Cancellation from any source wins over the result: even a successfully read playlist
          // is not stored, and the request is reported as CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(fileName, null);
          }
          else
          {
            if (playlist != null) {
              if (playlist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.broadcast.PLAYLIST_LOADED");

                broadcast.addCategory("android.intent.category.DEFAULT");
                loadedPlaylist = playlist;
                broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
                broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                this.broadcastManager.sendBroadcast(broadcast);
              }
            }
            else {
              // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
              // LOADING when the loader failed without an exception.
              Intent broadcast = new Intent();
              broadcast.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

              broadcast.addCategory("android.intent.category.DEFAULT");
              broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.STATUS", this.status.name());

              broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME", fileName);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(fileName, null);
        }
      }
      else if ("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.action.EXPAND".equals(action))
      {
        Playlist expanded = null;
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works from the playlist left by an earlier LOAD or setLoadedPlaylist; without one
        // it fails with ERROR_EXPANDING.
        Playlist source = loadedPlaylist;
        String playlistId;
        if (source != null) {
          playlistId = source.id;
          // The four array resource ids default to 0 when absent, so callers must supply all of
          // them for getStringArray to find the arrays.
          int filesResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID", 0);

          int titlesResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);

          int descriptionsResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

          int trackTypesResId = intent.getIntExtra("com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String fileName = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");

          // Saving needs the flag and a file name other than the empty string; a null name passes
          // this test and then fails inside savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          // A CANCEL that arrived earlier skips building: the status is already
          // CANCELLED_EXPANDING and expanded stays null, which stops the final else-if from
          // sending a second error.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, source.id);
          }
          else {
            Resources resources = null;

            if (source != null)
            {
              resources = getResources();
              if (resources != null)
              {
                this.expander = new Playlist.PlaylistExpander(source.id, source.name);

                if (this.expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);

                  String[] titles = resources.getStringArray(titlesResId);

                  String[] descriptions = resources.getStringArray(descriptionsResId);

                  String[] trackTypes = resources.getStringArray(trackTypesResId);

                  this.expander.description = source.description;
                  this.expander.artwork = source.artwork;
                  this.expander.author = source.author;
                  this.expander.language = source.language;

                  expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                else
                {
                  expanded = null;
                }
              } else { expanded = null;
              }
            } else { expanded = null;
            }
          }

          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);
          }
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the source playlist, then loadedPlaylist is replaced by
            // the expanded one before the broadcast goes out.
            AudioService.onPlaylistExpanded(source);if (expanded != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

              broadcast.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expanded;
              broadcast.putExtra("com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

              this.broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs on the same worker thread and sends its own SAVED or error broadcast
            // after PLAYLIST_EXPANDED.
            if (saveAfterExpanding)
              savePlaylist(expanded, fileName);
          }
          else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId); }
        }
        else {
          playlistId = null;
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, playlistId);
        }
      } else if ("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever loadedPlaylist currently holds, so a LOAD or EXPAND must have filled it
        // first.
        setStatus(PlaylistStatus.SAVING);

        String fileName = intent.getStringExtra("com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME");

        savePlaylist(loadedPlaylist, fileName);
      } else {
        // Cancellation itself is handled in onStartCommand
        "com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here because IntentService runs queued intents one by one on its worker, so a CANCEL
    // queued behind a running load would only be seen after that load finished.
    if ((intent != null) && 
      ("com.talnora.deddy.mp3.Audioplayer_1585019333_d3abdae845.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (this.expander != null)
      {
        this.expander.cancel();
      }

      stopSelf();
    }

    // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
