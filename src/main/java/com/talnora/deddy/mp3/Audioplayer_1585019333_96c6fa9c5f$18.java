package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_96c6fa9c5f$18 implements Runnable {

	private final Audioplayer_1585019333_96c6fa9c5f player;
	private final AudioItem item;


	Audioplayer_1585019333_96c6fa9c5f$18(Audioplayer_1585019333_96c6fa9c5f $this, AudioItem item) {
		player = $this;
		this.item = item;
	}


	@Override
	public final void run() {
		player.removeDialog(3);
		player.dismissTrackInfoProgressDialog();
		player.refreshTrackInfoDialog();
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		player.trackComment = "";
		player.trackPath = item.path;
		player.updateTrackInfoView();
		player.trackInfoAvailable = true;
		player.showDialog(2);
	}
}
