/*
 * Feeds touch events to a GestureDetector and turns its callbacks into three listener events: the
 * y of each touch-down, a downward vertical fling, and a horizontal fling that starts at a screen
 * edge and covers at least half the screen width. onDown records whether the touch began in an
 * edge band, and the following onFling reads that flag.
 */
package com.braridor.adblockbrowser;

import android.app.Activity;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class FGesture {
	private boolean mIsHorizontalEdgeDown;
	private int mHorizontalDispSize;
	private int mHorizontalEdgeSize;
	private int mHorizontalDispSizeHerf;
	private Listener mListener;
	private GestureDetector mGd;
	
	public FGesture( final Activity act, final Listener listener) {
		mListener = listener;
		mGd = new GestureDetector(act, onGestureListener);
		final Display display = act.getWindowManager().getDefaultDisplay();
		mHorizontalDispSize = display.getWidth();
		mHorizontalDispSizeHerf = mHorizontalDispSize / 2;
		// The edge band is one twentieth of the width: on a 1080 px wide screen it is 54 px, so a
		// down at x ≤ 54 or x ≥ 1026 counts.
		mHorizontalEdgeSize = (int) (mHorizontalDispSize / 20f);
	}
	
	public boolean onTouchEvent( final MotionEvent event ) {
		return mGd.onTouchEvent( event );
	}
	
	private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown( final MotionEvent e ) {
			final int downX = (int) e.getX();
			mIsHorizontalEdgeDown = (downX <= mHorizontalEdgeSize) || (mHorizontalDispSize - mHorizontalEdgeSize <= downX);
			mListener.onGestureDown( (int) e.getY() );
			return super.onDown( e );
		}
		@Override
		public boolean onFling( final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY ) {
			boolean consumed = super.onFling( e1, e2, velocityX, velocityY );
			final float absVecX = velocityX < 0 ? -velocityX : velocityX;
			final float absVecY = velocityY < 0 ? -velocityY : velocityY;
			// Equal speeds count as horizontal.
			final boolean isVertical = absVecX < absVecY;
			// Screen y grows downward, so velocityY ≥ 0 means a downward fling; an upward vertical
			// fling reports nothing.
			if ( isVertical && 0 <= velocityY ) {
				consumed = mListener.onGestureFlingDown() || consumed;
			} else if ( !isVertical ) {
				if ( mIsHorizontalEdgeDown ) {
					final int horizontalDis = (int) (e2.getX() - e1.getX());
					final int horizontalAbsDis = horizontalDis < 0 ? -horizontalDis : horizontalDis;
					// On a 1080 px screen the swipe must move at least 540 px across. The
					// horizontal event never changes the returned consumed value.
					if ( mHorizontalDispSizeHerf <= horizontalAbsDis ) {
						final boolean isToRight = !(horizontalDis < 0);
						mListener.onGestureFlingHorizontalEdgeToEdge( isToRight );
					}
				}
			}
			return consumed;
		}
	};
	
	
	interface Listener {
		public void onGestureDown( final int y );
		public boolean onGestureFlingDown();
		public void onGestureFlingHorizontalEdgeToEdge( final boolean isToRight );
	}
}
