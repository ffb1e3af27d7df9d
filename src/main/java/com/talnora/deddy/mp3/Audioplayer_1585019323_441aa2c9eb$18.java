/*
 * Runnable that shows the track-info dialog for an item using only its title and file path,
 * leaving artist, album, year and comment empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019323_441aa2c9eb$18 implements Runnable {
    final Audioplayer_1585019323_441aa2c9eb owner;
    final AudioItem item;
    
    Audioplayer_1585019323_441aa2c9eb$18(Audioplayer_1585019323_441aa2c9eb audioplayer, AudioItem i)
    {
        this.owner = audioplayer;
        this.item = i;
    }
    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019323_441aa2c9eb.resetTrackInfo(this.owner);
        // Unlike the callback in $17, the dialog is prepared here before the info fields are
        // filled in.
        Audioplayer_1585019323_441aa2c9eb.prepareTrackDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        // The item's file path is shown as its location.
        this.owner.infoLocation = this.item.file;
        Audioplayer_1585019323_441aa2c9eb.updateTrackView(this.owner);
        // The flag is raised only after the view update, just before the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
