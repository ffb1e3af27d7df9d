package com.talnora.deddy.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time in the order started. Each
 * request is reported by local broadcasts that carry its extras: DOWNLOADING when it starts,
 * PROGRESS while it runs, then exactly one of DOWNLOADED, CANCELLED or ERROR. The file is written
 * under TO_PATH plus ".part" and renamed once complete. The CANCEL action stops a queued or
 * running request for FROM_URI at once.
 */
public class FileDownloader extends Service {

    private static final long PROGRESS_INTERVAL = 500;

    /**
     * One request: its start intent, whether it was cancelled, and its connection while open.
     */
    private static class Download {
        final Intent request;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
        }
    }

    // Requests not finished yet, by FROM_URI. Used on the main thread only.
    private final Map<String, Download> downloads = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ExecutorService executor;
    private int pending;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();

        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Queues a download, or cancels the one for FROM_URI. A cancelled request that is queued ends
     * without a transfer; a running one has its connection closed. The service stops once every
     * request has ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;

        final String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
        if ("com.example.mp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.remove(fromUri);
            if (download != null) {
                download.cancelled = true;

                HttpURLConnection connection = download.connection;
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (pending == 0) {
                stopSelf(startId);
            }
        } else {
            final Download download = new Download(intent);
            downloads.put(fromUri, download);
            pending++;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    transfer(download);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (downloads.get(fromUri) == download) {
                                downloads.remove(fromUri);
                            }

                            pending--;
                            if (pending == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }

        return START_NOT_STICKY;
    }

    /**
     * Runs one request on the worker thread and ends it with DOWNLOADED, CANCELLED or ERROR. An
     * existing TO_PATH is an error unless OVERWRITE is set.
     */
    private void transfer(Download download) {
        String toPath = download.request.getStringExtra("com.example.mp3.extra.TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        String error = null;
        boolean downloaded = false;

        try {
            if (!download.request.getBooleanExtra("com.example.mp3.extra.OVERWRITE", false) && target.exists()) {
                error = "File already exists: " + toPath;
            } else if (!download.cancelled) {
                broadcast(reply(download, "DOWNLOADING"));

                error = fetch(download, part);
                if ((error == null) && !download.cancelled) {
                    if (part.renameTo(target)) {
                        downloaded = true;
                    } else {
                        error = "Unable to write " + toPath;
                    }
                }
            }
        } catch (IOException e) {
            error = e.toString();
        }

        if (downloaded) {
            broadcast(reply(download, "DOWNLOADED"));
        } else {
            part.delete();

            if (download.cancelled) {
                broadcast(reply(download, "CANCELLED"));
            } else {
                broadcast(reply(download, "ERROR").putExtra("com.example.mp3.extra.ERROR_MESSAGE", error));
            }
        }
    }

    /**
     * Fetches FROM_URI into part, sending ACCEPT_HEADER and PROGRESS broadcasts. Returns an error
     * message for a URL other than HTTP(S), a status other than 200 or a content type listed in
     * UNACCEPTABLE_MIME_TYPES, and null once the body is read or the request is cancelled.
     */
    private String fetch(Download download, File part) throws IOException {
        Intent request = download.request;
        String fromUri = request.getStringExtra("com.example.mp3.extra.FROM_URI");
        URLConnection opened = new URL(fromUri).openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            return "Not an HTTP URL: " + fromUri;
        }

        HttpURLConnection connection = (HttpURLConnection) opened;
        String accept = request.getStringExtra("com.example.mp3.extra.ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }

        // Set before cancelled is read, so a CANCEL either sees the connection or is seen here.
        download.connection = connection;
        try {
            if (download.cancelled) {
                return null;
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return "HTTP " + code + " " + connection.getResponseMessage();
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.mp3.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                return "Unacceptable content type " + type;
            }

            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long reported = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                int count;
                while (!download.cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytes += count;

                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL) {
                        reported = now;
                        broadcast(reply(download, "PROGRESS")
                                .putExtra("com.example.mp3.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.example.mp3.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A FileDownloader broadcast carrying the extras of the request.
     */
    private Intent reply(Download download, String result) {
        Intent intent = new Intent("com.example.mp3.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(download.request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
