/*
 * Runs each activity the manifest declares, other than Audioplayer itself, as an Audioplayer
 * subclass on a two-item playlist. The first item is a bundled sound whose info must name artist
 * and album. The second is a resource URI with no sound behind it, whose long click must bring the
 * error toast and a "Not found" status line. Before that, assertOwnClasses uses reflection to
 * check that the subclass's factories hand back objects of classes other than the base's. Every
 * screen gets a fresh process and host, so state cannot carry from one screen to the next.
 */
package com.talnora.deddy.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Runs every other player screen of the manifest; a screen added there is tested here. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * Ordered like the made array in assertOwnClasses: index i names the factory whose result sits
     * at made[i].
     */
    private static final String[] FACTORIES = {"newTrackLoadListener", "newTrackInfoCallback", "newNoTrackInfoRunnable",
            "newTrackInfoErrorRunnable"};

    @Test
    public void everyPlayerScreenShowsTrackInfoThroughItsOwnClasses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String chime = app.getResources().getStringArray(R.array.playlist_files)[0];
        String missing = "android.resource://com.talnora.deddy.mp3/raw/missing";
        int screens = 0;
        for (ActivityInfo activity : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (activity.name.equals(Audioplayer.class.getName())) {
                continue;
            }
            ServiceHost.newProcess();
            // The new host is not kept: it is built only so that its constructor binds the audio
            // cache for this screen.
            new ServiceHost();
            // Set before the activity is built, so the screen lists exactly these two items.
            PlaylistManager.setCurrentPlaylist(new Playlist("p", "P", Arrays.asList(
                    new AudioItem(chime, "Chime", "A single high chime", "sound"),
                    new AudioItem(missing, "Gone", "No such sound", "sound"))));
            Class<? extends Audioplayer> type = Class.forName(activity.name).asSubclass(Audioplayer.class);
            Audioplayer screen = Robolectric.buildActivity(type, new Intent().setClassName(app, activity.name)).setup().get();
            assertOwnClasses(type, screen);

            String info = TrackInfoTest.infoOf(screen, 0);
            assertTrue(activity.name + ": " + info, info.contains("Artist: Talnora Sound Lab") && info.contains("Album: Soundboard Basics"));

            ShadowToast.reset();
            AudioplayerTest.itemAt(screen, 1).performLongClick();
            // The lookup of the missing item finishes on a thread the host does not run. So the
            // main looper is pumped until a toast appears, for up to 3000 tries 10 ms apart.
            ServiceHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.name, app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(activity.name, "Not found: " + missing, ((TextView) screen.findViewById(R.id.status)).getText().toString());
            screens++;
        }
        // Fails if the manifest lists no screen besides Audioplayer, so an empty loop cannot pass.
        assertTrue(screens > 0);
    }

    /** Each factory the screen overrides hands the flow a class of its own, not the base's Audioplayer$16..$19. */
    private static void assertOwnClasses(Class<? extends Audioplayer> type, Audioplayer screen) {
        // Empty fields are enough here, since only the classes of the factories' results are
        // inspected.
        AudioItem item = new AudioItem("", "", "", "");
        Object[] made = {screen.newTrackLoadListener(item), screen.newTrackInfoCallback(item),
                screen.newNoTrackInfoRunnable(item), screen.newTrackInfoErrorRunnable()};
        int overridden = 0;
        for (int i = 0; i < FACTORIES.length; i++) {
            boolean overrides = false;
            // getDeclaredMethods lists only what the subclass declares itself, so an inherited
            // factory counts as not overridden.
            for (Method method : type.getDeclaredMethods()) {
                overrides |= method.getName().equals(FACTORIES[i]);
            }
            overridden += overrides ? 1 : 0;
            // For i = 2 the base class name is Audioplayer$18: the result's class must differ from
            // it exactly when the subclass declares newNoTrackInfoRunnable.
            assertEquals(type.getName() + "." + FACTORIES[i], overrides,
                    !made[i].getClass().getName().equals(Audioplayer.class.getName() + "$" + (16 + i)));
        }
        // A screen that overrides none of the four factories would run the base flow unchanged,
        // which this rejects.
        assertTrue(type.getName(), overridden > 0);
    }
}
