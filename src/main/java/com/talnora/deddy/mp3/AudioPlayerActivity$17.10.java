/*
 * Fills the player activity's track fields from a fetched TrackInfo for one audio item and then
 * shows the track info dialog. The fetching dialog is removed first, and the fields are reset
 * before they are written. The URI and name always come from the item, never from the fetched
 * info.
 */
package com.talnora.deddy.mp3;

final  class AudioPlayerActivity$17 implements TrackInfoCallback{
	final AudioPlayerActivity this$0;
	final AudioItem audioItem;

	AudioPlayerActivity$17(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.this$0 = paramAudioPlayerActivity;
        this.audioItem = paramAudioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
    	onTrackInfoReady(paramTrackInfo);
    }

    public final void onTrackInfoReady(TrackInfo paramTrackInfo)
    {
    	this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    	AudioPlayerActivity.resetTrackInfo(this.this$0);
    	AudioPlayerActivity localActivity = this.this$0;
    	String mURI = this.audioItem.uri;
    	localActivity.trackUri = mURI;
        if (paramTrackInfo != null)
        {
          	this.this$0.trackTitle = paramTrackInfo.title;
            this.this$0.trackArtist = paramTrackInfo.artist;
          	this.this$0.trackAlbum = paramTrackInfo.album;
        }
        else
        {
        	// A null result still opens the dialog, with empty title, artist and album instead of
        	// an error.
        	this.this$0.trackTitle = "";
        	this.this$0.trackArtist = "";
        	this.this$0.trackAlbum = "";
        }
      	this.this$0.trackComment = "";
      	this.this$0.trackName = this.audioItem.name;
      AudioPlayerActivity.updateTrackView(this.this$0);
	      this.this$0.hasTrackInfo = true;
      // prepareTrackDialog runs only after every track field and hasTrackInfo have been set.
      AudioPlayerActivity.prepareTrackDialog(this.this$0);
      this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
