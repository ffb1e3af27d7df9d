package com.talnora.deddy.mp3;

/**
 * Gives the same fields as TrackInfoItemCallback with null track info, but calls prepareTrackDialog
 * before the fields are filled rather than after.
 */
final class EmptyTrackInfoRunnable implements Runnable {

    private final Audioplayer_1585019338_e1ca3c82ac parent;
    private final AudioItem item;

    EmptyTrackInfoRunnable(Audioplayer_1585019338_e1ca3c82ac parent, AudioItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void run() {
        parent.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019338_e1ca3c82ac.resetTrackInfo(parent);
        Audioplayer_1585019338_e1ca3c82ac.prepareTrackDialog(parent);

        parent.infoTitle = item.title;
        parent.infoArtist = "";
        parent.infoAlbum = "";
        parent.infoGenre = "";
        parent.infoComment = "";
        parent.infoLocation = item.file;
        Audioplayer_1585019338_e1ca3c82ac.updateTrackView(parent);

        parent.showingTrackInfo = true;
        parent.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
