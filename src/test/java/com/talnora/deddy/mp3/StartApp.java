/*
 * Drives the launched screen through one tap and one long-press and prints what it sees rather
 * than asserting: the status line, every track title, the panel after the tap, and the first
 * track's info. It reuses AudioplayerTest and TrackInfoTest helpers to reach list items and the
 * info dialog. Between steps it calls runAll on a ServiceHost.
 */
package com.talnora.deddy.mp3;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the manifest's launcher intent, with Robolectric as the
 * host, and prints what the screen shows. Left out of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost.registerSounds();
        ServiceHost host = new ServiceHost();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest, not this test, decides which activity starts; asSubclass throws
        // ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast throws if the manifest's launcher is any activity other than Audioplayer.
        Audioplayer screen = (Audioplayer) Robolectric.buildActivity(launcher, launch).setup().get();
        host.runAll();

        System.out.println("== " + launcher.getSimpleName() + " started; status: '"
                + ((TextView) screen.findViewById(R.id.status)).getText() + "'");
        for (int i = 0; i < screen.adapter.getItemCount(); i++) {
            System.out.println("  track " + (i + 1) + ": " + AudioplayerTest.titleAt(screen, i));
        }

        AudioplayerTest.itemAt(screen, 0).performClick();
        // Called again after the tap so that the panel and the service's playbackState are read
        // after the host has run.
        host.runAll();
        System.out.println("== tapped track 1; panel: '" + screen.panelTitle.getText() + "' ["
                + screen.pauseButton.getText() + "] shown: " + (screen.panel.getVisibility() == View.VISIBLE)
                + "; playback state: " + host.service(SoundboardService.class).playbackState);

        System.out.println("== info of track 1:\n" + TrackInfoTest.infoOf(screen, 0));
    }
}
