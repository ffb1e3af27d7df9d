/*
 * Handles the fetched track info for one item. It removes the fetching dialog, resets the info
 * fields and fills them from the item's title and file, and from info when present. It then
 * refreshes the track view and prepares and shows the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_63dfe0e196$17 implements TrackInfoCallback {

    final Audioplayer_1585019332_63dfe0e196 this$0;
    final AudioItem val$item;

    Audioplayer_1585019332_63dfe0e196$17(Audioplayer_1585019332_63dfe0e196 outer, AudioItem item) {
        super();
        this$0 = outer;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019332_63dfe0e196.resetTrackInfo(this$0);
        this$0.infoTitle = val$item.title;
        // A null info sets artist, track title and album to empty strings, so these fields never
        // hold null here.
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoTrackTitle = info.title;
            this$0.infoAlbum = info.album;
        } else {
            this$0.infoArtist = "";
            this$0.infoTrackTitle = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$item.file;
        Audioplayer_1585019332_63dfe0e196.updateTrackView(this$0);
        // showingTrackInfo is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audioplayer_1585019332_63dfe0e196.prepareTrackDialog(this$0);
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
