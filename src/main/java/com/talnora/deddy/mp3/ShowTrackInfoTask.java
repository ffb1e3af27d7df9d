/*
 * Swaps the fetching dialog for the track info dialog, filling it only from the item's title and
 * file and blanking every other field.
 */
package com.talnora.deddy.mp3;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1585019339_3e623fbd3a owner;

    ShowTrackInfoTask(Audioplayer_1585019339_3e623fbd3a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019339_3e623fbd3a.resetTrackInfo(owner);
        Audioplayer_1585019339_3e623fbd3a.prepareTrackDialog(owner);

        // The fields are set after the reset and prepare calls and before updateTrackView, which
        // shows them.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.file;

        Audioplayer_1585019339_3e623fbd3a.updateTrackView(owner);

        // The flag is set before showDialog is called.
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
