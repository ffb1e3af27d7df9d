/*
 * Handles the result of a track-metadata lookup for one audio item. It closes the fetching dialog,
 * fills the activity's info fields from the result, and then prepares and shows the track info
 * dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019339_482e4b9e31$17 implements TrackInfoCallback {
    final Audioplayer_1585019339_482e4b9e31 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1585019339_482e4b9e31$17(Audioplayer_1585019339_482e4b9e31 audioplayer_1585019339_482e4b9e31, AudioItem audioitem) {
        this$0 = audioplayer_1585019339_482e4b9e31;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019339_482e4b9e31.resetTrackInfo(this$0);
        this$0.infoLocation = val$audioItem.file;
        // A null result leaves title, artist and album empty instead of null.
        if(trackinfo != null) {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        // Falls back to the item's own title when the metadata title is null or empty; for
        // example, a result with title "" shows the item's title.
        if(this$0.infoTitle == null || this$0.infoTitle.length() == 0) this$0.infoTitle = val$audioItem.title;
        Audioplayer_1585019339_482e4b9e31.updateTrackView(this$0);
        this$0.showingTrackInfo = true;
        // Prepared only after the fields and view are updated, so the dialog shows the values set
        // above.
        Audioplayer_1585019339_482e4b9e31.prepareTrackDialog(this$0);
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
