/*
 * Runnable that drops the fetching dialog and shows the track info dialog for val$item with only
 * its title and description filled in, leaving artist, album, year and comment empty.
 */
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
		this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019326_296f9617af.resetTrackInfo(this$0);
		// Unlike the track info callback, prepareTrackDialog runs here before any fields or
		// showingTrackInfo are set.
		Audioplayer_1585019326_296f9617af.prepareTrackDialog(this$0);
		this$0.infoTitle = val$item.title;
		// These fields are blanked because this path has no TrackInfo to fill them from.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1585019326_296f9617af.updateTrackView(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
