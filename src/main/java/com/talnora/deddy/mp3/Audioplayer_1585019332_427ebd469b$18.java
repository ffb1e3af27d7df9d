package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_427ebd469b$18 implements Runnable {
	final Audioplayer_1585019332_427ebd469b player;
	final AudioItem item;

	Audioplayer_1585019332_427ebd469b$18(Audioplayer_1585019332_427ebd469b player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.stopPlayer();
		player.updateLocation();
		player.lastPlayedItemId = item.id;
		player.lastPlayedItemTitle = "";
		player.lastPlayedItemArtist = "";
		player.lastPlayedItemAlbum = "";
		player.lastPlayedItemGenre = "";
		player.lastPlayedItemBitRate = item.bitRate;
		player.saveLastPlayedItem();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
