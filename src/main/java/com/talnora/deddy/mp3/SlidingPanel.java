/*
 * A bottom-docked panel that slides up into view and slides down out of view, with a fade added on
 * the way out. setPanelShown records the new state, switches visibility and runs one AnimationSet
 * timed by the panel's styled attribute. When hiding with animation, the view stays visible until
 * the listener marks it gone at the end of the slide.
 */
package com.talnora.deddy.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {
	
	/**
	 * Animation length in milliseconds, read from the first SlidingPanel styled attribute, with
	 * 300 as the default.
	 */
	private int duration;
	/**
	 * Last state requested through setPanelShown, false at construction.
	 */
	private boolean shown;
	private Animation fadeAnimation;
		
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		duration = 300;
		shown = false;
		fadeAnimation = null;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(0, 300);
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	public final void setPanelShown(boolean shown, boolean animate) {
		// Asking for the current state again does nothing, so no animation restarts.
		if(shown == this.shown) return;
		
		Rect r = new Rect();
		// False when no part of the panel is on screen; a hide then skips the slide and goes
		// straight to GONE.
		boolean visible = getLocalVisibleRect(r);
		
		TranslateAnimation animation = null;
		AnimationSet as = new AnimationSet(true);
		
		this.shown = shown;
		
		if(this.shown) {
			// Docks the panel to the bottom of its parent, which these params expect to be a
			// RelativeLayout.
			RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			par.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(par);
		
			setVisibility(View.VISIBLE);
			// Starts one panel height below its place: a 120 px panel moves from +120 to 0. Before
			// layout, getHeight() is 0 and nothing visibly moves.
			if(animate) animation = new TranslateAnimation(0, 0, getHeight(), 0);
		} else {
			if(animate && visible) {
				animation = new TranslateAnimation(0, 0, 0, getHeight());
				animation.setAnimationListener(hideListener);
				as.addAnimation(fadeAnimation);
			} else {
				setVisibility(View.GONE);
			}			
		}
		
		if(animate && animation != null) {
			as.addAnimation(animation);
			// Set on the whole set, so the slide and the fade share one duration and the
			// accelerating interpolator.
			as.setDuration(duration);
			as.setInterpolator(new AccelerateInterpolator(1));
			startAnimation(as);
		}
	}
	
	// Hides the panel once the slide-out animation has finished
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		
		@Override
		public final void onAnimationStart(Animation animation) {
		}
	
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	
		@Override
		public final void onAnimationRepeat(Animation animation) {
		}
		
	};
	
	static class SavedState extends BaseSavedState {
        int state;

        /**
         * Reads in the same order writeToParcel writes: the base state first, then the int.
         */
        private SavedState(Parcel in) {
            super(in);
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }
        
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		}; 
    }
}
