/*
 * Soundboard flavour of AudioService: it supplies notification id 1, playback mode 2 and its own
 * action strings. It routes each start command by action to the inherited playback methods and
 * leaves the progress and state hooks empty. A PLAY while already playing restarts the sound from
 * zero. Audio focus is taken as transient, duckable focus and tracked in focusState. An
 * audio-becoming-noisy broadcast, registered for the service's lifetime, is turned into a PAUSE
 * command fed straight into onStartCommand.
 */
package com.talnora.deddy.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override
	final int getNotificationId() {
		return 1;
	}
	
	@Override
	final int getPlaybackMode() {
		return 2;
	}

	@Override
	public final String getPlayAction() {
		return "com.talnora.deddy.mp3.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.talnora.deddy.mp3.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.talnora.deddy.mp3.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {
		return "com.talnora.deddy.mp3.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.talnora.deddy.mp3.soundboard.action.REWIND";
	}		

	@Override
	final void startPlayback(Intent intent) {
		// Restart the current sound from the beginning when it is already playing
		if(playbackState == PlaybackState.Playing && playerController != null && playerController.supports(PlayerController.Action.SEEK_TO)) {
			playerController.seekTo(0);
		}
		// The inherited start runs after the seek, whether or not a seek happened.
		super.startPlayback(intent);
	}
	
	@Override
	protected final void onPlaybackPaused() {		
	}
	
	@Override
	protected final void onPlaybackResumed() {		
	}
	
	@Override
	protected final void onPlaybackStopped() {	
	}
	
	@Override
	protected final void onPlaybackCompleted() {
	}
	
	@Override
	protected final void onPlaybackProgress(String sound, long position) {
	}
	
	@Override
	protected final void onSourceChanged(String url) {
	}
	
	@Override
	final void requestAudioFocus() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState becomes REQUESTED only when the request succeeds, so a refused request is
			// tried again on the next call and a granted one is not repeated.
			if(focusState != FocusState.REQUESTED && focusController != null && focusController.requestFocus(buildFocusRequest()))
				focusState = FocusState.REQUESTED;
		} else {
			// Before API 26, focus is asked for by stream type instead of through an
			// AudioFocusRequest.
			if(focusState != FocusState.REQUESTED && focusController != null && focusController.requestFocus(AudioManager.STREAM_MUSIC))
				focusState = FocusState.REQUESTED;
		}
	}
	
	protected AudioFocusRequest focusRequest = null;
	@Override
	final AudioFocusRequest buildFocusRequest() {
		// Built once and cached, so abandonAudioFocus hands the same request object back when
		// giving focus up.
		if(focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(focusController)
				.build();
		}
		return focusRequest;
	}
	
	@Override
	final void abandonAudioFocus() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// State returns to NONE only when abandoning succeeds.
			if(focusState == FocusState.REQUESTED && focusController != null && focusController.abandonFocus(buildFocusRequest()))
				focusState = FocusState.NONE;
		} else {
			if(focusState == FocusState.REQUESTED && focusController != null && focusController.abandonFocus())
				focusState = FocusState.NONE;
		}
	}
	
	// Pauses playback when the audio output becomes noisy
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		
		@Override
	    public final void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// Dispatched by calling onStartCommand directly, so only the action and the extra
				// matter here; the PAUSE branch then calls pausePlayback(true).
				Intent i = new Intent(getPauseAction(), null, context, AudioService.class);
				i.putExtra("com.talnora.deddy.mp3.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(i, 0, 0);
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			// Registered on the application context and unregistered in onDestroy; an exception
			// from either call is dropped.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch(Exception e) {
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch(Exception e) {
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<SoundboardService>(this);
	}	
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		// The text is set before updateNotification, so the refresh shows the track title followed
		// by the playing label in parentheses.
		updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent runs no action.
		if(intent == null) return START_NOT_STICKY;
		
		String action = intent.getAction();
		if("com.talnora.deddy.mp3.soundboard.action.PLAY".equals(action)) {
			startPlayback(intent);
		} else if("com.talnora.deddy.mp3.soundboard.action.PAUSE".equals(action)) {
			pausePlayback(true);
		} else if("com.talnora.deddy.mp3.soundboard.action.SKIP".equals(action)) {
			skipPlayback();
		} else if("com.talnora.deddy.mp3.soundboard.action.STOP".equals(action)) {
			stopPlayback();
		} else if("com.talnora.deddy.mp3.soundboard.action.REWIND".equals(action)) {
			rewindPlayback();
		} else if("com.talnora.deddy.mp3.soundboard.action.URL".equals(action)) {
			// The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter in this class
			// and are matched only by these literals.
			startUrlPlayback(intent);
		} else if("com.talnora.deddy.mp3.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
			pauseIfPlaying();
		} else if("com.talnora.deddy.mp3.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
			playIfPaused(intent);
		}
        
        // Unknown actions fall through silently, and every path returns START_NOT_STICKY.
        return START_NOT_STICKY;
	}
}
