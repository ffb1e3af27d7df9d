/*
 * Binds a track-load callback to one player and item: a successful load goes to the player's
 * handleLoadResult with that item, and an error message is stored in loadErrorMessage only for the
 * not-found or error status.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$16
   implements AudioTrackLoader.LoadCallback
{
   final Audioplayer final$0;
   final AudioItem val$item;

   Audioplayer$16(
         Audioplayer audioplayer, AudioItem audioitem)
   {
      final$0 = audioplayer;
      val$item = audioitem;
   }

   @Override
   public final void onLoaded(LoadResult loadresult)
   {
      Audioplayer.handleLoadResult(final$0, val$item, loadresult);
   }

   @Override
   public final void onError(String s, int i)
   {
      if (i == TrackLoader.STATUS_NOT_FOUND || i == TrackLoader.STATUS_ERROR) {
         final$0.loadErrorMessage = s;
      }
   }
}
