/*
 * Fills the activity's info fields from fetched track info for one audio item, then shows the
 * track-info dialog. The fetching dialog is removed and the fields are reset first. Title and URL
 * come from the item. Artist, album and genre come from the info, or are empty strings when it is
 * null.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	AudioplayerActivity$17(final AudioplayerActivity audioplayer,
			final AudioItem audioPlayItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioPlayItem;
	}

	final AudioplayerActivity audioplayer;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		AudioplayerActivity.resetTrackInfo(audioplayer);
		audioplayer.infoTitle = audioItem.title;
		// A null trackInfo still shows the dialog, with only title and URL filled in.
		if (trackInfo != null) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoGenre = trackInfo.genre;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}
		audioplayer.infoDescription = "";
		audioplayer.infoUrl = audioItem.url;
		AudioplayerActivity.updateTrackView(audioplayer);
		audioplayer.showingInfo = true;
		// The fields are filled and the view updated before prepareTrackDialog runs, so the dialog
		// is built from this track's values.
		AudioplayerActivity.prepareTrackDialog(audioplayer);
		audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
