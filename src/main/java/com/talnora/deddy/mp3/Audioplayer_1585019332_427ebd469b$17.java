package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_427ebd469b$17 implements TrackInfoCallback {
	final Audioplayer_1585019332_427ebd469b player;
	final AudioItem item;

	Audioplayer_1585019332_427ebd469b$17(Audioplayer_1585019332_427ebd469b player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		player.stopPlayer();
		player.lastPlayedItemId = item.id;
		if (null != trackInfo) {
			player.lastPlayedItemTitle = trackInfo.title;
			player.lastPlayedItemArtist = trackInfo.artist;
			player.lastPlayedItemAlbum = trackInfo.album;
		} else {
			player.lastPlayedItemTitle = "";
			player.lastPlayedItemArtist = "";
			player.lastPlayedItemAlbum = "";
		}
		player.lastPlayedItemGenre = "";
		player.lastPlayedItemBitRate = item.bitRate;
		player.saveLastPlayedItem();
		player.showingTrackInfo = true;
		player.updateLocation();
		player.showDialog(2);
	}
}
