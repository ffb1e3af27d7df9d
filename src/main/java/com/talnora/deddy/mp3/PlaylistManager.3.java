/*
 * Load, expand and save requests run one at a time on the IntentService worker thread, while
 * cancel requests are acted on in onStartCommand on the main thread, so they can reach work
 * already in progress. Each step sets status, which is kept in a volatile field and also committed
 * to shared preferences so other components can poll it through the static getStatus helpers. Each
 * outcome is then sent as a local broadcast carrying that status. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests read. The cancelled
 * flag and the loader and expander fields are shared between the two threads.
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

/**
 * Loads, expands and saves playlists in the background and reports the
 * outcome through local broadcasts. The last known status is also kept in
 * the shared preferences.
 */
public class PlaylistManager extends IntentService
{

   /**
    * Shared prefix for every action and broadcast name, so senders and receivers must build names
    * from this same method to match.
    */
   public static String getActionPrefix()
   {
      return "com.talnora.demo.mp3.Audioplayer_1585019324_a22c314e25.PlaylistManager.";
   }
   /**
    * Preferences file that holds the last status under KEY_STATUS, written by putStatus and read
    * by getStatus.
    */
   public static final String PREFS_NAME = "com.talnora.demo.mp3.Audioplayer_1585019324_a22c314e25.PlaylistManager";
   
   public static final String KEY_STATUS = "STATUS";
   
   /**
    * buildLoadIntent builds the same LOAD string by concatenation instead of using this constant.
    */
   static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
   static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
   static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
   static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

   /**
    * Extra keys use a fixed literal prefix, not getActionPrefix, so they do not change with the
    * action prefix.
    */
   public static final String EXTRA_FILENAME = "com.talnora.demo.mp3."
         +"PlaylistManager.extra.FILENAME";
   /**
    * Absent from the intent, the load handler uses one day, and a value of zero or less accepts a
    * playlist of any age.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.talnora.demo.mp3."
         +"PlaylistManager.extra.MAX_AGE_MILLISECS";

   
   /**
    * Ids of string-array resources handed to the expander, and a missing extra reads as 0.
    */
   public static final String EXTRA_FILES_RES_ID = "com.talnora.demo.mp3."
      +"PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.talnora.demo.mp3."
      +"PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnora.demo.mp3."
      +"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnora.demo.mp3."
      +"PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * Carries status.name() in error and not-loaded broadcasts so receivers can tell failure kinds
    * apart.
    */
   static final String EXTRA_STATUS = "com.talnora.demo.mp3."
      +"PlaylistManager.extra.STATUS";

   
   public static final String EXTRA_PLAYLIST_ID = "com.talnora.demo.mp3."
      +"PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Only read when EXTRA_FILENAME is not the empty string.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnora.demo.mp3."
      +"PlaylistManager.extra.SAVE_AFTER_EXPANDING";




   /**
    * Static so that it outlives a single service instance; set by broadcastLoaded,
    * broadcastExpanded and setCurrentPlaylist, and read by the expand and save handlers.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
    * on the main thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private android.support.v4.content.LocalBroadcastManager broadcaster;

   /**
    * Once set by a cancel request it stays true for the rest of this instance, so any later load
    * or expand handled by the same instance reports a cancelled status.
    */
   private volatile boolean cancelled = false;

   public PlaylistManager()
   {
      // Names the worker thread that runs onHandleIntent.
      super("Audioplayer_1585019324_a22c314e25_PlaylistManager");
   }
   
   
   @Override
   public void onCreate ()
   {
      super.onCreate();
      // onCreate runs before onStartCommand and onHandleIntent, so every broadcast helper finds
      // broadcaster set.
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While saving, playlistLoader is the one savePlaylist created for writing, so it is not
      // marked cancelled.
      if(
            status!=PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isStarting() || playlistLoader.isRunning())
            )
      {
         // Cancels the loader by writing its state field directly.
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(
            playlistExpander != null
            && (playlistExpander.isStarting() || playlistExpander.isRunning())
            )
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {


      if (intent != null)
      {
         final String action = intent.getAction();
         // Handled here because onHandleIntent would only see this intent after the current
         // request finished on the worker thread.
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if(playlistLoader != null)
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null)
            {
               playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // starting or running.
            stopSelf();
         }
      }
      
      
      // The intent, including a cancel, is still passed on and queued, and onHandleIntent ignores
      // the cancel action.
      return super.onStartCommand(intent, flags, startId);
   }


