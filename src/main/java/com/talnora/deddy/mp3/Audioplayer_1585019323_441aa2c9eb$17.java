/*
 * Callback that fills the owner's track-info fields from a fetched TrackInfo, refreshes the track
 * view, and then swaps the fetching dialog for the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019323_441aa2c9eb$17 implements TrackInfoCallback {
    final Audioplayer_1585019323_441aa2c9eb owner;
    final AudioItem item;
     
    Audioplayer_1585019323_441aa2c9eb$17(Audioplayer_1585019323_441aa2c9eb audioplayer, AudioItem i)
    {
        this.owner = audioplayer;
        this.item = i;
    }

    /**
     * @param trackinfo track info, or null if none is available
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	this.owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // Cleared first, then the six info fields below are all overwritten.
        Audioplayer_1585019323_441aa2c9eb.resetTrackInfo(this.owner);
        this.owner.infoTitle = this.item.title;
        if(trackinfo != null) {
            this.owner.infoArtist = trackinfo.artist;
            this.owner.infoAlbum = trackinfo.album;
            this.owner.infoYear = trackinfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoLocation = this.item.file;
        // Order here is: fields set, view updated, flag raised, then the dialog is prepared and
        // shown; $18 prepares the dialog before filling the fields.
        Audioplayer_1585019323_441aa2c9eb.updateTrackView(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1585019323_441aa2c9eb.prepareTrackDialog(this.owner);
        this.owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
