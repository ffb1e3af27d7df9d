/*
 * Starts the Audioplayer screen under Robolectric, with a ServiceHost standing in for Android's
 * service handling. It then checks the track list and the playback panel through the laid-out
 * RecyclerView. setUp resets static state and registers one-second sounds before each test.
 * start() must run the host after setup so that the services the screen started finish before the
 * assertions read their results. The first test relaunches in a fresh process to check that the
 * saved playlist is read back.
 */
package com.talnora.deddy.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;

    @Before
    public void setUp() {
        // Clears the static playlists and the shared LocalBroadcastManager before a new host is
        // built, so nothing from an earlier test reaches this one.
        ServiceHost.newProcess();
        ServiceHost.registerSounds();
        host = new ServiceHost();
    }

    private Audioplayer start() {
        ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        // setup() only records the screen's startService calls; runAll delivers them and drains
        // the worker threads, so the adapter is filled before the screen is returned.
        host.runAll();
        return controller.get();
    }

    static View itemAt(Audioplayer activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // A measure and layout pass at 480 by 800 makes the RecyclerView bind its view holders;
        // without it, findViewHolderForAdapterPosition finds none.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String titleAt(Audioplayer activity, int position) {
        return ((TextView) itemAt(activity, position).findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void firstStartListsTheDefaultTracksAndSavesThemAndTheNextStartLoadsThem() {
        Audioplayer first = start();
        assertEquals(4, first.adapter.getItemCount());
        assertEquals("Chime", titleAt(first, 0));
        assertEquals("Drum", titleAt(first, 3));
        assertTrue(new File(app.getFilesDir(), Audioplayer.PLAYLIST_FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

        // A second launch: the static playlists are cleared, so the screen can only get its four
        // tracks from the file the first run saved.
        ServiceHost.newProcess();
        host = new ServiceHost();
        Audioplayer second = start();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertEquals(4, second.adapter.getItemCount());
        assertEquals("Bell", titleAt(second, 1));
    }

    @Test
    public void tappingATrackPlaysItInThePanelAndStopHidesThePanel() {
        Audioplayer screen = start();
        itemAt(screen, 2).performClick();
        host.runAll();
        // The host keeps one instance per service class, so this is the same SoundboardService
        // that the click's intent reached.
        SoundboardService player = host.service(SoundboardService.class);
        assertEquals(PlaybackState.Playing, player.playbackState);
        assertEquals("Horn", player.getTrackTitle());
        assertEquals(View.VISIBLE, screen.panel.getVisibility());
        assertEquals("Horn", screen.panelTitle.getText().toString());

        screen.findViewById(R.id.stop_button).performClick();
        host.runAll();
        // Advances the main looper's clock by one second so that work the stop posted with a delay
        // runs before the panel is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PlaybackState.Stopped, player.playbackState);
        assertEquals(View.GONE, screen.panel.getVisibility());
    }
}