   /**
    * Reads the persisted status, so any component can check progress without a reference to the
    * service, and returns UNKNOWN when none was ever stored.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

      SharedPreferences preferences = 
         contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if(preferences != null && preferences.contains(KEY_STATUS))
      {
         // putStatus stores enum names, so valueOf maps them back; Enum.valueOf throws
         // IllegalArgumentException for any other string.
         returnValue = PlaylistStatus.valueOf(
               preferences.getString(
                     KEY_STATUS,
                     PlaylistStatus.UNKNOWN.name()
                     )
               );
      }
      return returnValue;
   }

   /**
    * These three helpers each re-read preferences through getStatus, so they see the latest
    * committed status.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus s = getStatus(contextWrapper);
      return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus s = getStatus(contextWrapper);
      return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus s = getStatus(contextWrapper);
      return (s == PlaylistStatus.EXPANDING);
   }

   /**
    * May be null before any load or after a failed one.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         Intent broadcastIntent;

         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // Published before loading starts, so pollers see LOADING while the file is read.
            setStatus(PlaylistStatus.LOADING);
            
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms applies only when the extra is
            // absent, and buildLoadIntent always sends 0.
            final long maxAgeMillis = 
               intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                     1000L * 60 * 60 * 24 // a day
                     );
            
            Playlist p = null;

            // A null or empty path fails at once with ERROR_LOADING and skips the rest of the
            // handler.
            if(filePath != null && !"".equals(filePath))
            {
               p = loadPlaylist(filePath, maxAgeMillis);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filePath, null);
               return;
            }
            // A cancel seen here wins even if loading finished, so CANCELLED_LOADING replaces any
            // FRESH status and the playlist is neither broadcast nor stored as currentPlaylist.
            if(cancelled
                  || (playlistLoader != null 
                        && playlistLoader.isCancelled() )
                  ||
                  (playlistExpander != null && playlistExpander.isCancelled())
                  )
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filePath, null);
            }
            else
            {
               // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and if the loader
               // reported failure without an exception the status is still LOADING.
               if(p != null)
               {
                  broadcastLoaded(filePath, p);
               }
               else
               {
                  broadcastIntent = new Intent();
                  broadcastIntent.setAction(
                        getActionPrefix()+"broadcast."
                              +"PLAYLIST_NOT_LOADED"
                        );
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(
                        EXTRA_STATUS, status.name()
                        );
                  broadcastIntent.putExtra(
                        EXTRA_FILENAME, filePath
                        );
                  broadcaster.a(broadcastIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);


            // This local hides the static field and keeps the playlist from before expansion,
            // which is the one passed to AudioService.playlistExpanded.
            Playlist currentPlaylist = PlaylistManager.getCurrentPlaylist(); 

            String playlistId = null;
            Playlist expandedPlaylist = null;
            
            if(currentPlaylist != null)
            {
               playlistId = currentPlaylist.id;
               boolean shouldSave = false;

               // A missing extra gives 0, which Resources.getStringArray rejects with
               // Resources.NotFoundException.
               final int filesResourceId = 
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResourceId = 
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResourceId = 
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResourceId = 
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               final String saveFilePath =
                  intent.getStringExtra(EXTRA_FILENAME);

               // A null path also passes this check, since "".equals(null) is false, and
               // savePlaylist then reports ERROR_SAVING for it.
               if(!"".equals(saveFilePath))
               {
                  shouldSave =
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               // Checked before building the expander, so a cancel that arrived earlier avoids the
               // expansion work entirely.
               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  return;
               }
               else
               {
                  final Resources resources = getResources();

                  if(currentPlaylist != null && resources != null)
                  {
                     playlistExpander = 
                        new Playlist.PlaylistExpander(
                              currentPlaylist.id,
                              currentPlaylist.name
                              );

                     if(playlistExpander != null)
                     {
                        String[] files = 
                           resources.getStringArray(filesResourceId);
                        String[] titles = 
                           resources.getStringArray(titlesResourceId);
                        String[] descriptions = 
                           resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = 
                           resources.getStringArray(trackTypesResourceId);

                        // The expander is built from id and name only, so these fields are copied
                        // across to carry them into the expanded playlist.
                        playlistExpander.folder = currentPlaylist.folder;
                        playlistExpander.source = currentPlaylist.source;
                        playlistExpander.descriptor = currentPlaylist.descriptor;
                        playlistExpander.flag = currentPlaylist.flag;

                        expandedPlaylist =
                           playlistExpander.expand(
                                 files, titles, descriptions, trackTypes).getPlaylist();
                        
                     }
                  }
               }
               // A cancel that arrives during expand is caught here, after the expander returns.
               if(playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else
               {
                  if(expandedPlaylist != null)
                  {
                     // Order matters: status first, then the service is told, then the broadcast
                     // replaces currentPlaylist, and only then is the optional save run, so
                     // receivers see EXPANDED before SAVING.
                     setStatus(PlaylistStatus.EXPANDED);
                     
                     AudioService.playlistExpanded(currentPlaylist);
                     
                     broadcastExpanded(expandedPlaylist);
                     
                     if(shouldSave)
                     {
                        savePlaylist(expandedPlaylist, saveFilePath);
                     }
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            }
            else
            {
               // With no current playlist there is nothing to expand, so the error carries neither
               // a file name nor a playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever is in the static currentPlaylist; savePlaylist checks for null and
            // sets SAVING again.
            setStatus(PlaylistStatus.SAVING);
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filePath);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   /**
    * Keeps the volatile field and the persisted copy in step, so broadcasts, which read the field,
    * and getStatus agree.
    */
   private void setStatus(PlaylistStatus aStatus)
   {
      status = aStatus;
      
      putStatus(KEY_STATUS, aStatus); 
   }
   
