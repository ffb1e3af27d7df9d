/*
 * Callback for a track info lookup on one item. It closes the fetching dialog, resets the info
 * fields, and fills them from the item and the returned info. It then refreshes the view, marks
 * track info as showing, and prepares and shows the track info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_8fac9c9871$17 implements TrackInfoCallback {
    final Audioplayer_1585019334_8fac9c9871 this$0;
    final AudioItem val$item;

    Audioplayer_1585019334_8fac9c9871$17(Audioplayer_1585019334_8fac9c9871 audioplayer_1585019334_8fac9c, AudioItem audioItem) {
        this.this$0 = audioplayer_1585019334_8fac9c;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019334_8fac9c9871.resetTrackInfo(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null result still shows the dialog, with only the title and location filled in.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.file;
        Audioplayer_1585019334_8fac9c9871.updateTrackView(this.this$0);
        // Marked ready only after updateTrackView has filled the fields.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1585019334_8fac9c9871.prepareTrackDialog(this.this$0);
        this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
