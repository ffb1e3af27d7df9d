/*
 * Track-info callback that fills the activity's info fields for one audio item and then opens the
 * track-info dialog. The fetching dialog is removed and the fields are reset first; title and path
 * come from the item, while artist, album and genre come from the result.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$17 implements TrackInfoCallback {
  final AudioplayerActivity outer;
  final AudioItem audioItem;

  AudioplayerActivity$17(AudioplayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem) {
    this.outer = paramAudioPlayerActivity;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    AudioplayerActivity.resetTrackInfo(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    // A null result still opens the dialog, with empty artist, album and genre.
    if (paramTrackInfo != null) {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoGenre = paramTrackInfo.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.audioItem.path;
    AudioplayerActivity.updateTrackView(this.outer);
    this.outer.showingTrackInfo = true;
    AudioplayerActivity.prepareTrackDialog(this.outer);
    this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
