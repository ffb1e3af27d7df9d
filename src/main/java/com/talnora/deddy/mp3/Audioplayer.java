package com.talnora.deddy.mp3;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player screen. It lists the tracks of the current playlist, which the playlist service
 * loads from the app's playlist file or, failing that, expands from the default arrays. A tap
 * plays a track through the soundboard service, whose controls slide up at the bottom; a long
 * press shows the track's info, read from its tags.
 */
public class Audioplayer extends Activity {

	static final String PLAYLIST_FILE = "playlist.json";
	static final String DEFAULT_PLAYLIST_ID = "default";
	/** The audio cache's file; a track given by URL plays from the copy it names. */
	static final String AUDIO_CACHE_FILE = "audio_cache";

	private static final String PLAYLIST_EXTRA = "com.talnora.deddy.mp3.PlaylistManager.extra.";
	private static final String SOUNDBOARD_ACTION = "com.talnora.deddy.mp3.soundboard.action.";
	private static final String CACHE_BROADCAST = "com.example.mp3.AudioCache.broadcast.";
	private static final String DOWNLOAD_PROGRESS = "com.example.mp3.FileDownloader.broadcast.PROGRESS";
	private static final String CACHE_EXTRA = "com.example.mp3.extra.";

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_FETCHING_TRACK_INFO = 3;

	/** The last status a track load reported as an error. */
	String statusMessage;

	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoDescription = "";
	/** What the tags and the audio tell beyond the fields above, shown when known. */
	String infoTrackTitle = "";
	String infoYear = "";
	String infoAlbumArtUrl = "";
	/** The track's location: its file, resource or URL. */
	String infoLocation = "";
	long infoDuration;
	int infoBitRate;
	/** True from when the info fields are ready until the info dialog is dismissed. */
	boolean showingTrackInfo;
	/** The text of the info dialog, made from the info fields. */
	String trackInfoText = "";

