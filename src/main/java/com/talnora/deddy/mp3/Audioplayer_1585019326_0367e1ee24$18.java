/*
 * Shows the track info dialog without fetched metadata: only the title and file location come from
 * the item, and every other info field is set to an empty string.
 */
package com.talnora.deddy.mp3;

  final class Audioplayer_1585019326_0367e1ee24$18 implements Runnable  
  {
    @Override
    public final void run()
    {
      this.player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
      Audioplayer_1585019326_0367e1ee24.resetTrackInfo(this.player);
      // Here the dialog is prepared before the info fields are assigned.
      Audioplayer_1585019326_0367e1ee24.prepareTrackDialog(this.player);
      this.player.infoTitle = this.item.title;
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoTrackTitle = "";
      this.player.infoGenre = "";
      this.player.infoLocation = this.item.file;
      
      Audioplayer_1585019326_0367e1ee24.updateTrackView(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
    
    final Audioplayer_1585019326_0367e1ee24 player;
    final AudioItem item;
    
    Audioplayer_1585019326_0367e1ee24$18(Audioplayer_1585019326_0367e1ee24 audioPlayer, AudioItem audioItem)
    {
      this.player = audioPlayer;
      this.item = audioItem;
    }
  }
