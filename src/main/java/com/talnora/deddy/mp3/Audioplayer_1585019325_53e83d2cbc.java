/*
 * Overrides four package-private factory methods of Audioplayer, each returning a fresh object
 * that receives this screen and, for three of them, the AudioItem passed in.
 */
package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019325_53e83d2cbc extends Audioplayer {

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new Audioplayer_1585019325_53e83d2cbc$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1585019325_53e83d2cbc$17(this, item);
	}

	/**
	 * Each call builds a new runnable carrying both this screen and the given item.
	 */
	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1585019325_53e83d2cbc$18(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1585019325_53e83d2cbc$19(this);
	}
}
