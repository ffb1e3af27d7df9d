package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_ba7045f1f8$17 implements TrackInfoCallback {

	final Audioplayer_1585019325_ba7045f1f8 outer;
	final AudioItem audioItem;

	Audioplayer_1585019325_ba7045f1f8$17(Audioplayer_1585019325_ba7045f1f8 activity, AudioItem audioItem) {
		outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		outer.removeDialog(3);
		outer.stopPlayer();
		outer.trackTitle = audioItem.title;
		// A null trackInfo leaves the fields as empty strings, not null. The comment is always
		// cleared.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.albumArtUrl = trackInfo.albumArtUrl;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.albumArtUrl = "";
		}
		outer.trackComment = ""; 
		outer.trackDuration = audioItem.duration;

		// Views are updated before trackInfoReady is set. Then dialog 3 is replaced by dialog 2.
		outer.updateTrackViews();
		outer.trackInfoReady = true;
		
		outer.resetTrackText();
		
		outer.showDialog(2);
	}
}
