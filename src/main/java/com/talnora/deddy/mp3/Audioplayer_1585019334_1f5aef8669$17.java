package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_1f5aef8669$17 implements TrackInfoCallback {
    final Audioplayer_1585019334_1f5aef8669 audioplayer;
    final AudioItem item;

    Audioplayer_1585019334_1f5aef8669$17(Audioplayer_1585019334_1f5aef8669 audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    /**
     * The title and path always come from the item. With a null info, artist, album and genre
     * become empty strings rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioplayer.removeDialog(3);
        Audioplayer_1585019334_1f5aef8669.access$5300(audioplayer);

        audioplayer.trackTitle = item.title;
        if (info != null) {
            audioplayer.trackArtist = info.artist;
            audioplayer.trackAlbum = info.album;
            audioplayer.trackGenre = info.genre;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackPath = item.path;
        Audioplayer_1585019334_1f5aef8669.access$5100(audioplayer);
        // Set only after every track field is filled and before dialog 2 is shown.
        audioplayer.infoReady = true;
        Audioplayer_1585019334_1f5aef8669.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
