/*
 * Overrides four package-private factory methods of Audioplayer, each returning a fresh object
 * that receives this screen and, for three of them, the AudioItem passed in.
 */
package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019332_6873509e95 extends Audioplayer {

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new Audioplayer_1585019332_6873509e95$16(this, item);
	}

	/**
	 * Each call builds a new callback tied to this screen and the given item.
	 */
	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1585019332_6873509e95$17(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1585019332_6873509e95$18(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1585019332_6873509e95$19(this);
	}
}