	TrackLoader trackLoader;
	TextView statusView;
	TrackAdapter adapter;
	SlidingPanel panel;
	TextView panelTitle;
	Button pauseButton;
	PlaybackState playbackState = PlaybackState.Stopped;
	private boolean playlistRequested;
	AudioCacheController audioCache;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheController) ((ServiceBinder<?>) binder).getService();
			audioCache.selectCacheFile(AUDIO_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlaylistBroadcast(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		statusView = (TextView) findViewById(R.id.status);
		panel = (SlidingPanel) findViewById(R.id.panel);
		panelTitle = (TextView) findViewById(R.id.panel_title);
		pauseButton = (Button) findViewById(R.id.pause_button);
		adapter = new TrackAdapter();
		RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		trackList.setAdapter(adapter);
		trackLoader = new TrackLoader(this);

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToPlayer(playbackState == PlaybackState.Paused ? "PLAY_IF_PAUSED" : "PAUSE");
			}
		});
		findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToPlayer("STOP");
				panel.setPanelShown(false, true);
			}
		});

		IntentFilter filter = new IntentFilter();
		String broadcast = PlaylistManager.getActionPrefix() + "broadcast.";
		filter.addAction(broadcast + "PLAYLIST_LOADED");
		filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
		filter.addAction(broadcast + "PLAYLIST_EXPANDED");
		filter.addAction(broadcast + "PLAYLIST_SAVED");
		filter.addAction(broadcast + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
				new IntentFilter(AudioService.BROADCAST_PLAYBACK_STATE));
		IntentFilter cacheFilter = new IntentFilter(DOWNLOAD_PROGRESS);
		cacheFilter.addAction(CACHE_BROADCAST + "DOWNLOADING");
		cacheFilter.addAction(CACHE_BROADCAST + "DOWNLOADED");
		cacheFilter.addAction(CACHE_BROADCAST + "ERROR");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, cacheFilter);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			adapter.show(playlist);
		} else if (!playlistRequested) {
			playlistRequested = true;
			startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
		updateStatus();
	}

	@Override
	protected void onStop() {
		if (PlaylistManager.getCurrentPlaylist() != null) {
			startService(playlistIntent("SAVE").putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE));
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		if (PlaylistManager.isLoadingOrExpanding(this)) {
			startService(playlistIntent("CANCEL"));
		}
		super.onDestroy();
	}

	private Intent playlistIntent(String action) {
		return new Intent(PlaylistManager.getActionPrefix() + "action." + action, null, this, PlaylistManager.class);
	}

	void onPlaylistBroadcast(Intent intent) {
		String action = intent.getAction();
		String broadcast = PlaylistManager.getActionPrefix() + "broadcast.";
		if (AudioService.BROADCAST_PLAYBACK_STATE.equals(action)) {
			showPlaybackState(PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_PLAYBACK_STATE)));
			return;
		}
		if (action.startsWith(CACHE_BROADCAST) || DOWNLOAD_PROGRESS.equals(action)) {
			showDownload(intent);
			return;
		}
		if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
			adapter.show(PlaylistManager.getCurrentPlaylist());
		} else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
			// No usable playlist file: a new playlist is expanded from the default arrays and saved.
			PlaylistManager.setCurrentPlaylist(new Playlist(DEFAULT_PLAYLIST_ID,
					getString(R.string.default_playlist_name), Collections.<AudioItem>emptyList()));
			startService(playlistIntent("EXPAND")
					.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
					.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
					.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
					.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
					.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
					.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
		} else if ((broadcast + "ERROR").equals(action)) {
			statusView.setText(getString(R.string.playlist_error, intent.getStringExtra(PLAYLIST_EXTRA + "STATUS")));
			return;
		}
		updateStatus();
	}

	/** Says so while the playlist service loads, expands or saves. */
	void updateStatus() {
		if (PlaylistManager.isLoadingOrExpanding(this)) {
			statusView.setText(R.string.loading_playlist);
		} else if (PlaylistManager.isSavingOrExpanding(this)) {
			statusView.setText(R.string.saving_playlist);
		} else {
			statusView.setText("");
		}
	}

	void sendToPlayer(String action) {
		startService(new Intent(SOUNDBOARD_ACTION + action, null, this, SoundboardService.class));
	}

	/**
	 * Plays a track of the current playlist and shows the player's controls. A track given by URL
	 * that is not in the audio cache yet is downloaded first, and plays when it is there.
	 */
	void playTrack(int index) {
		AudioItem item = PlaylistManager.getCurrentPlaylist().tracks.get(index);
		Intent play = new Intent(SOUNDBOARD_ACTION + "PLAY", null, this, SoundboardService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		if (item.file.matches("(?i)https?:.*") && audioCache != null && !audioCache.isDownloaded(item.file)) {
			audioCache.download(item.file, false, true, PendingIntent.getService(this, index, play,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} else {
			startService(play);
		}
		panelTitle.setText(item.title);
		panel.setPanelShown(true, true);
	}

	void showPlaybackState(PlaybackState state) {
		playbackState = state;
		pauseButton.setText(state == PlaybackState.Paused ? R.string.resume : R.string.pause);
		if (state == PlaybackState.Stopped) {
			panel.setPanelShown(false, true);
		}
	}

	/** Shows how a download goes, from the audio cache's broadcasts. */
	void showDownload(Intent intent) {
		String action = intent.getAction();
		String file = Uri.parse(String.valueOf(intent.getStringExtra(CACHE_EXTRA + "FROM_URI"))).getLastPathSegment();
		if (DOWNLOAD_PROGRESS.equals(action)) {
			long total = intent.getLongExtra(CACHE_EXTRA + "TOTAL_BYTES", 0);
			long done = intent.getLongExtra(CACHE_EXTRA + "PROGRESS_BYTES", 0);
			statusView.setText(getString(R.string.download_progress, file, total > 0 ? 100 * done / total : 0));
		} else if ((CACHE_BROADCAST + "DOWNLOADING").equals(action)) {
			statusView.setText(getString(R.string.status_downloading) + " " + file);
		} else if ((CACHE_BROADCAST + "DOWNLOADED").equals(action)) {
			statusView.setText("");
		} else if (intent.getStringExtra(CACHE_EXTRA + "FILE") != null && intent.getStringExtra(CACHE_EXTRA + "FILE").length() > 0) {
			// Errors of a download name its URI; those of the cache file itself name none.
			statusView.setText(getString(R.string.download_failed, intent.getStringExtra(CACHE_EXTRA + "ERROR_MESSAGE")));
		}
	}

	/** Shows the progress dialog and loads the track, whose tags then fill the info dialog. */
	void showTrackInfo(AudioItem item) {
		showDialog(DIALOG_FETCHING_TRACK_INFO);
		trackLoader.load(item, newTrackLoadListener(item));
	}

	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new Audioplayer$16(this, item);
	}

	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer$17(this, item);
	}

	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer$18(this, item);
	}

	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer$19(this);
	}

	/**
	 * Handles a loaded track: its tags are read off the main thread, and the info dialog or the
	 * error follows on it. A track that did not load shows the reported status.
	 */
	static void handleLoadResult(final Audioplayer activity, final AudioItem item, final LoadResult result) {
		if (result == null) {
			activity.statusView.setText(activity.statusMessage);
			activity.runOnUiThread(activity.newTrackInfoErrorRunnable());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable next;
				try {
					final TrackInfo info = TrackInfo.read(result.file, item);
					if (info != null) {
						final TrackInfoCallback callback = activity.newTrackInfoCallback(item);
						next = new Runnable() {
							@Override
							public void run() {
								callback.onTrackInfo(info);
							}
						};
					} else {
						next = activity.newNoTrackInfoRunnable(item);
					}
				} catch (IOException e) {
					next = activity.newTrackInfoErrorRunnable();
				}
				activity.runOnUiThread(next);
			}
		}).start();
	}

	/** Clears the info of the previous track before the new one is filled in. */
	static void resetTrackInfo(Audioplayer activity) {
		activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
		activity.infoGenre = activity.infoComment = activity.infoDescription = "";
		activity.infoTrackTitle = activity.infoYear = activity.infoAlbumArtUrl = activity.infoLocation = "";
		activity.infoDuration = activity.infoBitRate = 0;
		activity.showingTrackInfo = false;
	}

	/** Makes the info dialog's text from the info fields, leaving out empty ones. */
	static void updateTrackView(Audioplayer activity) {
		StringBuilder text = new StringBuilder();
		activity.appendInfo(text, R.string.info_title, activity.infoTitle);
		activity.appendInfo(text, R.string.info_track_title, activity.infoTrackTitle);
		activity.appendInfo(text, R.string.info_artist, activity.infoArtist);
		activity.appendInfo(text, R.string.info_album, activity.infoAlbum);
		activity.appendInfo(text, R.string.info_genre, activity.infoGenre);
		activity.appendInfo(text, R.string.info_year, activity.infoYear);
		activity.appendInfo(text, R.string.info_comment, activity.infoComment);
		activity.appendInfo(text, R.string.info_description, activity.infoDescription);
		activity.appendInfo(text, R.string.info_duration,
				activity.infoDuration > 0 ? DateUtils.formatElapsedTime(activity.infoDuration / 1000) : "");
		activity.appendInfo(text, R.string.info_bit_rate, activity.infoBitRate > 0 ? String.valueOf(activity.infoBitRate) : "");
		activity.appendInfo(text, R.string.info_location, activity.infoLocation);
		activity.appendInfo(text, R.string.info_album_art_url, activity.infoAlbumArtUrl);
		activity.trackInfoText = text.toString();
	}

	/** Drops the info dialog shown before, so that the next one is made with the new text. */
	static void prepareTrackDialog(Audioplayer activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	void appendInfo(StringBuilder text, int format, String value) {
		if (value != null && value.length() > 0) {
			text.append(text.length() > 0 ? "\n" : "").append(getString(format, value));
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_FETCHING_TRACK_INFO) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			return progress;
		}
		if (id == DIALOG_TRACK_INFO) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					showingTrackInfo = false;
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/** Lists the tracks of a playlist, each with its title and description. */
	class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		List<AudioItem> tracks = new ArrayList<AudioItem>();

		void show(Playlist playlist) {
			tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
			notifyDataSetChanged();
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.title.setText(tracks.get(position).title);
			holder.description.setText(tracks.get(position).description);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		final TextView title;
		final TextView description;

		TrackHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.track_title);
			description = (TextView) itemView.findViewById(R.id.track_description);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			playTrack(getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View v) {
			showTrackInfo(adapter.tracks.get(getAdapterPosition()));
			return true;
		}
	}
}
