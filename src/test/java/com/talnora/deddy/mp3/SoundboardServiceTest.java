/*
 * Drives SoundboardService through its onStartCommand with a three-track playlist given to the
 * playback side before the service is built. After each action it checks the playback state, the
 * shadow MediaPlayer's state and data source, the playlist's current index, audio focus and
 * notifications. send builds the action intent, adds a track index only when it is not negative,
 * and idles the main looper so posted work runs before any assertion. The last test checks which
 * playlist AudioService keeps when an expanded one arrives.
 */
package com.talnora.deddy.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Prefix of the service's action names; send appends PLAY, PAUSE, SKIP and the other actions.
     */
    private static final String ACTION = "com.talnora.deddy.mp3.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private SoundboardService service;

    @Before
    public void setUp() {
        ServiceHost.newProcess();
        ServiceHost.registerSounds();
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        List<AudioItem> tracks = Arrays.asList(new AudioItem(files[0], "Chime", "", "sound"),
                new AudioItem(files[1], "Bell", "", "sound"), new AudioItem(files[2], "Horn", "", "sound"));
        playlist = new Playlist("p", "P", tracks);
        // Handed over before the service is built, so every action below works on these three
        // tracks.
        AudioService.onPlaylistLoaded(playlist);
        // The host is used only to build and bind; after this, intents go straight to the service
        // through send.
        service = new ServiceHost().service(SoundboardService.class);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, SoundboardService.class);
        // An index of -1 leaves the extra out, for actions that name no track.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        // Called directly rather than through the host, so only this intent is handled; a fixed
        // start id of 1 is enough here.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer player() {
        return shadowOf(ServiceHost.playerOf(service.playerController));
    }

    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // The player's data source must be the track's file parsed as a URI, and the playlist's
        // currentIndex must point at that same track.
        assertEquals(DataSource.toDataSource(app, Uri.parse(playlist.tracks.get(index).file)), player().getDataSource());
        assertEquals(index, playlist.currentIndex);
    }

    @Test
    public void playStartsTheTrackWithFocusAndNotification() {
        send("PLAY", 1);
        assertPlaying(1);
        assertEquals(FocusState.REQUESTED, service.focusState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bell (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A cache save meanwhile shows a notification of its own.
        Robolectric.buildService(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class)).create().startCommand(0, 1);
        notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Bell (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pauseThenPlayIfPausedResumes() {
        send("PLAY", 0);
        send("PAUSE", -1);
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        send("PLAY_IF_PAUSED", -1);
        assertPlaying(0);
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedActOnlyInThoseStates() {
        send("PLAY_IF_PAUSED", -1);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        send("PLAY", 0);
        send("PLAY_IF_PAUSED", -1);
        assertPlaying(0);
        send("PAUSE_IF_PLAYING", -1);
        assertEquals(PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void skipAtTheEndStopsWithoutRepeatAndWrapsWithIt() {
        // Track 2 is the last of three. SKIP stops playback without repeat; with repeat it wraps
        // to index 0.
        send("PLAY", 2);
        send("SKIP", -1);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        playlist.repeat = true;
        send("PLAY", 2);
        send("SKIP", -1);
        assertPlaying(0);
    }

    @Test
    public void rewindGoesBackATrackNearItsStartAndRestartsTheFirst() {
        send("PLAY", 1);
        send("REWIND", -1);
        assertPlaying(0);
        // Half a second later, REWIND on the first track has no earlier track to go to, so track 0
        // restarts from position 0.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        send("REWIND", -1);
        assertPlaying(0);
        assertEquals(0, player().getCurrentPositionRaw());
    }

    @Test
    public void stopReleasesFocusAndNotification() {
        send("PLAY", 0);
        send("STOP", -1);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertEquals(FocusState.NONE, service.focusState);
        // Stopping must abandon the focus request, leave no notification, and clear the player in
        // the controller.
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusRequest());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNull(ServiceHost.playerOf(service.playerController));
    }

    @Test
    public void becomingNoisyPauses() {
        send("PLAY", 0);
        // Sent as an app-wide broadcast; idling the looper delivers it to the service's receiver.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void unknownActionsAndNullIntentsChangeNothing() {
        send("PLAY", 0);
        send("UNKNOWN", -1);
        // A null intent must be tolerated and, like the unknown action, leave playback as it was.
        service.onStartCommand(null, 0, 2);
        assertPlaying(0);
    }

    @Test
    public void anExpandedPlaylistIsLetGoForThePlaylistServicesOne() {
        // Shares the tracks but is a different object, so assertSame can tell the playlists apart.
        Playlist current = new Playlist("p", "P", playlist.tracks);
        PlaylistManager.setCurrentPlaylist(current);
        // An expanded playlist other than the original is ignored. Expanding the original hands
        // playback the manager's current playlist in its place.
        AudioService.onPlaylistExpanded(new Playlist("q", "Q", playlist.tracks));
        assertSame(playlist, AudioService.getPlaylist());
        AudioService.onPlaylistExpanded(playlist);
        assertSame(current, AudioService.getPlaylist());
    }
}
