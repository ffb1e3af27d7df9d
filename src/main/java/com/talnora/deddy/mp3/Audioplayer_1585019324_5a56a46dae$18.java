/*
 * Runnable that closes the fetching dialog and shows the track-info dialog for one audio item,
 * using only its title and file location.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_5a56a46dae$18 implements Runnable {
    final Audioplayer_1585019324_5a56a46dae owner;
    final AudioItem item;
    
    Audioplayer_1585019324_5a56a46dae$18(Audioplayer_1585019324_5a56a46dae param1, AudioItem param2) {
        owner = param1;
        item = param2;
    }
    
    @Override
    public final void run() {
        // This sets the same fields as the callback path with empty metadata, but calls
        // prepareTrackDialog before the fields are set.
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019324_5a56a46dae.resetTrackInfo(owner);
        Audioplayer_1585019324_5a56a46dae.prepareTrackDialog(owner);
        // Title and location come from the item; artist, album, genre and comment are all set to
        // empty strings.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.file;
        Audioplayer_1585019324_5a56a46dae.updateTrackView(owner);
        // showingTrackInfo is set before showDialog, as in the callback path.
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }        
}
