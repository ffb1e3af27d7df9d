/*
 * Shows the track-info dialog from the item alone: it closes the fetching dialog, resets and
 * prepares the track dialog, and fills in the title and path. Artist, album, genre and comment are
 * set to empty strings, and the owner is marked as showing track info.
 */
package com.talnora.deddy.mp3;

final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(Audioplayer_1585019339_32c0d7e63a audioplayer, AudioItem item) {
        owner = audioplayer;
        this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019339_32c0d7e63a.resetTrackInfo(owner);
        Audioplayer_1585019339_32c0d7e63a.prepareTrackDialog(owner);
		
        owner.infoTitle = item.title;
        owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		
        owner.infoComment = "";
		
        owner.infoPath = item.path;
        Audioplayer_1585019339_32c0d7e63a.updateTrackView(owner);
		
        owner.trackInfoShown = true;
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

    private final AudioItem item;
    private final Audioplayer_1585019339_32c0d7e63a owner;

}
