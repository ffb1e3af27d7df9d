/*
 * Each of these four Audioplayer overrides returns a fresh object built with this screen on every
 * call; three of them also take the AudioItem passed in, while the error Runnable gets only the
 * screen.
 */
package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019334_8fac9c9871 extends Audioplayer {

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new Audioplayer_1585019334_8fac9c9871$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1585019334_8fac9c9871$17(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1585019334_8fac9c9871$18(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1585019334_8fac9c9871$19(this);
	}
}
