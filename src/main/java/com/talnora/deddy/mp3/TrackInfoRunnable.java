package com.talnora.deddy.mp3;

/**
 * Opens the info dialog with only title and path filled. Unlike TrackInfoLoadedCallback,
 * access$5500 runs before the fields are set.
 */
final class TrackInfoRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity; item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        AudioplayerActivity.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.file;
        AudioplayerActivity.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
