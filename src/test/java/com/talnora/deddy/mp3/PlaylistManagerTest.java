/*
 * Sends single intents to PlaylistManager through a ServiceHost and checks each outcome two ways:
 * the last local broadcast with its STATUS extra, and the status that readStatus returns. setUp
 * registers a receiver for the five broadcast names before anything is delivered, so every
 * broadcast of a test is collected in order. The cases cover: a load of a missing, unnamed, stale
 * or unreadable file; expand and save with and without a current playlist; and jobs that follow a
 * CANCEL.
 */
package com.talnora.deddy.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's extra names; keys are made by appending STATUS, FILENAME,
     * MAX_AGE_MILLISECS or an array resource name.
     */
    private static final String EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceHost host;

    @Before
    public void setUp() {
        ServiceHost.newProcess();
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        // All five names are registered because assertLast reads whichever broadcast came last;
        // one left out would go unseen and an older broadcast would be checked instead.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // Every category of an intent must appear in the filter, so this lets through broadcasts
        // that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent action(String name) {
        // The explicit component lets the host's deliver find the service class from
        // getComponent().
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name, null, app, PlaylistManager.class);
    }

    private void assertLast(String broadcast, PlaylistStatus status) {
        // With no broadcast at all, get(-1) throws, which also fails the test.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PlaylistManager.getActionPrefix() + "broadcast." + broadcast, last.getAction());
        assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        // The status in the broadcast and the status stored for readStatus must agree.
        assertEquals(status, PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        host.start(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        host.start(PlaylistManager.createLoadIntent(app, ""));
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void loadOfAFileOlderThanTheMaximumAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("p", "P", Collections.<AudioItem>emptyList())).save(app, "old.json");
        // 20 ms is twice the 10 ms limit sent below: a file written at t and loaded at t+20 with a
        // 10 ms maximum age is STALE.
        Thread.sleep(20);
        host.start(PlaylistManager.createLoadIntent(app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void loadOfAFileThatHoldsNoPlaylistIsAnError() throws Exception {
        // Creates an empty file. It exists, so the result is not NOT_FOUND, yet it holds no
        // playlist.
        app.openFileOutput("broken.json", Context.MODE_PRIVATE).close();
        host.start(PlaylistManager.createLoadIntent(app, "broken.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandGivesPlaybackTheExpandedPlaylist() {
        Playlist compact = new Playlist("p", "P", Collections.<AudioItem>emptyList());
        PlaylistManager.setCurrentPlaylist(compact);
        // The playback side holds the empty compact playlist, so the assertion below can see
        // EXPAND replace it with one of the four default tracks.
        AudioService.onPlaylistLoaded(compact);
        host.start(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.readStatus(app));
        assertEquals(4, AudioService.getPlaylist().tracks.size());
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        host.start(action("EXPAND"));
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void saveWithoutACurrentPlaylistIsAnError() {
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void jobsAfterACancelReportCancellation() {
        // A current playlist is set so that the failures below come from the cancel, not from a
        // missing playlist as in expandWithoutACurrentPlaylistIsAnError.
        PlaylistManager.setCurrentPlaylist(new Playlist("p", "P", Collections.<AudioItem>emptyList()));
        // The CANCEL stays in effect for both later jobs: each is reported as cancelled instead of
        // running.
        host.start(action("CANCEL"));
        host.start(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        host.start(action("EXPAND"));
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }
}
