/*
 * Runnable that shows the track-info dialog for one audio item without fetched details. It removes
 * the fetching dialog, resets the info fields, and fills only title and path, leaving artist,
 * album, genre and comment empty.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$18 implements Runnable {
  final AudioplayerActivity outer;
  final AudioItem audioItem;

  AudioplayerActivity$18(AudioplayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem) {
    this.outer = paramAudioPlayerActivity;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    AudioplayerActivity.resetTrackInfo(this.outer);
    // Unlike the callback path, the dialog is prepared here before the fields are filled.
    AudioplayerActivity.prepareTrackDialog(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.audioItem.path;
    AudioplayerActivity.updateTrackView(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
