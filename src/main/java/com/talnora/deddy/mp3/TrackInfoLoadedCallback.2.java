/*
 * Shows fetched info for one AudioItem by closing the fetching dialog and refilling the activity's
 * info fields. Title and path come from the item, while artist, album and genre come from the
 * info, or are empty when it is null. It then refreshes the track view, marks the info ready, and
 * prepares and shows the dialog.
 */
package com.talnora.deddy.mp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoLoadedCallback(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity; item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        AudioplayerActivity.resetTrackInfo(owner);
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        AudioplayerActivity.updateTrackView(owner);
        owner.trackInfoReady = true;
        AudioplayerActivity.prepareTrackDialog(owner);
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
