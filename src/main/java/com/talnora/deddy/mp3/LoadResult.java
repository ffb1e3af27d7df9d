package com.talnora.deddy.mp3;

import java.io.File;

/**
 * A track loaded by TrackLoader: a local file that holds its audio.
 */
class LoadResult {

	final File file;

	LoadResult(File file) {
		this.file = file;
	}
}
