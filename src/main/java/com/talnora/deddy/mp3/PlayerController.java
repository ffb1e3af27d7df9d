package com.talnora.deddy.mp3;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps the MediaPlayer of an AudioService. A source is prepared asynchronously and starts as
 * soon as it is prepared; the prepared and completed events then go on to the given listeners.
 */
class PlayerController implements MediaPlayer.OnPreparedListener {

	enum Action {
		SEEK_TO
	}

	private final MediaPlayer.OnPreparedListener preparedListener;
	private final MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer player;
	private boolean prepared;

	PlayerController(MediaPlayer.OnPreparedListener preparedListener,
			MediaPlayer.OnCompletionListener completionListener) {
		this.preparedListener = preparedListener;
		this.completionListener = completionListener;
	}

	/**
	 * Replaces the current source. Throws when the source cannot be opened; the player is then
	 * left without a source.
	 */
	void play(Context context, Uri source, AudioAttributes attributes) throws IOException {
		release();
		player = new MediaPlayer();
		player.setAudioAttributes(attributes);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(completionListener);
		try {
			player.setDataSource(context, source);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			release();
			throw e;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		preparedListener.onPrepared(mp);
	}

	/** Seeking needs a prepared source. */
	boolean supports(Action action) {
		return action == Action.SEEK_TO && prepared;
	}

	void seekTo(int msec) {
		player.seekTo(msec);
	}

	void pause() {
		if (prepared) {
			player.pause();
		}
	}

	void resume() {
		if (prepared) {
			player.start();
		}
	}

	/** Position in the current source in ms, or 0 when none is prepared. */
	int getPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}
}
