package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_19ea45a5fe$18 implements Runnable {

    final Audioplayer_1585019325_19ea45a5fe          outer;
    final AudioItem                      audioItem;                         

    Audioplayer_1585019325_19ea45a5fe$18(final Audioplayer_1585019325_19ea45a5fe outer, final AudioItem audioItem) {
        this.outer      = outer;
        this.audioItem  = audioItem;
    }

    /**
     * Fallback that shows only the name and path. Unlike the track info callback, prepareTrackDialog
     * runs before the fields are filled and before showingTrackInfo is set.
     */
    @Override
    public final void run() {
        // Dialog 3: progress, dialog 2: track info
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);

        Audioplayer_1585019325_19ea45a5fe.resetTrackInfo(outer);

        Audioplayer_1585019325_19ea45a5fe.prepareTrackDialog(outer);

        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = audioItem.file;

        Audioplayer_1585019325_19ea45a5fe.updateTrackView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
