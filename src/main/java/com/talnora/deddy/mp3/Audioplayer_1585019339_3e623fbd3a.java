package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019339_3e623fbd3a extends Audioplayer {

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new ShowTrackInfoTask(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoErrorTask(this);
	}
}
