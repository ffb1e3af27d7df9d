package com.talnora.deddy.mp3;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track's audio readable as a local file, off the main thread: a file path, or the audio
 * cache's copy of a URL, is used as it is; any other URI is copied into the app's cache. The listener hears, on the main thread, a
 * status for a failure and then the result, which is null when the track could not be loaded.
 */
class TrackLoader {

	interface AudioItemListener {
		void onLoaded(LoadResult result);

		void onStatus(String message, int code);
	}

	/** The track's audio could not be read. */
	static final int STATUS_ERROR = -1;
	/** The track's audio does not exist. */
	static final int STATUS_NOT_FOUND = -3;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	TrackLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	void load(final AudioItem item, final AudioItemListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LoadResult result = null;
				String message = null;
				int code = 0;
				try {
					result = new LoadResult(localFile(item));
				} catch (FileNotFoundException e) {
					message = context.getString(R.string.track_not_found, item.file);
					code = STATUS_NOT_FOUND;
				} catch (IOException | RuntimeException e) {
					message = context.getString(R.string.track_unreadable, item.file);
					code = STATUS_ERROR;
				}
				final LoadResult loaded = result;
				final String status = message;
				final int statusCode = code;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (status != null) {
							listener.onStatus(status, statusCode);
						}
						listener.onLoaded(loaded);
					}
				});
			}
		}).start();
	}

	private File localFile(AudioItem item) throws IOException {
		String path = item.file;
		AudioCacheMap cache = AudioCacheService.getCache(Audioplayer.AUDIO_CACHE_FILE);
		if (cache != null && cache.isDownloaded(item.file)) {
			path = cache.getFilePath(item.file);
		}
		Uri uri = Uri.parse(path);
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			File file = new File(uri.getScheme() == null ? path : uri.getPath());
			if (!file.isFile()) {
				throw new FileNotFoundException(item.file);
			}
			return file;
		}
		File copy = new File(context.getCacheDir(), "track_info.mp3");
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException(item.file);
		}
		try {
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return copy;
	}
}
