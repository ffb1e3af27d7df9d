package com.talnora.deddy.mp3;

final class AudioplayerActivity$18 implements Runnable
{
    final AudioplayerActivity outer;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final AudioItem item;
}
