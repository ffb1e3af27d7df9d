/*
 * Shows the track-info dialog with only the item's title and location, leaving artist, album,
 * genre and extra empty. Unlike the callback in Audioplayer$17, prepareTrackDialog runs here
 * before the fields are filled rather than after.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$18
   implements Runnable
{
   final Audioplayer final$0;
   final AudioItem val$item;

   Audioplayer$18(
      Audioplayer audioplayer, AudioItem audioitem)
   {
      final$0 = audioplayer;
      val$item = audioitem;
   }

   @Override
   public final void run()
   {
      final$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
      Audioplayer.resetTrackInfo(final$0);
      Audioplayer.prepareTrackDialog(final$0);
      final$0.infoTitle = val$item.title;
      final$0.infoArtist = "";
      final$0.infoAlbum = "";
      final$0.infoGenre = "";
      final$0.infoExtra = "";
      final$0.infoLocation = val$item.location;
      Audioplayer.updateTrackView(final$0);
      final$0.trackInfoReady = true;
      final$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
   }
}
