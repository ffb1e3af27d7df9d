package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class AudioplayerActivity extends Audioplayer {

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new LookupCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new TrackInfoRunnable(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new AudioplayerActivity$17(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoFailedRunnable(this);
	}
}
