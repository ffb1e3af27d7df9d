package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019323_9017d4d4aa extends Audioplayer {

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new TrackInfoFallbackRunnable(this, item);
	}

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new AudioItemLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}
}
