/*
 * Fallback run for one audio item when no track info is available: it removes the fetching dialog,
 * empties the title, artist, album and comment, takes the URI and name from the item, refreshes
 * the track view and shows the track info dialog.
 */
package com.talnora.deddy.mp3;

final  class AudioPlayerActivity$18 implements Runnable{
	final AudioPlayerActivity this$0;
	final AudioItem audioItem;

	AudioPlayerActivity$18(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.this$0 = paramAudioPlayerActivity;
        this.audioItem = paramAudioItem;
    }
    @Override
    public final void run()
    {
    	// Same result as a null track info, but prepareTrackDialog runs before the fields are set.
    	this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    	AudioPlayerActivity.resetTrackInfo(this.this$0);
        AudioPlayerActivity.prepareTrackDialog(this.this$0);
    	AudioPlayerActivity localActivity = this.this$0;
    	String mURI = this.audioItem.uri;
    	localActivity.trackUri = mURI;
    	this.this$0.trackTitle = "";
    	this.this$0.trackArtist = "";
    	this.this$0.trackAlbum = "";
      	this.this$0.trackComment = "";
      	this.this$0.trackName = this.audioItem.name;
      AudioPlayerActivity.updateTrackView(this.this$0);
      // Set to true even though every metadata field is empty.
      this.this$0.hasTrackInfo = true;
      this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
