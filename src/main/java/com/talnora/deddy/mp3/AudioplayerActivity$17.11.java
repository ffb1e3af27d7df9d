/*
 * Receives fetched track info for one item, closes the fetching dialog, refills the activity's
 * info fields and opens the track-info dialog. A null result still shows the dialog with the
 * item's title and URL and blank artist, album and year.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$17 implements TrackInfoCallback {

	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		AudioplayerActivity.resetTrackInfo(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		AudioplayerActivity.updateTrackView(outer);
		outer.trackInfoShown = true;
		AudioplayerActivity.prepareTrackDialog(outer);
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
