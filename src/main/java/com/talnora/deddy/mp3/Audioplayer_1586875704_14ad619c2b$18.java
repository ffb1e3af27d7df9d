package com.talnora.deddy.mp3;

/**
 * Fills the info fields with the item title and url only. prepareTrackDialog runs before the fields are
 * set here, unlike in $17.
 */
final class Audioplayer_1586875704_14ad619c2b$18 implements Runnable{

    final Audioplayer_1586875704_14ad619c2b this$0;
    final AudioItem item;

    Audioplayer_1586875704_14ad619c2b$18(Audioplayer_1586875704_14ad619c2b activity, AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }
    @Override
	public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1586875704_14ad619c2b.resetTrackInfo(this$0);
        Audioplayer_1586875704_14ad619c2b.prepareTrackDialog(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoTrackTitle = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoLocation = item.file;
        Audioplayer_1586875704_14ad619c2b.updateTrackView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
