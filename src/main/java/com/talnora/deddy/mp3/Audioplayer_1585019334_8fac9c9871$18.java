/*
 * Fallback run when track info can't be fetched. It closes the fetching dialog and shows the track
 * info dialog with only the item's title and file. Unlike the callback path, prepareTrackDialog
 * runs here before the fields are filled.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_8fac9c9871$18 implements Runnable {
    final Audioplayer_1585019334_8fac9c9871 this$0;
    final AudioItem val$item;

    Audioplayer_1585019334_8fac9c9871$18(Audioplayer_1585019334_8fac9c9871 audioplayer_1585019334_8fac9c, AudioItem audioItem) {
        this.this$0 = audioplayer_1585019334_8fac9c;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019334_8fac9c9871.resetTrackInfo(this.this$0);
        Audioplayer_1585019334_8fac9c9871.prepareTrackDialog(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.file;
        Audioplayer_1585019334_8fac9c9871.updateTrackView(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
