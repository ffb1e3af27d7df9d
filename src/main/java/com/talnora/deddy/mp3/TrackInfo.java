package com.talnora.deddy.mp3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * What a track's ID3 tags say about it. A value the tags leave out is empty.
 */
class TrackInfo {

	final String artist;
	final String album;
	final String genre;
	final String year;
	/** The title the tags give, which may differ from the track's title in the playlist. */
	final String title;
	/** The URL of the album art, where the tag links its picture instead of holding it. */
	final String albumArtUrl;

	TrackInfo(String artist, String album, String genre, String year, String title, String albumArtUrl) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.genre = genre != null ? genre : "";
		this.year = year != null ? year : "";
		this.title = title != null ? title : "";
		this.albumArtUrl = albumArtUrl != null ? albumArtUrl : "";
	}

	/**
	 * Reads the ID3v2 tag of an MP3 file, else its ID3v1 tag, and notes the length and bit rate of
	 * its audio on the item. Returns null when it has neither tag, and throws when the file is not
	 * a readable MP3.
	 */
	static TrackInfo read(File file, AudioItem item) throws IOException {
		Mp3File mp3;
		try {
			mp3 = new Mp3File(file);
		} catch (InvalidDataException | UnsupportedTagException | IllegalArgumentException e) {
			// mp3agic throws IllegalArgumentException for a file shorter than an ID3v1 tag.
			throw new IOException(file + " is not a readable MP3", e);
		}
		item.duration = mp3.getLengthInMilliseconds();
		item.bitRate = mp3.getBitrate();
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		return tag != null ? new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription(), tag.getYear(),
				tag.getTitle(), albumArtUrl(tag)) : null;
	}

	/** An ID3v2 picture of MIME type "-->" is a link: its data is the picture's URL. */
	private static String albumArtUrl(ID3v1 tag) {
		if (tag instanceof ID3v2 && "-->".equals(((ID3v2) tag).getAlbumImageMimeType())) {
			return new String(((ID3v2) tag).getAlbumImage(), StandardCharsets.ISO_8859_1);
		}
		return null;
	}
}
