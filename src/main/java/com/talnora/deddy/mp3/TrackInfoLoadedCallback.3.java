/*
 * Fills the owner's track-info fields after a metadata fetch and replaces the fetching dialog with
 * the track-info dialog. The title and path always come from the item, while artist, album and
 * genre come from the fetched TrackInfo.
 */
package com.talnora.deddy.mp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    TrackInfoLoadedCallback(Audioplayer_1585019339_32c0d7e63a audioplayer, AudioItem item) {
        owner = audioplayer;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019339_32c0d7e63a.resetTrackInfo(owner);
        owner.infoTitle = item.title;
		
		// A null result leaves artist, album and genre empty, so the dialog still opens showing
		// just the title and path.
		if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
		} else {
            owner.infoGenre = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		
        owner.infoComment = "";
		
        owner.infoPath = item.path;
        Audioplayer_1585019339_32c0d7e63a.updateTrackView(owner);
		
        owner.trackInfoShown = true;
        Audioplayer_1585019339_32c0d7e63a.prepareTrackDialog(owner);
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

    private final AudioItem item;
    private final Audioplayer_1585019339_32c0d7e63a owner;

}
