package com.talnora.deddy.mp3;

final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity owner;

    final AudioItem item ;

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        owner = audioplayerActivity;
        item = audioItem;

    }

    /**
     * Shows only the item's own title and description with blank tags; prepareTrackDialog runs here
     * before the fields are set, unlike the info callback.
     */
    @Override
    public final void run() {
        owner.removeDialog(0x3);
        AudioplayerActivity.resetTrackInfo(owner);
        AudioplayerActivity.prepareTrackDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        AudioplayerActivity.updateTrackView(owner);
        owner.showTrackInfo = true;
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
