/*
 * Each test drives the bound AudioCacheService through its public methods or a start command, then
 * runs by hand every helper service it started, checking its class on the way. Downloads hit a
 * loopback HTTP server whose answer depends on the path. Broadcasts land in received, and await
 * idles the main looper until a matching one shows up. setUp resets the named caches and binds a
 * fresh service, and tearDown destroys it, so each test starts from an empty cache.
 */
package com.talnora.deddy.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Runs AudioCacheService as Android creates and binds it. The test stands in for the host: it runs
 * the services the cache service starts, and serves the downloads from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key; an extra is read or put as X plus its name, such as X +
     * "FROM_URI".
     */
    private static final String X = "com.example.mp3.extra.";
    /**
     * Prefix of every broadcast action the receiver listens for; setUp and await append the short
     * action name to it.
     */
    private static final String BROADCAST = "com.example.mp3.AudioCache.broadcast.";
    /**
     * Body served for every audio path; tests compare the cached file to it byte for byte.
     */
    private static final byte[] SONG = new byte[50000];

    static {
        // A fixed seed makes the bytes the same on every run, so a failure can be repeated.
        new Random(1).nextBytes(SONG);
    }

    /**
     * Filled by receiver and scanned whole by await; it is not cleared within a test, so await
     * also matches a broadcast that arrived earlier.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private ServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws IOException {
        // Registers null for each cache file name the tests select, which empties the registry as
        // in savedCacheLoadsBackAndUnsavedNameReportsError, so no test sees another's items.
        for (String name : new String[] {"saved", "other", "main"}) {
            AudioCacheService.registerCache(name, null);
        }

        // Robolectric reports external storage as removed unless told otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // A pool thread per exchange, so the ten-second slow response does not hold up another
        // request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        // A filter matches only when it holds every category of the intent, so broadcasts carrying
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        bind();
    }

    /**
     * LocalBroadcastManager is a process-wide singleton that outlives the test, so the service and
     * the test's receiver are taken off it.
     */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Serves SONG as audio for any path, except "missing" (404), "page" (text/html) and "slow",
     * which trickles it out over ten seconds.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.contains("missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        // The page path returns text/html with status 200, which the cache must still reject by
        // its type.
        exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, SONG.length);
        // With step 250 the body goes out in 50000 / 250 = 200 writes with a 50 ms pause each,
        // about ten seconds; SONG.length divides evenly by 250, so no write runs past the array.
        // Otherwise it is one write with no pause.
        int step = path.contains("slow") ? 250 : SONG.length;
        try (OutputStream body = exchange.getResponseBody()) {
            for (int sent = 0; sent < SONG.length; sent += step) {
                body.write(SONG, sent, step);
                body.flush();
                Thread.sleep((step < SONG.length) ? 50 : 0);
            }
        } catch (IOException | InterruptedException e) {
            // The client has gone
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void bind() {
        // onBind is called directly; the ServiceBinder hands back the service object itself, so
        // tests call its methods without IPC.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        cache = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
    }

    private void startAction(String action, String extra, String value) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction("com.example.mp3.AudioCache.action." + action);
        // Flags 0 and start id 1; the action name is appended to the service's action prefix.
        controller.withIntent(intent.putExtra(X + extra, value)).startCommand(0, 1);
    }

    private Intent nextStarted(Class<?> service) {
        // Takes the oldest start request still queued by the app and checks it is the expected
        // service, so a test fails if the cache service started something else first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Runs the next service the cache service started, which must be of the given class.
     */
    private <T extends Service> ServiceController<T> run(Class<T> service) {
        // Built from the cache service's own intent, so the helper sees the extras that were sent.
        return Robolectric.buildService(service, nextStarted(service)).create().startCommand(0, 1);
    }

    /**
     * Idles the main looper until an AudioCache broadcast of action with extra equal to value has
     * arrived, and returns it.
     */
    private Intent await(String action, String extra, String value) throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about thirty seconds; each round first idles the main
        // looper, where local broadcasts are delivered. The value is compared with equals, so ""
        // matches an empty extra.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + action) && value.equals(intent.getStringExtra(X + extra))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + action + " with " + extra + " " + value);
    }

    private String download(String name) {
        String uri = url(name);
        assertTrue(cache.download(uri, false, false, null));
        // Kept in a field so cancelDownloadEndsInCancelled can send the running downloader a
        // second command.
        downloader = run(FileDownloader.class);
        return uri;
    }

    private boolean foregroundStopped() {
        return shadowOf(controller.get()).isForegroundStopped();
    }

    private String[] cacheFolder() {
        return new File(cache.getFolder()).list();
    }

    @Test
    public void downloadLandsInTheCacheFolderAndStartsItsAutoplay() throws Exception {
        String uri = url("song.mp3");
        // After the download the cache service must send this pending broadcast; its action is
        // checked below as the app's first broadcast.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.download(uri, false, true, play));
        run(FileDownloader.class);
        Intent downloaded = await("DOWNLOADED", "FROM_URI", uri);

        // The file keeps the URL's last path segment as its name under the app's external Music
        // folder.
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.talnora.deddy.mp3/files/Music/song.mp3");
        assertEquals(file.getPath(), cache.getFilePath(uri));
        assertEquals(file.getPath(), downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(foregroundStopped());
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        String uri = download("song.mp3");
        await("DOWNLOADED", "FROM_URI", uri);

        assertTrue(cache.download(uri, false, false, null));
        Intent already = await("ALREADY_IN_CACHE", "FROM_URI", uri);
        assertEquals(cache.getFilePath(uri), already.getStringExtra(X + "TO_PATH"));
        // The cached copy is reported without starting FileDownloader again.
        assertNull(shadowOf(app).getNextStartedService());
        // No "Downloading" notification stays for a download that never starts.
        assertTrue(foregroundStopped());
    }

    @Test
    public void httpErrorAndHtmlPageEndInError() throws Exception {
        // Each pair is a path and text the error message must contain: the 404 status or the
        // rejected content type.
        for (String[] answer : new String[][] {{"missing.mp3", "404"}, {"page.mp3", "text/html"}}) {
            String uri = download(answer[0]);
            // Errors carry the URL in FILE rather than FROM_URI.
            Intent error = await("ERROR", "FILE", uri);
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(answer[1]));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(cache.isDownloaded(uri));
        }
        // A failed download leaves no partial file behind.
        assertEquals(0, cacheFolder().length);
        assertTrue(foregroundStopped());
    }

    @Test
    public void cancelDownloadEndsInCancelled() throws Exception {
        String uri = download("slow.mp3");
        // Waits until the slow body is streaming, so the cancel reaches a download in progress.
        await("DOWNLOADING", "FROM_URI", uri);

        cache.cancelDownload(uri);
        // cancelDownload starts FileDownloader again; that intent goes to the existing downloader
        // as start id 2 instead of a new instance, so the running transfer sees it.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        assertEquals(uri, await("STATUS_CHANGE", "STATUS", "CANCELLED").getStringExtra(X + "FILE"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertEquals(0, cacheFolder().length);
        assertTrue(foregroundStopped());
    }

    @Test
    public void deleteDownloadAndDeleteActionRemoveTheFile() throws Exception {
        String first = download("one.mp3");
        await("DOWNLOADED", "FROM_URI", first);
        String second = download("two.mp3");
        await("DOWNLOADED", "FROM_URI", second);
        String firstPath = cache.getFilePath(first);

        assertTrue(cache.deleteDownload(first));
        // The second file is removed through the DELETE start command instead of the method.
        startAction("DELETE", "FROM_URI", second);
        assertEquals(firstPath, await("DELETED", "FROM_URI", first).getStringExtra(X + "TO_PATH"));
        await("DELETED", "FROM_URI", second);
        assertEquals(0, cacheFolder().length);
        assertFalse(cache.isDownloaded(first));
        assertFalse(cache.isDownloaded(second));

        // A delete that ends after the service is destroyed reaches its own cache.
        String third = download("three.mp3");
        await("DOWNLOADED", "FROM_URI", third);
        assertTrue(cache.deleteDownload(third));
        // Destroying right after deleteDownload checks that the DELETED broadcast still arrives;
        // bind afterwards gives tearDown a live service to destroy.
        controller.destroy();
        await("DELETED", "FROM_URI", third);
        bind();
    }

    @Test
    public void itemsAddedBeforeTheFirstFileIsChosenAreKept() throws Exception {
        // Set while no cache file is chosen yet; "main" was never saved, so its load reports ERROR
        // with an empty FILE, and the 3 seconds must survive it.
        cache.setSecondsAndStatus(url("a.mp3"), 3, CacheItem.Status.READY);
        cache.selectCacheFile("main");
        run(AudioCacheLoader.class);
        await("ERROR", "FILE", "");
        assertEquals(3, cache.getItem(url("a.mp3")).seconds);
    }

    @Test
    public void savedCacheLoadsBackAndUnsavedNameReportsError() throws Exception {
        cache.selectCacheFile("saved");
        run(AudioCacheLoader.class);
        await("ERROR", "FILE", "");

        cache.setSecondsAndStatus(url("a.mp3"), 42, CacheItem.Status.READY);
        startAction("SAVE_CACHE", "FILENAME", "saved");
        ServiceController<AudioCacheSaver> saver = run(AudioCacheSaver.class);
        // The saver must run in the foreground while it writes.
        assertNotNull(shadowOf(saver.get()).getLastForegroundNotification());
        await("SAVED", "FILENAME", "saved");

        // A new process: a new service and an empty registry.
        controller.destroy();
        // Empties the registry so the next load must read the saved file rather than memory.
        AudioCacheService.registerCache("saved", null);
        bind();
        cache.selectCacheFile("saved");
        run(AudioCacheLoader.class);
        await("LOADED", "FILENAME", "saved");
        assertEquals(42, cache.getItem(url("a.mp3")).seconds);
    }

    @Test
    public void mergeCacheFileMergesAnotherFilesItems() throws Exception {
        cache.selectCacheFile("other");
        run(AudioCacheLoader.class);
        cache.setSecondsAndStatus(url("a.mp3"), 7, CacheItem.Status.READY);
        // Switching files saves the file left.
        cache.selectCacheFile("main");
        // Leaving "other" starts the saver for it, then the loader for "main", in that order; run
        // checks each class.
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        await("SAVED", "FILENAME", "other");
        assertFalse(cache.contains(url("a.mp3")));

        cache.setSecondsAndStatus(url("b.mp3"), 9, CacheItem.Status.READY);
        // Merging keeps the current b.mp3 and brings back a.mp3 from "other".
        cache.mergeCacheFile("other");
        run(AudioCacheLoader.class);
        await("LOADED", "FILENAME", "other");
        assertEquals(7, cache.getItem(url("a.mp3")).seconds);
        assertEquals(9, cache.getItem(url("b.mp3")).seconds);
    }

    @Test
    public void statusSettersBroadcastStatusChange() throws Exception {
        String key = url("a.mp3");
        cache.setStatus(key, CacheItem.Status.QUEUED);
        cache.setSecondsAndStatus(key, 5, CacheItem.Status.ERROR);
        // await scans all received broadcasts, so the two status changes are found whatever order
        // they came in.
        assertEquals(key, await("STATUS_CHANGE", "STATUS", "QUEUED").getStringExtra(X + "FILE"));
        assertEquals(key, await("STATUS_CHANGE", "STATUS", "ERROR").getStringExtra(X + "FILE"));
        assertEquals(5, cache.getItem(key).seconds);
    }

    @Test
    public void aRemoteTrackOnTheScreenIsDownloadedThenPlayedFromTheCache() throws Exception {
        // The service from setUp is replaced by one that ServiceHost runs in a fresh process along
        // with the player service.
        controller.destroy();
        ServiceHost.newProcess();
        ServiceHost.registerSounds();
        ServiceHost host = new ServiceHost();
        controller = host.controller(AudioCacheService.class);
        String uri = url("remote.mp3");
        PlaylistManager.setCurrentPlaylist(new Playlist("p", "P",
                Collections.singletonList(new AudioItem(uri, "Remote", "", "sound"))));
        Audioplayer screen = Robolectric.buildActivity(Audioplayer.class).setup().get();
        host.runAll();

        AudioplayerTest.itemAt(screen, 0).performClick();
        final SoundboardService player = host.service(SoundboardService.class);
        // Keeps running queued services until the player reports Playing.
        ServiceHost.waitFor(() -> {
            host.runAll();
            return player.playbackState == PlaybackState.Playing;
        });
        String path = ((AudioCacheService) screen.audioCache).getFilePath(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The player's data source must be the cached file, not the remote URL.
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(new File(path))),
                shadowOf(ServiceHost.playerOf(player.playerController)).getDataSource());
    }
}
