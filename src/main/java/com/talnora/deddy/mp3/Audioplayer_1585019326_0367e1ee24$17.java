package com.talnora.deddy.mp3;

  final class Audioplayer_1585019326_0367e1ee24$17 implements TrackInfoCallback  
  {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.player.removeDialog(3);
      Audioplayer_1585019326_0367e1ee24.access$5300(this.player);
      this.player.trackName = this.item.name;
      // A null trackInfo blanks artist, album and title so values from an earlier track do not
      // linger. genre is cleared in both cases.
      if (trackInfo != null)
      {
        this.player.artist = trackInfo.artist;
        this.player.album = trackInfo.album;
        this.player.title = trackInfo.title;
      }
      else
      {
        this.player.artist = "";
        this.player.album = "";
        this.player.title = "";
      }
      this.player.genre = "";
      this.player.url = this.item.url;
      
      Audioplayer_1585019326_0367e1ee24.access$5100(this.player);
      // Set only after every field is filled, and before dialog 2 is shown.
      this.player.hasTrackInfo = true;
      
      Audioplayer_1585019326_0367e1ee24.access$5500(this.player);
      this.player.showDialog(2);
    }
    
    final Audioplayer_1585019326_0367e1ee24 player;
    final AudioItem item;
    
    Audioplayer_1585019326_0367e1ee24$17(Audioplayer_1585019326_0367e1ee24 audioPlayer, AudioItem audioItem)
    {
      this.player = audioPlayer;
      this.item = audioItem;
    }
  }
