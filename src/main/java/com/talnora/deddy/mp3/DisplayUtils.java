package com.talnora.deddy.mp3;

import android.content.Context;

/**
 * Screen-size answers read from resources, so configuration qualifiers decide them.
 */
final class DisplayUtils {

	private DisplayUtils() {
	}

	/** True where the layout has two panes (resource bool two_pane, set for w600dp and up). */
	static boolean isTwoPane(Context context) {
		return context.getResources().getBoolean(R.bool.two_pane);
	}

	/** Width in pixels that the track grid would prefer in two-pane mode. */
	static int getPreferredGridWidthPx(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
	}
}
