/*
 * Callback for one AudioItem's track-info lookup: it closes the fetching dialog, resets and
 * refills the activity's info fields from the result and the item, refreshes the track view, then
 * opens the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1586875704_14ad619c2b$17 implements TrackInfoCallback{

	final Audioplayer_1586875704_14ad619c2b this$0;
	final AudioItem item;

    Audioplayer_1586875704_14ad619c2b$17(Audioplayer_1586875704_14ad619c2b activity, AudioItem audioitem) {
    	this$0 = activity;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1586875704_14ad619c2b.resetTrackInfo(this$0);
        this$0.infoTitle = item.title;
        // A null result still opens the dialog, with artist, track title and album set empty;
        // title and location always come from the item.
        if(trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoTrackTitle = trackinfo.title;
            this$0.infoAlbum = trackinfo.album;
        } else {
            this$0.infoArtist = "";
            this$0.infoTrackTitle = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = item.file;
        Audioplayer_1586875704_14ad619c2b.updateTrackView(this$0);
        // Set before showDialog(Audioplayer.DIALOG_TRACK_INFO).
        this$0.showingTrackInfo = true;
        Audioplayer_1586875704_14ad619c2b.prepareTrackDialog(this$0);
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
