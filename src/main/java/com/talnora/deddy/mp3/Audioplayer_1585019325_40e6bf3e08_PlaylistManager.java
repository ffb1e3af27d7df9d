/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a saved playlist
 * if its timestamp is young enough. EXPAND rebuilds the current playlist with tracks from four
 * string-array resources and may save it, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, which the
 * static getStatus helpers read back, and results go out as local broadcasts. The static
 * currentPlaylist is shared across service instances and replaced by LOAD and EXPAND, while CANCEL
 * is acted on in onStartCommand before the queue reaches it.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1585019325_40e6bf3e08_PlaylistManager extends IntentService
{
  /**
   * Assigned in onCreate; every broadcast sent here goes through it, so broadcasts need onCreate
   * to have run first.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcastError and the not-loaded broadcast send its name, so the last setStatus before them
   * decides what receivers see.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader made most recently, either for reading in loadPlaylist or for writing in
   * savePlaylist; onDestroy and onStartCommand mark it cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so it outlives one service instance and is what getCurrentPlaylist hands to other
   * classes.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a CANCEL intent and never cleared here, so afterwards every LOAD, and every EXPAND
   * with a current playlist, on this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audioplayer_1585019325_40e6bf3e08_PlaylistManager()
  {
    super("Audioplayer_1585019325_40e6bf3e08_PlaylistManager");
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
    // Skipped while SAVING so a save in progress keeps its loader's state; otherwise a pending or
    // running load is marked cancelled for its worker to see, and a live expander is cancelled the
    // same way.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
    {
      playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Builds a LOAD intent for this service; the max age of 0 makes loadPlaylist accept the saved
   * playlist however old it is.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent intent = new Intent(
      "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.action.LOAD",
      null, context, Audioplayer_1585019325_40e6bf3e08_PlaylistManager.class);

    intent.putExtra(
      "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME",
      playlistFilename);
    intent.putExtra(
      "com.talnora.jdoe.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
      0L);

    return intent;
  }

  /**
   * Returns the built playlist only when the load ends without cancel or error and the saved
   * timestamp is within maxAgeMillis; otherwise returns null with status STALE, NOT_FOUND or
   * ERROR_LOADING, and a cancelled or failed load leaves the status as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      try
      {
        // Taken before the load, so the time spent reading the file is not added to the playlist's
        // age.
        long now = System.currentTimeMillis();

        this.playlistLoader.load(this, filename);

        if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError())
        {
          // Example: with the one-day limit of 86,400,000 ms, a timestamp two hours old gives age
          // 7,200,000 and is FRESH; a timestamp ahead of the clock gives a negative age and is
          // STALE unless the limit is non-positive.
          long age = now - this.playlistLoader.timestamp;

          // a non-positive maximum age accepts a saved playlist of any age
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.playlistLoader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if ("com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String playlistFilename = intent.getStringExtra(
          "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME");

        // An intent without this extra gets a one-day limit, while createLoadIntent sends 0, which
        // accepts any age.
        long maxAgeMillis = intent.getLongExtra(
          "com.talnora.jdoe.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
          TimeUnit.DAYS.toMillis(1L));

        // A null or empty filename skips loading and reports ERROR_LOADING, with the filename
        // extra added only when it is non-null.
        if ((playlistFilename != null) && !"".equals(playlistFilename))
        {
          Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

          // Checked after loading, so a CANCEL that arrived mid-load discards the result even
          // though AudioService may already have been given the playlist.
          if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
            return;
          }

          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();

              loadedIntent.setAction(
                "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.broadcast.PLAYLIST_LOADED");

              loadedIntent.addCategory("android.intent.category.DEFAULT");

              // Stored before the broadcast so receivers that call getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;

              loadedIntent.putExtra(
                "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME",
                playlistFilename);

              loadedIntent.putExtra(
                "com.talnora.jdoe.mp3.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);

              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a
            // loader error; the STATUS extra tells receivers which.
            Intent notLoadedIntent = new Intent();

            notLoadedIntent.setAction(
              "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            notLoadedIntent.addCategory("android.intent.category.DEFAULT");

            notLoadedIntent.putExtra(
              "com.talnora.jdoe.mp3.PlaylistManager.extra.STATUS",
              this.status.name());

            notLoadedIntent.putExtra(
              "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME",
              playlistFilename);

            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
      }
      else if ("com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local, so later changes to the static field do not switch the playlist
        // partway through expansion.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;

          // All four array resource ids default to 0 and must be supplied; addTracks takes the
          // arrays in files, titles, descriptions, track-types order.
          int filesResId = intent.getIntExtra(
            "com.talnora.jdoe.mp3.PlaylistManager.extra.FILES_RES_ID",
            0);
  
          int titlesResId = intent.getIntExtra(
            "com.talnora.jdoe.mp3.PlaylistManager.extra.TITLES_RES_ID",
            0);
  
          int descriptionsResId = intent.getIntExtra(
            "com.talnora.jdoe.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            0);
  
          int trackTypesResId = intent.getIntExtra(
            "com.talnora.jdoe.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            0);
  
          String filename = intent.getStringExtra(
            "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME");
  
          // Needs the flag set; a null filename passes this check, but savePlaylist then rejects
          // it and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
            "com.talnora.jdoe.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false);
  
          Playlist expandedPlaylist = null;
          // A CANCEL already received ends expansion before any resource is read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
  
                // Copies the source playlist's metadata onto the expander, so only the track list
                // comes from the resources.
                this.playlistExpander.description = playlist.description;
                this.playlistExpander.artwork = playlist.artwork;
                this.playlistExpander.author = playlist.author;
                this.playlistExpander.category = playlist.category;
  
                expandedPlaylist = this.playlistExpander.
                  addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
  
          // Checked after building, so a CANCEL that arrives while tracks are added wins over the
          // built result.
          if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
  
          if (expandedPlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
  
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
  
              expandedIntent.setAction(
                "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
  
              expandedIntent.addCategory("android.intent.category.DEFAULT");

              // Replaced before the broadcast so receivers reading getCurrentPlaylist get the
              // expanded version.
              currentPlaylist = expandedPlaylist;

              expandedIntent.putExtra(
                "com.talnora.jdoe.mp3.PlaylistManager.extra.PLAYLIST_ID",
                expandedPlaylist.id);

              this.broadcastManager.sendBroadcast(expandedIntent);
            }
  
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes whatever currentPlaylist holds; with no playlist or no filename,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent.getStringExtra(
          "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread when the intent is delivered rather than after queued work, so the
    // flags reach the loader or expander the worker is using; super still queues the intent, and
    // onHandleIntent ignores it.
    if ((intent != null) && "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      this.cancelled = true;

      if (this.playlistLoader != null)
      {
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.playlistExpander != null)
      {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Mirrored into SharedPreferences with a synchronous commit so getStatus called from another
    // component sees the change.
    putStatus("STATUS", status);
  }

  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(
      "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager",
      Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns the status stored by putStatus, or UNKNOWN if none was ever written; valueOf turns the
   * stored enum name back into its constant.
   */
  static PlaylistStatus getStatus(ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = cw.getSharedPreferences(
      "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager",
      Context.MODE_PRIVATE);

    if ((prefs != null) && prefs.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefsKeyPrefix()
  {
    return "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
   * filename, or an IOException sets ERROR_SAVING and broadcasts an error.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
      // untouched.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
      {
        return;
      }
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent loadedIntent = new Intent();

    loadedIntent.setAction(
      "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.broadcast.PLAYLIST_SAVED");

    loadedIntent.addCategory("android.intent.category.DEFAULT");

    loadedIntent.putExtra(
      "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME",
      filename);

    this.broadcastManager.sendBroadcast(loadedIntent);
  }

  /**
   * Carries the current status name so receivers can tell which phase failed; the filename and
   * playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();

    errorIntent.setAction(
      "com.talnora.jdoe.mp3.Audioplayer_1585019325_40e6bf3e08.PlaylistManager.broadcast.ERROR");

    errorIntent.addCategory("android.intent.category.DEFAULT");

    errorIntent.putExtra(
      "com.talnora.jdoe.mp3.PlaylistManager.extra.STATUS",
      this.status.name());

    if (filename != null)
    {
      errorIntent.putExtra(
        "com.talnora.jdoe.mp3.PlaylistManager.extra.FILENAME",
        filename);
    }

    if (playlistId != null)
    {
      errorIntent.putExtra(
        "com.talnora.jdoe.mp3.PlaylistManager.extra.PLAYLIST_ID",
        playlistId);
    }

    this.broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Treats EXPANDING as loading too, so callers waiting on a load also wait on an expansion.
   */
  static boolean isLoading(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * Also true while EXPANDING; an expansion with the save flag set ends in savePlaylist.
   */
  static boolean isSaving(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
}
