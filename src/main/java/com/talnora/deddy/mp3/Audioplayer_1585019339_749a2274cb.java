package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019339_749a2274cb extends Audioplayer {

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new TrackInfoReadyCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new TrackInfoReadyRunnable(this, item);
	}

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new TrackLoadListener(this, item);
	}
}
