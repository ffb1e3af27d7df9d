package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_96c6fa9c5f$17 implements TrackInfoCallback {

	private final Audioplayer_1585019333_96c6fa9c5f player;
	private final AudioItem item;

	Audioplayer_1585019333_96c6fa9c5f$17(Audioplayer_1585019333_96c6fa9c5f $this, AudioItem item) {
		player = $this;
		this.item = item;
	}

	// implements TrackInfoCallback
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		player.removeDialog(3);
		player.dismissTrackInfoProgressDialog();
		player.trackTitle = item.title;
		// A null trackInfo clears artist, album and year so values from the previous track are not
		// shown.
		if(trackInfo != null) {
			player.trackArtist = trackInfo.artist;
			player.trackAlbum = trackInfo.album;
			player.trackYear = trackInfo.year;
		}
		else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackYear = "";
		}
		player.trackComment = "";
		player.trackPath = item.path;
		player.updateTrackInfoView();
		player.trackInfoAvailable = true;
		player.refreshTrackInfoDialog();
		player.showDialog(2);
	}
}
