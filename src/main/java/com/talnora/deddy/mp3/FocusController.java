package com.talnora.deddy.mp3;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of an AudioService, and pauses the service
 * while another app holds focus. A delayed grant counts as granted: the request stands until it
 * is abandoned.
 */
class FocusController implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;
	private final AudioService service;
	private boolean pausedByFocusLoss;

	FocusController(AudioManager audioManager, AudioService service) {
		this.audioManager = audioManager;
		this.service = service;
	}

	boolean requestFocus(AudioFocusRequest request) {
		int result = audioManager.requestAudioFocus(request);
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
				|| result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
	}

	@SuppressWarnings("deprecation")
	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (pausedByFocusLoss) {
				pausedByFocusLoss = false;
				service.playIfPaused(null);
			}
		} else if (service.playbackState == PlaybackState.Playing) {
			// Every loss pauses, ducking included, as the focus request asks.
			pausedByFocusLoss = true;
			service.pauseIfPlaying();
		}
	}
}
