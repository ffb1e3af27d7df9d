/*
 * Callback that fills the track-info fields of Audioplayer_1585019334_3400a25976 from a fetched
 * TrackInfo, using the item's title and file, then shows the track-info dialog in place of the
 * fetching dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_3400a25976$17 implements TrackInfoCallback {

	final Audioplayer_1585019334_3400a25976 outer;
	
	final AudioItem item;

	Audioplayer_1585019334_3400a25976$17(Audioplayer_1585019334_3400a25976 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019334_3400a25976.resetTrackInfo(outer);
		outer.infoTitle = item.title;
		// With no TrackInfo, the artist, album and genre fields become empty strings, so the
		// dialog still opens showing only title and location.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.file;
		Audioplayer_1585019334_3400a25976.updateTrackView(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1585019334_3400a25976.prepareTrackDialog(outer);
		// Controls are updated after showingTrackInfo is set, before the dialog is shown.
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
