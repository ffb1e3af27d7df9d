package com.talnora.deddy.mp3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * What a track's ID3 tags say about it. A value the tags leave out is empty.
 */
class TrackInfo {

	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.genre = genre != null ? genre : "";
	}

	/**
	 * Reads the ID3v2 tag of an MP3 file, else its ID3v1 tag. Returns null when it has neither,
	 * and throws when the file is not a readable MP3.
	 */
	static TrackInfo read(File file) throws IOException {
		Mp3File mp3;
		try {
			mp3 = new Mp3File(file);
		} catch (InvalidDataException | UnsupportedTagException e) {
			throw new IOException(file + " is not a readable MP3", e);
		}
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		return tag != null ? new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription()) : null;
	}
}
