package com.talnora.deddy.mp3;

/**
 * Opens the info dialog with only title and path filled. Unlike TrackInfoLoadedCallback,
 * prepareTrackDialog runs before the fields are set.
 */
final class TrackInfoRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity; item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        AudioplayerActivity.resetTrackInfo(owner);
        AudioplayerActivity.prepareTrackDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.file;
        AudioplayerActivity.updateTrackView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
