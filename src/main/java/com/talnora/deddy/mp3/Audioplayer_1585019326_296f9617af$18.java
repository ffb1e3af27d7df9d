package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_296f9617af$18 implements Runnable {

	final Audioplayer_1585019326_296f9617af this$0;
	
	final AudioItem val$item;
	
	Audioplayer_1585019326_296f9617af$18(final Audioplayer_1585019326_296f9617af this$0, final AudioItem val$item) 
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void run() 
	{
		this$0.removeDialog(3);
		Audioplayer_1585019326_296f9617af.access$5300(this$0);
		// Unlike the track info callback, access$5500 runs here before any fields or
		// trackInfoReady are set.
		Audioplayer_1585019326_296f9617af.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		// No metadata is available, so only the item's title and description are filled in.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$item.description;
		Audioplayer_1585019326_296f9617af.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
