package com.talnora.deddy.mp3;

/**
 * Where an AudioService's player stands.
 */
enum PlaybackState {
	Stopped, Preparing, Playing, Paused
}
