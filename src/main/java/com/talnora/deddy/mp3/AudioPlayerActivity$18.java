package com.talnora.deddy.mp3;

/**
 * Fallback used without tag info: the dialog shows only file name and duration, with empty text
 * fields.
 */
final class AudioPlayerActivity$18
    implements Runnable
{

    AudioPlayerActivity$18(AudioPlayerActivity outerClass, AudioItem audioItem)
    {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);
        // Here access$5500 runs before the fields are filled, unlike in the tag callback.
        AudioPlayerActivity.access$5500(outer);
        outer.infoLocation = item.file;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDuration = item.duration;
        AudioPlayerActivity.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioPlayerActivity outer;
    final AudioItem item;
}
