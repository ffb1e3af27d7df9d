package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019332_32a1044473 extends Audioplayer {

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new TrackInfoHandler(this, item);
	}

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new ItemLoadListener(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}
}
