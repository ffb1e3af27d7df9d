/*
 * Callback that, once track info for val$item arrives, drops the fetching dialog, resets and fills
 * the info fields on the outer activity, using empty strings when info is null, then refreshes the
 * track view and shows the track info dialog.
 */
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
	public final void onTrackInfo(final TrackInfo info) 
	{
		this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019326_296f9617af.resetTrackInfo(this$0);
		// Title and description always come from the item, never from the fetched info.
		this$0.infoTitle = val$item.title;
		if (info != null) 
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
		} 
		else 
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1585019326_296f9617af.updateTrackView(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1585019326_296f9617af.prepareTrackDialog(this$0);
		this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