   private void broadcastSaved(String filePath)
   {
      Intent broadcastIntent;
      broadcastIntent = new Intent();

      broadcastIntent.setAction(
            getActionPrefix()+"broadcast."
                  +"PLAYLIST_SAVED"
            );
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(
            EXTRA_FILENAME, filePath
            );
      broadcaster.a(broadcastIntent);
   }

   private void broadcastLoaded(String filePath, Playlist p)
   {
      Intent broadcastIntent;
      broadcastIntent = new Intent();

      broadcastIntent.setAction(
            getActionPrefix()+"broadcast."
                  +"PLAYLIST_LOADED"
            );
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Assigned before the broadcast is sent, so any receiver that calls getCurrentPlaylist gets
      // this playlist.
      currentPlaylist = p;
      broadcastIntent.putExtra(
            EXTRA_FILENAME, filePath
            );
      broadcastIntent.putExtra(
            EXTRA_PLAYLIST_ID, p.id
            );
      
      broadcaster.a(broadcastIntent);
   }
   
   private void broadcastExpanded(Playlist expandedPlaylist)
   {
      Intent broadcastIntent;
      broadcastIntent = new Intent();

      broadcastIntent.setAction(
            getActionPrefix()+"broadcast."
                  +"PLAYLIST_EXPANDED"
            );
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Replaces the stored playlist with the expanded one before receivers are told.
      currentPlaylist = expandedPlaylist;
      
      broadcastIntent.putExtra(
            EXTRA_PLAYLIST_ID, expandedPlaylist.id
            );
      
      broadcaster.a(broadcastIntent);
   }
   
