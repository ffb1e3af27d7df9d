/*
 * Callback that shows the track info dialog once metadata for one audio item arrives. It closes
 * the fetching dialog, resets the player's info, and takes title and location from the item.
 * Artist, album and genre come from trackInfo, or are empty strings when trackInfo is null, and
 * the comment is always empty. It then refreshes the track view and prepares and shows the info
 * dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019331_23b95e74c7$17 implements TrackInfoCallback {

    final Audioplayer_1585019331_23b95e74c7 owner;
    final AudioItem item;
    
    Audioplayer_1585019331_23b95e74c7$17(
            final Audioplayer_1585019331_23b95e74c7 audioplayer,
            final AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019331_23b95e74c7.resetTrackInfo(owner);
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.file;
        Audioplayer_1585019331_23b95e74c7.updateTrackView(owner);
        // Set before showDialog(Audioplayer.DIALOG_TRACK_INFO), so the flag is already true when the dialog is shown.
        owner.showingTrackInfo = true;
        Audioplayer_1585019331_23b95e74c7.prepareTrackDialog(owner);
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
