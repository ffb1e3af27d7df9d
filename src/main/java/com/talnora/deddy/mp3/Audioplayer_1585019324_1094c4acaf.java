package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class Audioplayer_1585019324_1094c4acaf extends Audioplayer {

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new TrackInfoReceiver(this, item);
	}
}
