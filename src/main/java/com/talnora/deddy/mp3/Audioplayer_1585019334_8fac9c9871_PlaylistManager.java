/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so the static readStatus, isLoading,
 * isExpanding and isSaving helpers can check progress when no service instance exists. A
 * successful load or expand places the result in the static loadedPlaylist cache before
 * broadcasting. Expand and save both work from that cache, so a load must succeed first. A CANCEL
 * intent is handled in onStartCommand on the main thread, which marks the active loader or
 * expander as cancelled while the worker is still running.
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

public class Audioplayer_1585019334_8fac9c9871_PlaylistManager
        extends IntentService
{
    /**
     * Name of the private preferences file that holds only the last status, so the status outlives
     * the service instance.
     */
    private static final String SHARED_PREFS_NAME = "com.talnora.deddy.mp3.Audioplayer_1585019334_8fac9c9871.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are created on the worker thread but are cancelled from
     * onStartCommand and onDestroy on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance; a new instance starts with false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the cached playlist is shared by every caller in the process and lasts longer
     * than any one service instance.
     */
    private static Playlist loadedPlaylist = null;
    // Constants
    public static final String ACTION_PREFIX = "com.talnora.deddy.mp3.Audioplayer_1585019334_8fac9c9871.PlaylistManager.";
    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so receivers must read them
     * through these constants and not by building keys from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.talnora.deddy.mp3.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public Audioplayer_1585019334_8fac9c9871_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super( "Audioplayer_1585019334_8fac9c9871_PlaylistManager" );
    }

    /**
     * Creates an Intent to load a Playlist from disk.
     *
     * @param context The caller's Context
     * @param filename The filename from which the Playlist should be loaded.
     *
     * @return An Intent with the LOAD action, the EXTRA_FILENAME extra and an EXTRA_MAX_AGE_MILLISECS extra of 0.
     */
    static Intent createLoadIntent(Context           context,
                                   String            filename)
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1585019334_8fac9c9871_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 turns off the staleness check in loadPlaylist; it overrides the 24-hour
        // default that onHandleIntent uses when this extra is absent.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * Returns a playlist only when loading succeeds and the data passes the age check; otherwise
     * it returns null and the status (STALE, NOT_FOUND or ERROR_LOADING) tells the caller why.
     */
    private Playlist loadPlaylist( String caller_filename,
                                   long   max_age )
    {
        Playlist result = null;

        // Kept in the shared field so onStartCommand or onDestroy can mark it CANCELLED while
        // load() runs.
        loader = new Playlist.PlaylistLoader();

        if( loader != null )
        {
            try
            {
                // The clock is read before the load starts, so the data age is measured from the
                // start of the request.
                long now = System.currentTimeMillis();
                loader.load( this, caller_filename );
                if( ( loader.isCancelled() == false ) && ( loader.hasError() == false ) )
                {
                    long data_age = now - loader.timestamp;
                    // Example: now = 10,000, timestamp = 4,000, max_age = 5,000 gives an age of
                    // 6,000 > 5,000, so the result is STALE and null. A timestamp in the future
                    // gives a negative age, which is also STALE. A max_age of 0 skips both tests.
                    if( ( max_age > 0 ) && ( ( data_age < 0 ) || ( data_age > max_age ) ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    } // if
                    else
                    {
                        result = loader.buildPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService hears about the new playlist here, before onHandleIntent
                        // caches it and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded( result );
                    } // else
                } // if
            } // try
            catch( FileNotFoundException fnfEx )
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            } // catch
            catch( IOException ioEx )
            {
                ioEx.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            } // catch
        } // if
        return result;
    } // loadPlaylist()

    /**
     * Reads the most recent Playlist status, even if the Service is not currently running.
     *
     * @param cw The Context that will be used to read the data.
     *
     * @return The most recent status reported by the PlaylistManager. Defaults to PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus readStatus( ContextWrapper cw )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This opens the same file and mode that saveStatus writes, which lets any Context read
        // the status without binding to the service.
        SharedPreferences prefs = cw.getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
        if( ( prefs != null ) && ( prefs.contains( SHARED_PREFS_KEY_STATUS ) ) )
        {
            // valueOf needs the stored string to be an exact constant name; saveStatus only ever
            // writes value.name().
            result = PlaylistStatus.valueOf( prefs.getString( SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        } // if
        return result;
    } // readStatus()

    /**
     * Returns the prefix common to all actions and broadcasts of {@link Audioplayer_1585019334_8fac9c9871_PlaylistManager}.
     *
     * @return The common prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    } // getActionPrefix();

    /**
     * Caches the given Playlist as the currently loaded one.
     *
     * @param playlist The Playlist to cache.
     */
    static void setLoadedPlaylist( Playlist playlist )
    {
        // Replaces the process-wide cache that a later EXPAND or SAVE will work from.
        loadedPlaylist = playlist;
    } // setLoadedPlaylist()

    private void savePlaylist( Playlist playlist,
                               String   filename )
    {
        // A null playlist (nothing loaded yet) or a null or empty filename is rejected without
        // touching disk. The error broadcast then carries ERROR_SAVING.
        if( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        } // if
        else
        {
            setStatus( PlaylistStatus.SAVING );
            // Wraps the playlist in a fresh loader and stores it in the shared field, replacing
            // any earlier load's loader. This is the object a cancel would now reach.
            loader = new Playlist.PlaylistLoader( playlist );
            try
            {
                if( loader != null )
                {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved( filename );
                } // if
            } // try
            catch( IOException ioEx )
            {
                ioEx.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            } // catch
        } // else
    } // savePlaylist()

    /**
     * Updates the in-memory status and the persisted one together. Callers set the status before
     * calling broadcastError, because that method reads this field.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        status = newStatus;
        saveStatus( SHARED_PREFS_KEY_STATUS, newStatus );
    } // setStatus()

    private void broadcastPlaylistSaved( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );

        broadcastManager.sendBroadcast( intent );
    } // broadcastPlaylistSaved()

    private void saveStatus( String       key,
                             PlaylistStatus value )
    {
        SharedPreferences       prefs = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( key, value.name() );
                // commit() writes synchronously, so a readStatus call right after this sees the
                // new value.
                editor.commit();
            } // if
        } // if
    } // saveStatus()

    private void broadcastError( String filename,
                                 String playlist_id )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The failing status rides along with the error, so receivers can tell a load, save,
        // expand or cancel failure apart.
        intent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
        {
            intent.putExtra( EXTRA_FILENAME, filename );
        } // if
        if( playlist_id != null )
        {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlist_id );
        } // if
        broadcastManager.sendBroadcast( intent );
    } // broadcastError();

    // Helper methods
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    } // getLoadedPlaylist()

    static boolean isExpanding( ContextWrapper cw )
    {
        // Reads the persisted status, so the answer can come from an earlier service instance.
        return ( ( readStatus( cw ) == PlaylistStatus.EXPANDING ) ? true : false );
    } // isExpanding()

    static boolean isLoading( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw );
        // An expansion also counts as loading.
        return ( ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) ) ? true : false );
    } // isLoading()

    static boolean isSaving( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw );
        // An expansion also counts as saving, because it may be followed by a save.
        return ( ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) ) ? true : false );
    } // isSaving()

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be created here before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    } // onCreate()

    @Override
    public void onDestroy()
    {
        // A save in progress is not marked cancelled when the service is destroyed; only
        // non-saving loader work is.
        if( status != PlaylistStatus.SAVING )
        {
            if( ( loader != null ) && ( ( loader.isPending() == true ) || ( loader.isRunning() == true ) ) )
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            } // if
        } // if
        if( ( expander != null ) && ( ( expander.isPending() == true ) || ( expander.isRunning() == true ) ) )
        {
            expander.cancel();
        } // if
        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) )
            {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // first reports as loading.
                setStatus( PlaylistStatus.LOADING );
                final String playlist_filename = intent.getStringExtra( EXTRA_FILENAME );
                // When the extra is missing, the default is 60 * 60 * 24 * 1000 = 86,400,000 ms,
                // which is one day.
                final long   max_age = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ( 60 * 60 * 24 * 1000 ) );
                Playlist loaded_playlist = null;

                if( ( playlist_filename == null ) || ( "".equals( playlist_filename ) ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( playlist_filename, null );
                } // if
                else
                {
                    loaded_playlist = loadPlaylist( playlist_filename, max_age );
                    // A cancel counts if it came through the service flag, the loader, or the
                    // expander left from an earlier expand. Any of these turns the result into
                    // CANCELLED_LOADING, even when a playlist was built.
                    if( ( ( cancelled == false ) && ( ( loader == null ) || ( loader.isCancelled() == false ) ) ) &&
                        ( ( expander == null ) || ( expander.isCancelled() == false ) ) )
                    {
                        if( loaded_playlist != null )
                        {
                            if( loaded_playlist != null )
                            {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction( BROADCAST_PLAYLIST_LOADED );
                                broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
                                // The cache is set before sending, so a receiver that calls
                                // getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = loaded_playlist;
                                broadcast_intent.putExtra( EXTRA_FILENAME, playlist_filename );
                                broadcast_intent.putExtra( EXTRA_PLAYLIST_ID, loaded_playlist.id );

                                broadcastManager.sendBroadcast( broadcast_intent );
                            } // if
                        } // if
                        else
                        {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The status here is whatever loadPlaylist last set, for example STALE
                            // or NOT_FOUND.
                            broadcast_intent.putExtra( EXTRA_STATUS, status.name() );
                            broadcast_intent.putExtra( EXTRA_FILENAME, playlist_filename );
                            broadcastManager.sendBroadcast( broadcast_intent );
                        } // else
                    } // if
                    else
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( playlist_filename, null );
                    } // else
                } // else
            } // if
            else if( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Expanding works on the cached playlist, so a LOAD must have succeeded earlier in
                // this process.
                Playlist old_playlist = loadedPlaylist;
                Playlist new_playlist = null;

                if( old_playlist != null )
                {
                    final String old_playlist_id = old_playlist.id;
                    // Missing resource-id extras default to 0, and these ids go straight to
                    // getStringArray.
                    final int   files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int   titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int   descriptions_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int   track_types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String params_filename = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving happens only if the flag is true and the filename is not empty. A
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean params_save_after_expanding = ( ( "".equals( params_filename ) == false ) && ( intent
                                                                                                                     .getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ) );

                    // A cancel that arrives before expansion starts ends the request here,
                    // reporting the old playlist id.
                    if( cancelled == true )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, old_playlist.id );
                        return;
                    } // if
                    else if( old_playlist != null )
                    {
                        Resources resources = getResources();
                        if( resources != null )
                        {
                            expander = new Playlist.PlaylistExpander( old_playlist.id, old_playlist.name );
                            if( expander != null )
                            {
                                String[] playlist_files = resources.getStringArray( files_res_id );
                                String[] playlist_titles = resources.getStringArray( titles_res_id );
                                String[] playlist_descriptions = resources.getStringArray( descriptions_res_id );
                                String[] playlist_track_types = resources.getStringArray( track_types_res_id );

                                expander.description = old_playlist.description;
                                expander.author = old_playlist.author;
                                expander.copyright = old_playlist.copyright;
                                expander.version = old_playlist.version;
                                new_playlist = expander.addTracks( playlist_files,
                                                                playlist_titles,
                                                                playlist_descriptions,
                                                                playlist_track_types ).build();
                            } // if
                        } // if
                    } // else if
                    // Checked after addTracks(), so a cancel takes priority even if a new playlist
                    // was built.
                    if( ( expander != null ) && ( expander.isCancelled() == true ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, old_playlist_id );
                    } // if
                    else if( new_playlist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );

                        // AudioService is given the old playlist object, before the cache is
                        // switched to the new one.
                        AudioService.onPlaylistExpanded( old_playlist );

                        if( new_playlist != null )
                        {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The cache is replaced before the EXPANDED broadcast, which carries
                            // the new playlist's id.
                            loadedPlaylist = new_playlist;
                            broadcast_intent.putExtra( EXTRA_PLAYLIST_ID, new_playlist.id );
                            broadcastManager.sendBroadcast( broadcast_intent );
                        } // if
                        if( params_save_after_expanding == true )
                        {
                            // A save here moves the status on from EXPANDED to SAVING, then to
                            // SAVED or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist( new_playlist, params_filename );
                        } // if
                    } // else if
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, old_playlist_id );
                    } // else
                } // if
                else
                {
                    // Without a cached playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                } // else
            } // else if
            else if( ACTION_SAVE.equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );
                // Saving always writes the cached playlist; a null cache becomes ERROR_SAVING
                // inside savePlaylist.
                Playlist playlist = Audioplayer_1585019334_8fac9c9871_PlaylistManager.loadedPlaylist;
                String filename_param = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( playlist, filename_param );
            } // else if
            else if( ACTION_CANCEL.equals( action ) )
            {
                // no-op
            } // else if
        } // if
    } // onHandleIntent();

    @Override
    public int onStartCommand( Intent intent,
                               int    flags,
                               int    startId )
    {
        // This runs on the main thread as soon as the intent arrives, not after earlier queued
        // work, so it can mark a running load or expand as cancelled.
        if( ( intent != null ) && ( ACTION_CANCEL.equals( intent.getAction() ) ) )
        {
            cancelled = true;
            if( loader != null )
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            } // if
            if( expander != null )
            {
                expander.cancel();
            } // if
            // Asks the service to stop; onDestroy then cancels any loader or expander still
            // pending or running. The intent is still passed to super below, where onHandleIntent
            // ignores it.
            stopSelf();
        } // if
        return super.onStartCommand( intent, flags, startId );
    } // onStartCommand()
}