   /**
    * The status extra tells receivers which failure occurred; file name and playlist id are added
    * only when not null.
    */
   private void broadcastError(String filePath, String playlistId)
   {
      Intent broadcastIntent;
      broadcastIntent = new Intent();

      broadcastIntent.setAction(
            getActionPrefix()+"broadcast."
                  +"ERROR"
            );
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra(
            EXTRA_STATUS, status.name()
            );

      if(filePath != null)
      {
         broadcastIntent.putExtra(
               EXTRA_FILENAME, filePath
               );
      }

      if(playlistId != null)
      {
         broadcastIntent.putExtra(
               EXTRA_PLAYLIST_ID, playlistId
               );
      }

      broadcaster.a(broadcastIntent);
   }

   /**
    * Returns the playlist only when it loaded and is fresh enough, and returns null otherwise;
    * status is set for every outcome except a cancelled or failed loader.
    */
   private Playlist loadPlaylist(String filePath, long maxAgeMillis)
   {
      Playlist p = null;

      playlistLoader = new Playlist.PlaylistLoader();
      
      if(playlistLoader != null)
      {
         try
         {
            // Taken before the load, so the time spent reading the file does not add to the
            // playlist's age.
            long startingTimestamp = System.currentTimeMillis();

            playlistLoader.load(this, filePath);
            if(
                  (playlistLoader != null && playlistLoader.isCancelled())
                  || (playlistLoader != null && playlistLoader.hasFailed())
                  )
            {
               p = null;
            }
            else
            {
               // For example, with the default maximum of 86,400,000 ms, a playlist stamped
               // 90,000,000 ms before the start is STALE; a timestamp later than the start gives a
               // negative age, which is also STALE unless the maximum is zero or less.
               long age =
                  startingTimestamp - playlistLoader.timestamp;
               
               // A non-positive maximum age accepts playlists of any age
               if(maxAgeMillis <= 0
                     ||
                     age >= 0 && age <= maxAgeMillis
                  )
               {
                  // The playlist object is built only on the FRESH path, and AudioService hears of
                  // it before the handler broadcasts it.
                  p = playlistLoader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.playlistLoaded(p);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch(FileNotFoundException fnfe)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return p;
   }
   private void putStatus(String key, PlaylistStatus aStatus)
   {
      SharedPreferences preferences = 
         getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if(preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null)
         {
            editor.putString(key, aStatus.name());
            // commit writes synchronously, so a getStatus call made after setStatus returns sees
            // the new value.
            editor.commit();
         }
      }
      return;
   }
   
   /**
    * Null or empty input is reported as ERROR_SAVING; otherwise playlistLoader is replaced by one
    * that wraps the playlist, which is why onDestroy leaves it alone while status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String filePath)
   {
      if(
            playlist != null
            &&
            filePath != null && !"".equals(filePath)
            )
      {
         
         setStatus(PlaylistStatus.SAVING);
         playlistLoader = new Playlist.PlaylistLoader(playlist);

         if(playlistLoader != null)
         {
            try
            {
               playlistLoader.save(this, filePath);
               
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filePath);
            }
            catch(IOException ioe)
            {
               ioe.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filePath, null);
            }
         }
      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filePath, null);
      }
      
   }

   /**
    * Lets other code install the playlist that later expand and save requests will use.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }


   /**
    * Uses a maximum age of 0, so the age check is skipped and a saved playlist of any age is
    * accepted.
    */
   static Intent buildLoadIntent(Context context, String filePath)
   {
      Intent intent = 
         new Intent(
               getActionPrefix()
               +"action.LOAD",
               null,
               context,
               PlaylistManager.class
               );
      intent.putExtra(
            EXTRA_FILENAME, filePath
            );

      intent.putExtra(
            EXTRA_MAX_AGE_MILLISECS, 
            0L
            );

      return intent;
   }
}
