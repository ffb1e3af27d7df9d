/*
 * Handles fetched track info for one item: it dismisses the fetching dialog, fills the player's
 * info fields and opens the track info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$17 implements TrackInfoCallback {
    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // The reset runs before the fields below are assigned, so it cannot wipe them.
        Audioplayer.resetTrackInfo(this$0);
        this$0.infoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year blank; title and file
        // name come from the item either way.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoFileName = val$item.fileName;
        Audioplayer.updateTrackView(this$0);
        this$0.trackInfoShown = true;
        Audioplayer.prepareTrackDialog(this$0);
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
