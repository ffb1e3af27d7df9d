/*
 * Callback run when track info arrives for one item. It closes the fetching dialog and fills the
 * activity's info fields from the item and the returned info. It then refreshes the track view and
 * opens the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_a22c314e25$17 implements TrackInfoCallback {
    final Audioplayer_1585019324_a22c314e25 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019324_a22c314e25.resetTrackInfo(this$0);
        this$0.infoTitle = val$item.title;
        // A null result still leads to the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        // Title and location always come from the item, never from the fetched info.
        this$0.infoLocation = val$item.file;
        Audioplayer_1585019324_a22c314e25.updateTrackView(this$0);
        // showingTrackInfo is set before showDialog(Audioplayer.DIALOG_TRACK_INFO) is called.
        this$0.showingTrackInfo = true;
        Audioplayer_1585019324_a22c314e25.prepareTrackDialog(this$0);
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    Audioplayer_1585019324_a22c314e25$17(Audioplayer_1585019324_a22c314e25 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }
}
