package com.talnora.deddy.mp3;

final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity owner;

    final AudioItem item ;

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        owner = audioplayerActivity;
        item = audioItem;

    }

    /**
     * Shows only the item's own title and description with blank tags; access$5500 runs here
     * before the fields are set, unlike the info callback.
     */
    @Override
    public final void run() {
        owner.removeDialog(0x3);
        AudioplayerActivity.access$5300(owner);
        AudioplayerActivity.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        AudioplayerActivity.access$5100(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }

}
