package com.talnora.deddy.mp3;

/**
 * Whether an AudioService holds, or has asked for, audio focus.
 */
enum FocusState {
	NONE, REQUESTED
}
