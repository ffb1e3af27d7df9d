/*
 * Finds each manifest service whose class name ends in _PlaylistManager, or is
 * AudioplayerPlaylistManager, and learns its names by reflection. These are its static Playlist
 * field and its static (Context, String) method returning the load Intent, from which the action
 * and extra prefixes are cut. For each service it seeds a fresh playlist carrying detail strings,
 * clears the field after EXPAND, and compares what LOAD reads back with the expanded playlist. The
 * found services are counted and checked against a fixed total.
 */
package com.talnora.deddy.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives each other playlist service of the manifest through its own intents: EXPAND a fresh
 * current playlist from the default arrays and save it, then LOAD that file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachServiceExpandsSavesAndLoadsTheDefaultPlaylist() throws Exception {
        ServiceHost.newProcess();
        ServiceHost host = new ServiceHost();
        final List<Intent> loaded = new ArrayList<>();
        final List<Intent> errors = new ArrayList<>();
        JSONObject details = new JSONObject();
        // Gives each non-final String field of Playlist a value built from its name (a field x
        // gets "the x"), so the save and load round trip can be seen to keep them.
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers())) {
                details.put(field.getName(), "the " + field.getName());
            }
        }
        int count = 0;
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // Any other service is skipped and not counted.
            if (!info.name.endsWith("_PlaylistManager") && !info.name.endsWith(".AudioplayerPlaylistManager")) {
                continue;
            }
            count++;
            Class<?> type = Class.forName(info.name);
            // Each service saves under its own simple name plus .json, so no service overwrites
            // another's file.
            String file = type.getSimpleName() + ".json";
            Field current = null;
            Intent load = null;
            // The service's static Playlist field is taken as its current playlist; setAccessible
            // lets the test read and write it even when it is private.
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                    current = field;
                    current.setAccessible(true);
                }
            }
            // The Intent-returning (Context, String) method is called with a null receiver, which
            // works only because it is static; its result is the load intent reused below.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getReturnType() == Intent.class
                        && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Context.class, String.class})) {
                    method.setAccessible(true);
                    load = (Intent) method.invoke(null, app, file);
                }
            }
            // The service's own names: its action prefix from its load intent, its extra names
            // from the file name extra that intent carries.
            String prefix = load.getAction().replace("action.LOAD", "");
            // A key ending in FILENAME, such as X.extra.FILENAME, yields X.extra., the prefix all
            // later extra keys are built on; other keys leave extra unchanged.
            String extra = null;
            for (String key : load.getExtras().keySet()) {
                extra = key.endsWith("FILENAME") ? key.replace("FILENAME", "") : extra;
            }
            // Each service gets its own receiver, but all of them feed the shared lists, so those
            // are cleared before each count.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    (intent.getAction().endsWith("ERROR") ? errors : loaded).add(intent);
                }
            }, filter);

            Playlist fresh = new Playlist(type.getSimpleName(), "Fresh", Collections.<AudioItem>emptyList());
            // fad01ec2c7 names its playlist after the source's basePath: here none, so a null name.
            Playlist.setDetails(fresh, type.getSimpleName().contains("fad01ec2c7") ? new JSONObject() : details);
            // A null receiver sets the static field. The playback side gets the same object so
            // that assertNotSame below can show it was replaced.
            current.set(null, fresh);
            AudioService.onPlaylistLoaded(fresh);
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, type)
                    .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(extra + "FILENAME", file)
                    .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
            host.start(expand);
            // Read right after EXPAND and before the field is cleared, to keep the expanded
            // playlist for comparison with what LOAD reads back.
            Playlist expanded = (Playlist) current.get(null);
            // The playback service lets the replaced playlist go.
            assertNotSame(type.getSimpleName(), fresh, AudioService.getPlaylist());
            // With the field cleared, the playlist seen after LOAD can only come from the saved
            // file.
            current.set(null, null);
            // Broadcasts from EXPAND are dropped, so only the load's PLAYLIST_LOADED is counted.
            loaded.clear();
            host.start(load);

            Playlist playlist = (Playlist) current.get(null);
            List<String> titles = new ArrayList<>();
            for (AudioItem track : playlist.tracks) {
                titles.add(track.title);
            }
            assertEquals(type.getSimpleName(), Arrays.asList("Chime", "Bell", "Horn", "Drum"), titles);
            assertEquals(type.getSimpleName(), type.getSimpleName(), playlist.id);
            assertEquals(type.getSimpleName(), expanded.name, playlist.name);
            assertEquals(type.getSimpleName(), Playlist.details(expanded).toString(), Playlist.details(playlist).toString());
            assertEquals(type.getSimpleName(), 1, loaded.size());
            assertEquals(type.getSimpleName(), file, loaded.get(0).getStringExtra(extra + "FILENAME"));

            // An EXPAND after a CANCEL is reported once, as cancelled.
            host.start(new Intent(prefix + "action.CANCEL", null, app, type));
            // Cleared after the CANCEL, so only what the repeated EXPAND reports is counted.
            errors.clear();
            host.start(expand);
            assertEquals(type.getSimpleName(), 1, errors.size());
            assertEquals(type.getSimpleName(), "CANCELLED_EXPANDING", errors.get(0).getStringExtra(extra + "STATUS"));
        }
        // Each matched service raises count once, so adding such a service to the manifest or
        // removing one changes this total.
        assertEquals(49, count);
    }
}
