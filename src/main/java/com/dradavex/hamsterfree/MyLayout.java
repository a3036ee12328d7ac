/*
 * Sizes and places one game view inside the screen, keeping the 320x480 target aspect ratio and
 * reserving room for an ad strip while the game is locked. onMeasure records the available screen
 * size, and onLayout uses it through determineViewSize to compute the view's size and offset.
 * Pause, resume and destroy calls are forwarded to the game view.
 */
package com.dradavex.hamsterfree;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Layout is the parent for all views of the game.
 *
 * You may extend the layout handler as needed.
 */

class MyLayout extends ViewGroup {
	private MyGLView			mView;
	private Context				mContext;
	
	/**
	 * Full size in pixels from the last onMeasure; onLayout reads these, so they only hold real
	 * values once a measure pass has run.
	 */
	private int					mScreenWidth;
	private int					mScreenHeight;
	/**
	 * Size and top-left offset of the game view inside this layout, recomputed by
	 * determineViewSize on every layout pass.
	 */
	private int					mViewWidth;
	private int					mViewHeight;
	private int					mViewOffsetX;
	private int					mViewOffsetY;
	
    /** Constructor that initializes OpenGL view as child */
	public MyLayout(Context context) {
		super(context);
		
		Log.d("libhamster", "Layout Created ...");

		// Kept because determineViewSize casts it to MyActivity, so the context passed in must be
		// that activity.
		mContext = context;		
		mView = new MyGLView(context);
		addView(mView);
	}
	
	// =========================================================================================================
	// Accessors
	// =========================================================================================================
	
	public MyGLView getGameView() {
		return mView;
	}
	
	// =========================================================================================================
	// Pause/Resume
	// =========================================================================================================
	
    public void requestPause(boolean withMenu) {
    	mView.requestPause(withMenu);
    }
    
    public void requestResume(boolean withMenu) {
    	mView.requestResume(withMenu);
    }

	// =========================================================================================================
	// Prepare view
	// =========================================================================================================
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("libhamster", "Layout onMeasure() ...");
		
		mScreenWidth = MeasureSpec.getSize(widthMeasureSpec);
		mScreenHeight = MeasureSpec.getSize(heightMeasureSpec);
		Log.d("libhamster", "Screen size determined to be (" + mScreenWidth + ", " + mScreenHeight + ")\n");

		// The base implementation sets the measured dimension; an onMeasure override that never
		// sets it makes the framework throw.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Log.d("libhamster", "Layout onLayout() ...");
		
        // The ad check is made again on every layout, so a change to the unlock state only moves
        // the view after a new layout pass.
        determineViewSize(mScreenWidth, mScreenHeight, MyLib.TARGET_WIDTH, MyLib.TARGET_HEIGHT);
		
		// Only one child is laid out, at the computed rectangle relative to this layout.
		mView.layout(mViewOffsetX, mViewOffsetY, mViewOffsetX + mViewWidth, mViewOffsetY + mViewHeight);
	}

	// =========================================================================================================
	// Activity handlers
	// =========================================================================================================
	
	public void onPause() {
		Log.d("libhamster", "Layout onPause() ...");
		
		mView.onPause();
	}
	
	public void onResume() {
		Log.d("libhamster", "Layout onResume() ...");
		
		mView.onResume();
	}
	
	public void onDestroy() {
		Log.d("libhamster", "Layout onDestroy() ...");
		
		mView.onDestroy();
	}
		
	// =========================================================================================================
	// Determine how to adjust view
	// =========================================================================================================

	private void determineViewSize(int screenWidth, int screenHeight, float targetWidth, float targetHeight) {
        // The unreduced height is kept because the ad case places the view below a gap as tall as
        // the ad.
        final int fullScreenHeight = screenHeight;
        boolean bottomMargin = false;
        
        	// Adjust height for ad height
        	if (!((MyActivity)mContext).isUnlocked())
        	{
        		bottomMargin = true;
	        	
        		float density = mContext.getResources().getDisplayMetrics().density;
	        	// The ad height is the smaller of two scalings: by screen width relative to 320,
	        	// or by display density. With a 480-pixel-wide screen and density 2.0 the width
	        	// scaling (1.5x) gives the smaller value.
	        	final int SCALED_AD_HEIGHT = Math.min( Math.round(BBBAdView.AD_HEIGHT / 320f * screenWidth), Math.round(BBBAdView.AD_HEIGHT * density));
	        	screenHeight -= SCALED_AD_HEIGHT;
	        	Log.d(MyLib.APP_TAG, "Ad height determined to be " + SCALED_AD_HEIGHT + " (density " + density + ")");
        	}
        	
        	final float scaleX = screenWidth / targetWidth;
        	final float scaleY = screenHeight / targetHeight;
        	Log.d(MyLib.APP_TAG, "Screen Width: " + screenWidth + "  Target Width: " + targetWidth + "  Scale: " + scaleX + "\n");
        	Log.d(MyLib.APP_TAG, "Screen Height: " + screenHeight + "  Target Height: " + targetHeight + "  Scale: " + scaleY + "\n");
        	
        	// The smaller scale keeps the whole target visible. For an unlocked 480x800 screen:
        	// scaleX 1.5, scaleY about 1.667, so the view is 480x720 at offset (0, 40).
        	final float scale = Math.min(scaleX, scaleY);
        	mViewWidth = Math.round(scale * targetWidth);
        	mViewHeight = Math.round(scale * targetHeight);
        	mViewOffsetX = (screenWidth - mViewWidth) / 2;
        	// When the ad is shown, the view starts exactly one ad height from the top, and any
        	// spare height ends up below it instead of being centred.
        	mViewOffsetY = bottomMargin ? (fullScreenHeight - screenHeight) : (screenHeight - mViewHeight) / 2;
        	
	        Log.d(MyLib.APP_TAG, "View is: " + mViewWidth + "x" + mViewHeight
	        	+ " with offset (" + mViewOffsetX + ", " + mViewOffsetY + ")\n");
	}
}
