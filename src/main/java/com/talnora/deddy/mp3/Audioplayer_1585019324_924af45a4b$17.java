package com.talnora.deddy.mp3;

/**
 * Shows the track-info dialog for one AudioItem once its TrackInfo arrives. It removes the
 * fetching dialog, resets the activity's info fields and refills them from the item and the
 * TrackInfo. It then refreshes the track view, marks info as showing, and prepares and shows the
 * dialog.
 */
final class Audioplayer_1585019324_924af45a4b$17 implements TrackInfoCallback {
    final Audioplayer_1585019324_924af45a4b this$0;
    final AudioItem val$item;

    Audioplayer_1585019324_924af45a4b$17(Audioplayer_1585019324_924af45a4b audioplayer_1585019324_924af45a4b, AudioItem audioitem) {
        super();
        this$0 = audioplayer_1585019324_924af45a4b;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019324_924af45a4b.resetTrackInfo(this$0);
        this$0.infoTitle = val$item.title;
        // A null TrackInfo leaves artist, album and genre as empty strings, so these fields do not
        // hold null.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        // The location comes from the item's file, not from the TrackInfo.
        this$0.infoLocation = val$item.file;
        Audioplayer_1585019324_924af45a4b.updateTrackView(this$0);
        // Every info field is filled before showDialog(Audioplayer.DIALOG_TRACK_INFO), so the dialog is built from this item's
        // values.
        this$0.showingTrackInfo = true;
        Audioplayer_1585019324_924af45a4b.prepareTrackDialog(this$0);
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
