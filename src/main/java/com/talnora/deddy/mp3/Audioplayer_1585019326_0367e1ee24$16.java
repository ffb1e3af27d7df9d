/*
 * Forwards each track load result to the player's static handler, and copies the error message
 * onto the player's status message when the status code reports a missing track or an error.
 */
package com.talnora.deddy.mp3;

  final class Audioplayer_1585019326_0367e1ee24$16 implements TrackLoader.AudioItemListener  
  {
    @Override
    public final void onLoaded(LoadResult loadResult)
    {
      Audioplayer_1585019326_0367e1ee24.handleLoadResult(this.player, this.item, loadResult);
    }
    
    @Override
    public final void onStatus(String errorMessage, int errorCode)
    {
      // Any other status code leaves the player's status message unchanged.
      if ((errorCode == TrackLoader.STATUS_NOT_FOUND) || (errorCode == TrackLoader.STATUS_ERROR)) {
        this.player.statusMessage = errorMessage;
      }
    }
    
    final Audioplayer_1585019326_0367e1ee24 player;
    final AudioItem item;
    
    Audioplayer_1585019326_0367e1ee24$16(Audioplayer_1585019326_0367e1ee24 audioPlayer, AudioItem audioItem)
    {
      this.player = audioPlayer;
      this.item = audioItem;
    }
  }
