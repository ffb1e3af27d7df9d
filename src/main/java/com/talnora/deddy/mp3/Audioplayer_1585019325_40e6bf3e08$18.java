package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_40e6bf3e08$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // This shows dialog 2 like the track-info callback does, but fills in only the title and
        // path. Artist, album, genre and comment are empty.
        outer.removeDialog(3);
        Audioplayer_1585019325_40e6bf3e08.access$5300(outer);
        Audioplayer_1585019325_40e6bf3e08.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audioplayer_1585019325_40e6bf3e08.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audioplayer_1585019325_40e6bf3e08 outer;
    final AudioItem item;

    Audioplayer_1585019325_40e6bf3e08$18(Audioplayer_1585019325_40e6bf3e08 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
