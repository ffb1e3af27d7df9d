package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_296f9617af$17 implements TrackInfoCallback {

	final Audioplayer_1585019326_296f9617af this$0;
	
	final AudioItem val$item;
	
	Audioplayer_1585019326_296f9617af$17(final Audioplayer_1585019326_296f9617af this$0, final AudioItem val$item) 
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfoReceived(final TrackInfo info) 
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this$0.removeDialog(3);
		Audioplayer_1585019326_296f9617af.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (info != null) 
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} 
		else 
		{
			// Without info, artist, album and year become empty strings, not null.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$item.description;
		Audioplayer_1585019326_296f9617af.access$5100(this$0);
		// Set after the info fields are filled and before dialog 2 opens.
		this$0.trackInfoReady = true;
		Audioplayer_1585019326_296f9617af.access$5500(this$0);
		this$0.showDialog(2);
	}
}
