package com.talnora.deddy.mp3;

/**
 * Receives the tags read from a track, or null when the track has none.
 */
interface TrackInfoCallback {

	void onTrackInfo(TrackInfo info);
}
