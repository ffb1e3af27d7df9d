package com.talnora.deddy.mp3;

/**
 * Another player screen that hands its own track-info classes to the flow.
 */
public class AudioPlayerActivity extends Audioplayer {

	@Override
	TrackLoader.AudioItemListener newTrackLoadListener(AudioItem item) {
		return new AudioPlayerActivity$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new AudioPlayerActivity$17(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new AudioPlayerActivity$18(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new AudioPlayerActivity$19(this);
	}
}
