package com.talnora.deddy.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Plays the tracks of a playlist, or a URL, with one MediaPlayer, holding audio focus and a
 * notification while it plays. Subclasses give the action strings, the notification id and the
 * focus handling. Each change of the playback state is broadcast locally.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	/** Index of the playlist track that a play action starts. */
	static final String EXTRA_TRACK_INDEX = "com.talnora.deddy.mp3.extra.TRACK_INDEX";

	static final String BROADCAST_PLAYBACK_STATE = "com.talnora.deddy.mp3.broadcast.PLAYBACK_STATE";
	static final String EXTRA_PLAYBACK_STATE = "com.talnora.deddy.mp3.extra.PLAYBACK_STATE";

	private static final String CHANNEL_ID = "audio_playback";

	/** A rewind this far into a track restarts it; nearer the start it goes to the previous one. */
	private static final int REWIND_RESTART_MS = 3000;

	/**
	 * The playlist handed over by the playlist service. Null until one is loaded, and again once
	 * it is expanded into another; getPlaylist then asks the playlist service.
	 */
	private static volatile Playlist playlist;

	PlaybackState playbackState = PlaybackState.Stopped;
	PlayerController playerController;
	FocusController focusController;
	FocusState focusState = FocusState.NONE;

	private String trackTitle = "";
	private String notificationText = "";
	private final Random random = new Random();

	abstract int getNotificationId();

	abstract int getPlaybackMode();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	protected abstract void onPlaybackPaused();

	protected abstract void onPlaybackResumed();

	protected abstract void onPlaybackStopped();

	protected abstract void onPlaybackCompleted();

	protected abstract void onPlaybackProgress(String sound, long position);

	protected abstract void onSourceChanged(String url);

	abstract void requestAudioFocus();

	abstract void abandonAudioFocus();

	abstract AudioFocusRequest buildFocusRequest();

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/** The expanded playlist replaces the given one in the playlist service, so it is let go. */
	static void onPlaylistExpanded(Playlist replaced) {
		if (playlist == replaced) {
			playlist = null;
		}
	}

	static Playlist getPlaylist() {
		Playlist result = playlist;
		return result != null ? result : PlaylistManager.getCurrentPlaylist();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		playerController = new PlayerController(this, new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onPlaybackCompleted();
				stopPlayback();
			}
		});
		focusController = new FocusController((AudioManager) getSystemService(Context.AUDIO_SERVICE), this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		stopPlayback();
		super.onDestroy();
	}

	/**
	 * Plays the playlist track named by EXTRA_TRACK_INDEX, or the playlist's current track, from
	 * its start.
	 */
	void startPlayback(Intent intent) {
		Playlist list = getPlaylist();
		if (list == null) {
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, list.currentIndex);
		if (index >= 0 && index < list.tracks.size()) {
			playTrack(list, index);
		}
	}

	/** Plays the URL that is the intent's data. */
	void startUrlPlayback(Intent intent) {
		Uri url = intent.getData();
		if (url != null) {
			play(url.toString(), url.getLastPathSegment() != null ? url.getLastPathSegment() : url.toString());
		}
	}

	/** Plays a track, from the audio cache's copy where it has one. */
	private void playTrack(Playlist list, int index) {
		list.currentIndex = index;
		list.currentPosition = 0;
		AudioItem track = list.tracks.get(index);
		AudioCacheMap cache = AudioCacheService.getCache(Audioplayer.AUDIO_CACHE_FILE);
		play(cache != null && cache.isDownloaded(track.file) ? cache.getFilePath(track.file) : track.file, track.title);
	}

	private void play(String source, String title) {
		requestAudioFocus();
		trackTitle = title;
		try {
			playerController.play(this, Uri.parse(source).getScheme() == null ? Uri.fromFile(new File(source)) : Uri.parse(source), getAudioAttributes());
		} catch (IOException | RuntimeException e) {
			stopPlayback();
			return;
		}
		setPlaybackState(PlaybackState.Preparing);
		onSourceChanged(source);
	}

	/** Pauses a playing track; in any other state there is nothing to pause, stopped or not. */
	void pausePlayback(boolean ignoreIfStopped) {
		if (playbackState != PlaybackState.Playing) {
			return;
		}
		playerController.pause();
		Playlist list = getPlaylist();
		if (list != null) {
			list.currentPosition = playerController.getPosition();
		}
		setPlaybackState(PlaybackState.Paused);
		onPlaybackPaused();
		updateNotificationText(getTrackTitle());
		updateNotification();
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pausePlayback(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			requestAudioFocus();
			playerController.resume();
			setPlaybackState(PlaybackState.Playing);
			onPlaybackResumed();
			updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			updateNotification();
		}
	}

	/** Goes to the next track, a random other one with shuffle; past the last, repeat wraps. */
	void skipPlayback() {
		Playlist list = getPlaylist();
		if (list == null || list.tracks.isEmpty()) {
			return;
		}
		int next;
		if (list.shuffle && list.tracks.size() > 1) {
			next = (list.currentIndex + 1 + random.nextInt(list.tracks.size() - 1)) % list.tracks.size();
		} else {
			next = list.currentIndex + 1;
		}
		if (next >= list.tracks.size()) {
			if (!list.repeat) {
				stopPlayback();
				return;
			}
			next = 0;
		}
		playTrack(list, next);
	}

	/** Restarts the track, or goes to the previous one when the track has just begun. */
	void rewindPlayback() {
		Playlist list = getPlaylist();
		if (list != null && list.currentIndex > 0 && list.currentIndex < list.tracks.size()
				&& playerController.getPosition() < REWIND_RESTART_MS) {
			playTrack(list, list.currentIndex - 1);
		} else if (playerController.supports(PlayerController.Action.SEEK_TO)) {
			playerController.seekTo(0);
		}
	}

	void stopPlayback() {
		if (playerController != null) {
			playerController.release();
		}
		abandonAudioFocus();
		if (playbackState != PlaybackState.Stopped) {
			setPlaybackState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
		stopForeground(true);
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		Intent intent = new Intent(BROADCAST_PLAYBACK_STATE);
		intent.putExtra(EXTRA_PLAYBACK_STATE, state.name());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	String getTrackTitle() {
		return trackTitle;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	void updateNotificationText(String text) {
		notificationText = text;
	}

	/** Shows the notification, in the foreground while a track plays. */
	void updateNotification() {
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(playbackState == PlaybackState.Playing)
				.build();
		if (playbackState == PlaybackState.Playing) {
			startForeground(getNotificationId(), notification);
		} else {
			stopForeground(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(getNotificationId(), notification);
		}
	}
}
