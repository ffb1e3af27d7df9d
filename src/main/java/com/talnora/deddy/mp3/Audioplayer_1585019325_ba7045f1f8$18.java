package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_ba7045f1f8$18 implements Runnable {

	final Audioplayer_1585019325_ba7045f1f8 outer;
	final AudioItem audioItem;
	
	Audioplayer_1585019325_ba7045f1f8$18(Audioplayer_1585019325_ba7045f1f8 activity, AudioItem audioItem) {
		outer = activity;
		this.audioItem = audioItem;
	}

	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopPlayer();
		outer.resetTrackText();
		
		outer.trackTitle = audioItem.title;

		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.albumArtUrl = "";
		outer.trackComment = "";
		outer.trackDuration = audioItem.duration;
		
		outer.updateTrackViews();

		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
