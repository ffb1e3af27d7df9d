package com.talnora.deddy.mp3;

/**
 * One track of a playlist: the URI of its audio (an android.resource URI of a bundled sound, a
 * file or an http(s) URL), its title and description, and its track type, kept as given.
 */
class AudioItem {

	final String file;
	final String title;
	final String description;
	final String type;
	/** The length of its audio in milliseconds and its bit rate in kbps, noted when its audio is read; 0 before. */
	long duration;
	int bitRate;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
