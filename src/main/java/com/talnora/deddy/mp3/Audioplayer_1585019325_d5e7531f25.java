package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019325_d5e7531f25 extends Audioplayer {

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new TrackLoadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new TrackInfoResultCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new EmptyTrackInfoTask(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoUnavailableTask(this);
	}
}
