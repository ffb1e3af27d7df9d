package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class AudioPlayer extends Audioplayer {

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new AudioPlayer$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new AudioPlayer$17(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new AudioPlayer$18(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new AudioPlayer$19(this);
	}
}
