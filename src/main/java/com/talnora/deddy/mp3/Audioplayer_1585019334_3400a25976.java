/*
 * Each of these four Audioplayer overrides returns a fresh object built with this screen on every
 * call; three of them also take the AudioItem passed in, while the error Runnable gets only the
 * screen.
 */
package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019334_3400a25976 extends Audioplayer {

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new Audioplayer_1585019334_3400a25976$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1585019334_3400a25976$17(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1585019334_3400a25976$18(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1585019334_3400a25976$19(this);
	}
}
