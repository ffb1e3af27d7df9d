/*
 * Runs once track info arrives: it closes the fetching dialog, fills the player's info fields from
 * the item and the fetched info, refreshes the track view and then shows the track info dialog.
 */
package com.talnora.deddy.mp3;

  final class Audioplayer_1585019326_0367e1ee24$17 implements TrackInfoCallback  
  {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
      Audioplayer_1585019326_0367e1ee24.resetTrackInfo(this.player);
      this.player.infoTitle = this.item.title;
      // With a null result, artist, album and track title are set to empty strings.
      if (trackInfo != null)
      {
        this.player.infoArtist = trackInfo.artist;
        this.player.infoAlbum = trackInfo.album;
        this.player.infoTrackTitle = trackInfo.title;
      }
      else
      {
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoTrackTitle = "";
      }
      // Genre is always blank on this path, and location is the item's file.
      this.player.infoGenre = "";
      this.player.infoLocation = this.item.file;
      
      Audioplayer_1585019326_0367e1ee24.updateTrackView(this.player);
      this.player.showingTrackInfo = true;
      
      // The dialog is prepared only after every info field is assigned and the view is refreshed.
      Audioplayer_1585019326_0367e1ee24.prepareTrackDialog(this.player);
      this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
    
    final Audioplayer_1585019326_0367e1ee24 player;
    final AudioItem item;
    
    Audioplayer_1585019326_0367e1ee24$17(Audioplayer_1585019326_0367e1ee24 audioPlayer, AudioItem audioItem)
    {
      this.player = audioPlayer;
      this.item = audioItem;
    }
  }
