/*
 * Checks the dialog that a long-press on a track opens, over a five-track playlist built in setUp.
 * setUp calls ServiceHost.newProcess and builds a new host before it sets the playlist and builds
 * the screen. infoOf does the press, waits and reads the message, and StartApp reuses it. The last
 * test covers the failing cases, where a toast appears instead of a dialog.
 */
package com.talnora.deddy.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Rebuilt in setUp for each test, after the playlist it lists is set.
     */
    private Audioplayer screen;

    @Before
    public void setUp() throws Exception {
        ServiceHost.newProcess();
        new ServiceHost();
        File empty = new File(RuntimeEnvironment.getApplication().getFilesDir(), "empty.mp3");
        empty.createNewFile();
        // A real copy of the raw chime under a name containing '#', so track 4 is a plain path
        // whose tags must still be read.
        File hashed = new File(empty.getParent(), "chime #1.mp3");
        Files.copy(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.chime), hashed.toPath());
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        // The order fixes the positions the tests use: 0 is the chime, 1 the drum, 2 a missing
        // resource, 3 the empty file, and 4 the '#' path.
        PlaylistManager.setCurrentPlaylist(new Playlist("p", "P", Arrays.asList(
                new AudioItem(files[0], "Chime", "A single high chime", "sound"),
                new AudioItem(files[3], "Drum", "A soft drum hit", "sound"),
                new AudioItem("android.resource://com.talnora.deddy.mp3/raw/missing", "Gone", "No such sound", "sound"),
                new AudioItem(Uri.fromFile(empty).toString(), "Empty", "An empty file", "sound"),
                new AudioItem(hashed.getPath(), "Chime", "A single high chime", "sound"))));
        screen = Robolectric.buildActivity(Audioplayer.class).setup().get();
    }

    /** Long-presses a track and returns the text of the info dialog that follows. */
    static String infoOf(Audioplayer screen, int position) throws Exception {
        // Cleared first so that the wait below ends on the dialog from this press, not on a flag
        // left true by an earlier call.
        screen.showingTrackInfo = false;
        AudioplayerTest.itemAt(screen, position).performLongClick();
        ServiceHost.waitFor(() -> screen.showingTrackInfo);
        // The newest dialog is taken as the one this press opened, and it must be a showing
        // AlertDialog before its message view is read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aTaggedTrackShowsItsTags() throws Exception {
        // A tagged track lists each tag on its own line, then the playlist description.
        assertEquals("Title: Chime\nArtist: Talnora Sound Lab\nAlbum: Soundboard Basics\nGenre: Sound Clip\n"
                + "Description: A single high chime", infoOf(screen, 0));
        // A file path is read as it is, so a '#' in the name is no URI fragment.
        assertTrue(infoOf(screen, 4).contains("Artist: Talnora Sound Lab"));
    }

    @Test
    public void anUntaggedTrackShowsItsTitleAndDescription() throws Exception {
        // With no tags, only the playlist title and description are shown.
        assertEquals("Title: Drum\nDescription: A soft drum hit", infoOf(screen, 1));
        // A screen whose fallback fills the fields itself keeps the title too.
        Audioplayer other = Robolectric.buildActivity(Audioplayer_1585019332_32a1044473.class).setup().get();
        assertTrue(infoOf(other, 1).startsWith("Title: Drum\n"));
    }

    @Test
    public void aMissingOrEmptyTrackShowsTheErrorAndAMissingOneItsStatus() throws Exception {
        // Waits on a toast, not the flag, because the flag stays false for a missing track, as
        // asserted below.
        AudioplayerTest.itemAt(screen, 2).performLongClick();
        ServiceHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        // The status line names the URI that could not be found.
        assertEquals("Not found: android.resource://com.talnora.deddy.mp3/raw/missing",
                ((TextView) screen.findViewById(R.id.status)).getText().toString());

        // An empty file is too short for mp3agic: the same error.
        int toasts = ShadowToast.shownToastCount();
        AudioplayerTest.itemAt(screen, 3).performLongClick();
        // The toast count is used, not the text, because the latest toast already holds the
        // expected text from the first press, so waiting on the text would end at once.
        ServiceHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
