package com.talnora.deddy.mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with its play state. The tracks are fixed; the play state changes while
 * the playlist plays and is saved with it.
 */
class Playlist {

	final String id;
	final String name;
	final List<AudioItem> tracks;

	/** 0-based index of the current track. */
	int currentIndex;
	/** Offset within the current track, in ms. */
	long currentPosition;
	boolean shuffle;
	boolean repeat;

	/**
	 * The playlist's details, which a playlist service copies onto the expander: each String
	 * field that is not final. PlaylistExpander declares the same fields, build carries them over
	 * and the file keeps them (see details and setDetails).
	 */
	String description, author, category, genre, artwork, language, version, copyright,
			creationTime, modified, source, notes, info, artist, album, mediaType, playMode, sortOrder;
	String folderPath, basePath, baseUrl, fileName, folderId, sourceId, sourceName, sourceType,
			settings, extras, metadata, attributes, properties, state, accessKey, musicKey,
			albumHistory, trackHistory, flag, inherit, timestamp, intensity, seconds;

	Playlist(String id, String name, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
	}

	private static final List<String> DETAILS = new ArrayList<String>();

	static {
		for (Field field : Playlist.class.getDeclaredFields()) {
			if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers())) {
				DETAILS.add(field.getName());
			}
		}
	}

	/** The details of a Playlist or a PlaylistExpander, by name; a null one is left out. */
	static JSONObject details(Object from) {
		JSONObject result = new JSONObject();
		try {
			for (String name : DETAILS) {
				result.put(name, from.getClass().getDeclaredField(name).get(from));
			}
		} catch (ReflectiveOperationException | JSONException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	/** Sets the details of a Playlist or a PlaylistExpander; one that values lacks is null. */
	static void setDetails(Object to, JSONObject values) {
		try {
			for (String name : DETAILS) {
				to.getClass().getDeclaredField(name).set(to, values.optString(name, null));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a playlist from, or saves one to, a file in the app's private files. The file is one
	 * JSON object that holds the time of the save, the playlist and its tracks. A load ends in
	 * DONE, in ERROR with an exception thrown, or in CANCELLED, set from another thread, without
	 * one.
	 */
	static class PlaylistLoader {

		enum State {
			PENDING, RUNNING, DONE, ERROR, CANCELLED
		}

		volatile State state = State.PENDING;
		/** Time of the save, in ms since the epoch. */
		long timestamp;

		private final Playlist playlist;
		private JSONObject loaded;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasError() {
			return state == State.ERROR;
		}

		/** Moves from one state to another unless the state was changed meanwhile. */
		private synchronized boolean advance(State from, State to) {
			if (state != from) {
				return false;
			}
			state = to;
			return true;
		}

		void load(Context context, String filename) throws IOException {
			if (!advance(State.PENDING, State.RUNNING)) {
				return;
			}
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled();) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				loaded = json;
				advance(State.RUNNING, State.DONE);
			} catch (IOException e) {
				advance(State.RUNNING, State.ERROR);
				throw e;
			} catch (JSONException e) {
				advance(State.RUNNING, State.ERROR);
				throw new IOException(filename + " holds no playlist", e);
			}
		}

		Playlist buildPlaylist(Context context) throws IOException {
			try {
				JSONArray items = loaded.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					tracks.add(new AudioItem(item.getString("file"), item.getString("title"),
							item.getString("description"), item.getString("type")));
				}
				Playlist result = new Playlist(loaded.getString("id"), loaded.optString("name", null), tracks);
				result.currentIndex = loaded.getInt("currentIndex");
				result.currentPosition = loaded.getLong("currentPosition");
				result.shuffle = loaded.getBoolean("shuffle");
				result.repeat = loaded.getBoolean("repeat");
				setDetails(result, loaded.getJSONObject("details"));
				return result;
			} catch (JSONException e) {
				throw new IOException("The playlist file is incomplete", e);
			}
		}

		/**
		 * Overwrites the file, through a temporary file so that a failed save leaves the old one
		 * whole. A save is not cancelled.
		 */
		void save(Context context, String filename) throws IOException {
			advance(State.PENDING, State.RUNNING);
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("currentIndex", playlist.currentIndex);
				json.put("currentPosition", playlist.currentPosition);
				json.put("shuffle", playlist.shuffle);
				json.put("repeat", playlist.repeat);
				json.put("details", details(playlist));
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					items.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				json.put("tracks", items);

				File target = context.getFileStreamPath(filename);
				File temp = new File(target.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				if (!temp.renameTo(target)) {
					throw new IOException("Cannot write " + target);
				}
				advance(State.RUNNING, State.DONE);
			} catch (JSONException e) {
				advance(State.RUNNING, State.ERROR);
				throw new IOException("The playlist cannot be written", e);
			} catch (IOException e) {
				advance(State.RUNNING, State.ERROR);
				throw e;
			}
		}
	}

	/**
	 * Builds a playlist of the given id and name whose tracks come from parallel arrays, carrying
	 * over the play state and the details set on it. cancel may be called from another thread;
	 * build then returns null.
	 */
	static class PlaylistExpander {

		final String id;
		String name;
		int currentIndex;
		long currentPosition;
		boolean shuffle;
		boolean repeat;
		String description, author, category, genre, artwork, language, version, copyright,
				creationTime, modified, source, notes, info, artist, album, mediaType, playMode, sortOrder;
		String folderPath, basePath, baseUrl, fileName, folderId, sourceId, sourceName, sourceType,
				settings, extras, metadata, attributes, properties, state, accessKey, musicKey,
				albumHistory, trackHistory, flag, inherit, timestamp, intensity, seconds;

		private volatile PlaylistLoader.State progress = PlaylistLoader.State.PENDING;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Appends one track for each file; a missing title, description or type is empty.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			synchronized (this) {
				if (progress == PlaylistLoader.State.PENDING) {
					progress = PlaylistLoader.State.RUNNING;
				}
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}

		Playlist build() {
			synchronized (this) {
				if (progress == PlaylistLoader.State.CANCELLED) {
					return null;
				}
				progress = PlaylistLoader.State.DONE;
			}
			Playlist result = new Playlist(id, name, tracks);
			result.currentIndex = tracks.isEmpty() ? 0 : Math.max(0, Math.min(currentIndex, tracks.size() - 1));
			result.currentPosition = currentPosition;
			result.shuffle = shuffle;
			result.repeat = repeat;
			setDetails(result, details(this));
			return result;
		}

		synchronized void cancel() {
			if (progress != PlaylistLoader.State.DONE) {
				progress = PlaylistLoader.State.CANCELLED;
			}
		}

		boolean isCancelled() {
			return progress == PlaylistLoader.State.CANCELLED;
		}

		boolean isPending() {
			return progress == PlaylistLoader.State.PENDING;
		}

		boolean isRunning() {
			return progress == PlaylistLoader.State.RUNNING;
		}
	}
}
