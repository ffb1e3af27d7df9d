package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_3400a25976$17 implements TrackInfoCallback {

	final Audioplayer_1585019334_3400a25976 outer;
	
	final AudioItem item;

	Audioplayer_1585019334_3400a25976$17(Audioplayer_1585019334_3400a25976 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Title and URL always come from the item. Artist, album and genre come from trackInfo, or are
	 * empty strings when it is null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackUrl = item.url;
		outer.updateTrackInfo();
		outer.trackInfoVisible = true;
		outer.updateControls();
		// Controls are updated after trackInfoVisible is set, before the dialog is shown.
		outer.showDialog(2);
	}
}
