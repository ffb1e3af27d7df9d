/*
 * Background service that loads, expands and saves a playlist, one intent at a time, with the
 * intent's action choosing the branch in onHandleIntent. Each step records a PlaylistStatus both
 * in a field and in shared preferences, so other components can poll it through readStatus and its
 * helpers, and each outcome is announced by a local broadcast carrying the file name, playlist id
 * or status. The static currentPlaylist holds the result of the last successful load or expand,
 * and it is what expand and save work on. Cancel intents are handled in onStartCommand, which sets
 * volatile flags seen by the loader or expander busy on the worker thread.
 */
package com.talnora.deddy.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.talnora.deddy.mp3.Playlist.PlaylistExpander;
import com.talnora.deddy.mp3.Playlist.PlaylistLoader;
import com.talnora.deddy.mp3.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Fields written on the worker thread and cancelled from onStartCommand or onDestroy on the
     * main thread are volatile, so changes are visible across threads.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and by other classes through the getter and
     * setter; onHandleIntent replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Set when a cancel intent arrives and never reset in this instance, so later load or expand
     * intents it handles end as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public AudioplayerPlaylistManager()
    {
        // The name given to IntentService names its worker thread.
        super("Audioplayer_1585019325_19ea45a5fe_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a playlist loaded through this
     * intent is accepted however old its saved timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String sFileName)
    {
        Intent i = new Intent(ACTION_LOAD, null, ctx, AudioplayerPlaylistManager.class);
        i.putExtra(PLAYLIST_FILE_NAME_EXTRA, sFileName);
        i.putExtra(PLAYLIST_MAX_AGE_BEFORE_FETCH_FRESH_EXTRA, 0L);
        return i;
    }
    
    /**
     * Reads the named file through a new PlaylistLoader and returns the built playlist, or null. A
     * missing file sets NOT_FOUND and an IOException sets ERROR_LOADING; a cancelled or failed
     * loader returns null without changing the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(String sFileName, long lMaxAgeMilliSecs)
    {
        Playlist oldPlaylist = null;
        
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                
                loader.load(this, sFileName);
                if (loader.isCancelled() || loader.hasError())
                    return null;
                else
                {
                    long ageMilliSecs = now - loader.timestamp;
                    
                    // A positive max age enforces freshness: with a max of 86400000 ms (24 h) and
                    // a timestamp 25 h old, the age is 90000000 ms and the playlist is reported
                    // STALE. A negative age, meaning a timestamp later than now, also counts as
                    // stale; a max of 0 skips the check.
                    if (lMaxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > lMaxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else
                    {
                        oldPlaylist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(oldPlaylist);
                        return oldPlaylist;
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return null;
    }

    /**
     * Reads the status that writeStatus cached in the same preferences file, and yields UNKNOWN
     * when none is stored. valueOf throws IllegalArgumentException if the stored string names no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(basePkg, Context.MODE_PRIVATE);
        
        if (sp != null && sp.contains("STATUS"))
        {
            String sStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(sStatus);
        }
        return ps;
    }
    
    public static String getActionPrefix()
    {
        return basePkg + '.';
    }
    
    static void setCurrentPlaylist(Playlist currPlaylist)
    {
        currentPlaylist = currPlaylist;
    }
    
    /**
     * Also used as the preferences file name, so readStatus and writeStatus share one store.
     */
    private static final String basePkg = "com.talnora.deddy.mp3.Audioplayer_1585019325_19ea45a5fe.PlaylistManager";
    static final String ACTION_LOAD = basePkg + ".action.LOAD";
    static final String ACTION_EXPAND = basePkg + ".action.EXPAND";
    static final String ACTION_SAVE = basePkg + ".action.SAVE";
    static final String ACTION_CANCEL = basePkg + ".action.CANCEL";
    private static final String BROADCAST_PREFIX = basePkg + ".broadcast.";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String PLAYLIST_STATUS_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_ID_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_FILE_NAME_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_BEFORE_FETCH_FRESH_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String RESOURCE_ID_FILES_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.FILES_RES_ID";
    static final String RESOURCE_ID_TITLES_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String RESOURCE_ID_DESCRIPTIONS_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String RESOURCE_ID_TRACK_TYPES_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Writes the playlist with a PlaylistLoader built around it and broadcasts PLAYLIST_SAVED on
     * success. A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING
     * and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist plToSave, String sFileName)
    {
        if (plToSave != null && sFileName != null && !"".equals(sFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Keeping it in the loader field lets onDestroy see it; while the status is SAVING,
            // onDestroy leaves it alone.
            loader = new PlaylistLoader(plToSave);
            if (loader == null)
                return;
            try
            {
                loader.save(this, sFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(sFileName);
                // Returning here skips the error tail below, which runs only on failure.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(sFileName,  null);
    }
	
    private void setStatus(PlaylistStatus ps)
    {
        // Every status change passes through here, so the field and the stored copy stay in step;
        // broadcastError reads the field, so the status must be set before broadcasting.
        status = ps;
        // Cache the status since this may be queried by other objects
        writeStatus("STATUS", ps);
    }
    
    private void broadcastPlaylistSaved(String sFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_FILE_NAME_EXTRA, sFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void writeStatus(String sKey, PlaylistStatus ps)
    {
        SharedPreferences sp = getSharedPreferences(basePkg, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null)
            {
                spEditor.putString(sKey, ps.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                spEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the file name and playlist id are added
     * only when not null, so receivers must cope with either being absent.
     */
    private void broadcastError(String filenameToPutInIntent, String playlistIDToPutInIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (filenameToPutInIntent != null)
            broadcastIntent.putExtra(PLAYLIST_FILE_NAME_EXTRA, filenameToPutInIntent);
        if (playlistIDToPutInIntent != null)
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistIDToPutInIntent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    /**
     * These helpers read the stored status rather than the field, so any context can query them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ps = readStatus(ctx);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast can use this instance;
        // local broadcasts reach only receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is not marked cancelled; otherwise a pending or
        // running loader is. A pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                    loader.state = State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time. LOAD needs a non-empty file
     * name, EXPAND works on the current playlist using string-array resource ids from the extras,
     * and SAVE writes the current playlist to the given name.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String sFileName = intent.getStringExtra(PLAYLIST_FILE_NAME_EXTRA);
                // An absent extra means a max age of 86400000 ms, one day; createLoadIntent passes
                // 0 to disable the check.
                long lMaxAgeBeforeFetchFresh = intent.getLongExtra(PLAYLIST_MAX_AGE_BEFORE_FETCH_FRESH_EXTRA, 86400000L);
                if (sFileName !=null && !"".equals(sFileName))
                {
                    Playlist loadedPlaylist = loadPlaylist(sFileName, lMaxAgeBeforeFetchFresh);
                    
                    // Cancellation is checked after loadPlaylist returns, so a load cancelled late
                    // reports CANCELLED_LOADING even if a playlist was built. A cancelled expander
                    // left from an earlier intent in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sFileName, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces currentPlaylist, so a failed one
                                // keeps the previous playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(PLAYLIST_FILE_NAME_EXTRA, sFileName);
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // A null result ends here with whatever status loadPlaylist left:
                            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                            // reported an error.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(PLAYLIST_FILE_NAME_EXTRA, sFileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored first, so isExpanding reports true while tracks are being
                // added.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist plToExpand = getCurrentPlaylist();
                if (plToExpand != null)
                {
                    final String plID = plToExpand.id;
                    // Each extra names a string-array resource and defaults to 0 when missing.
                    final int iFilesResId = intent.getIntExtra(RESOURCE_ID_FILES_EXTRA, 0);
                    final int iTitlesResId = intent.getIntExtra(RESOURCE_ID_TITLES_EXTRA, 0);
                    final int iDescriptionsResId = intent.getIntExtra(RESOURCE_ID_DESCRIPTIONS_EXTRA, 0);
                    final int iTrackTypesResId = intent.getIntExtra(RESOURCE_ID_TRACK_TYPES_EXTRA, 0);
                    final String sFileName = intent.getStringExtra(PLAYLIST_FILE_NAME_EXTRA);
                    // Saving after expanding needs the extra set and a file name other than empty;
                    // savePlaylist rejects a null name itself.
                    final boolean bSaveAfterExpanding = (!"".equals(sFileName) &&
                                                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    final Playlist plExpanded;

                    // A cancel that arrived before this intent ran ends it here, before anything
                    // is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plToExpand.id);
                        plExpanded = null;
                        return;
                    }
                    else if (plToExpand != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // The expander takes the playlist's id and name, and the lines below
                            // copy timestamp, intensity, category and seconds onto it before
                            // building.
                            expander = new PlaylistExpander(plToExpand.id, plToExpand.name);

                            if (expander != null)
                            {
                                final String [] sFilenames = res.getStringArray(iFilesResId);
                                final String [] sTitles = res.getStringArray(iTitlesResId);
                                final String [] sDescriptions = res.getStringArray(iDescriptionsResId);
                                final String [] sTrackTypes = res.getStringArray(iTrackTypesResId);
                                expander.timestamp = plToExpand.timestamp;
                                expander.intensity = plToExpand.intensity;
                                expander.category = plToExpand.category;
                                expander.seconds = plToExpand.seconds;
                                plExpanded = expander.addTracks(sFilenames, sTitles, sDescriptions, sTrackTypes).build();
                            }
                            else
                                plExpanded = null;
                        }
                        else
                            plExpanded = null;
                    }
                    else
                        plExpanded = null;

                    // An expander cancelled while tracks were being added reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plID);
                    }
                    else
                    {
                        if (plExpanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the playlist as it was before expanding,
                            // while currentPlaylist and the broadcast below use the expanded one.
                            AudioService.onPlaylistExpanded(plToExpand);
                        
                            if (plExpanded != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = plExpanded;
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, plExpanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                
                            // The save runs on this same worker thread, so its SAVING and SAVED or
                            // ERROR_SAVING statuses replace EXPANDED before the next intent is
                            // handled.
                            if (bSaveAfterExpanding)
                                savePlaylist(plExpanded, sFileName);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,  plID);
                        }
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only for valid input; invalid input goes straight
                // from this SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_FILE_NAME_EXTRA));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before super queues it, so a cancel
        // reaches a loader or expander that is still busy on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the service to stop; its onDestroy also cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
