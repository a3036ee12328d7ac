package com.dradavex.hamsterfree;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * GL view of the game.
 *
 * You may add other capabilities to the GL view (e.g. listeners, etc.) as needed by 
 * extending the GLSurfaceView class.
 */
class MyGLView extends GLSurfaceView implements SensorEventListener {
	/**
	 * The view owns a single renderer for its lifetime. Every call into the renderer goes through
	 * queueEvent, so renderer state is only touched on the GL thread, not the UI thread.
	 */
	private final MyRenderer	mRenderer;
	private SensorManager		mSensorManager;
	private Sensor				mAccelerometer;  
    
	/**
	 * Constructor sets GL Renderer and assigns it to MyGLView
	 * @param context is reference to context (e.g. activity)
	 */
	public MyGLView(Context context) {
		super(context);
		
		Log.d("libhamster", "GLView Created ...");
		
		// Keeps the screen awake while this view is attached, so gameplay driven only by the
		// accelerometer doesn't let the display sleep.
		setKeepScreenOn(true);
		
    	// The renderer gets a back-reference to this view. setRenderer may be called only once per
    	// view and starts the GL thread.
    	mRenderer = new MyRenderer(context, this);
		setRenderer(mRenderer);
    }
    
	/**
	 * Get current renderer
	 * @return MyRenderer
	 */
	public MyRenderer getRenderer() {
		return mRenderer;
	}
    
	/**
	 * Request to pause game
	 */
	public void requestPause(final boolean withMenu) {
    	queueEvent(new Runnable() {
    		@Override
    		public void run() {
    			mRenderer.pauseGame(withMenu);
    		}
    	});
    }
    
	/**
	 * Request to resume game
	 */
    public void requestResume(final boolean withMenu) {
    	queueEvent(new Runnable() {
    		@Override
    		public void run() {
    			mRenderer.resumeGame(withMenu);
    		}
    	});
    }
    
    /**
     * Called when the view is paused
     */
    @Override
    public void onPause() {
    	Log.d("libhamster", "GLView onPause() ...");
		// The surface is paused first. The renderer's own pause work is queued, so it runs on the
		// GL thread rather than here.
		super.onPause();
		
		queueEvent(new Runnable() {
    		@Override
    		public void run() {
    			mRenderer.onPause();
    		}
    	});
	}
    
	/**
	 * Called to resume game
	 */
	@Override
	public void onResume() {
		Log.d("libhamster", "GLView onResume() ...");
		
		// Mirrors onPause: the surface resumes first, then the renderer's resume is queued behind
		// it.
		super.onResume();
		
    	queueEvent(new Runnable() {
    		@Override
    		public void run() {
    			mRenderer.onResume();
    		}
    	});
		
	}
	
	/**
	 * Queues the game cleanup on the renderer thread and gives it a moment to run
	 */
	public void onDestroy() {
		Log.d("libhamster", "GLView onDestroy() ...");
		
		queueEvent(new Runnable() {
    		@Override
    		public void run() {
    			mRenderer.onDestroy();
    		}
    	});
		
		// Blocks the caller for 200 ms so the queued cleanup has a chance to run before teardown
		// continues. Nothing confirms it finished, and an interrupt just ends the wait early.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {			
		}
	}
	
	/**
	 * Key events pass straight through to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Capture touch events 
	 */
    @Override 
    public boolean onTouchEvent(MotionEvent event){
    	boolean result = true;
    	
    	// =======================================================
		// Android Hacks for those who Thought {O}Android was OK!
    	// =======================================================
    	
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT)
    	{
    		final int action = event.getAction();
	        final float x = event.getX();
	        final float y = event.getY();
	        
	        switch (action) 
	        {
	            case MotionEvent.ACTION_DOWN: 
	            case MotionEvent.ACTION_UP:  
	            case MotionEvent.ACTION_MOVE:
	            	queueEvent(new Runnable() {
	    	    		@Override 
	    	    		public void run() { 
	    	    			mRenderer.handleTouchEvent(action, x, y);	
	    	    		}
	            	});
	            	result = true;
	            	break;
	            	
	            default:
	            	result = super.onTouchEvent(event);
	            	break;
	        }        	
    	}
    	else
    	{
    		// The raw action still carries the pointer index in its upper bits. The masked value
    		// is the action kind alone.
    		final int action = event.getAction();
    		// Bitwise-and with 0xff to remove pointer id from event
    		final int maskedAction = action & MotionEvent.ACTION_MASK;
    		
    		// Fresh arrays for each event, because the queued task reads them later on the GL
    		// thread. Reusing one buffer would let the next event overwrite it first.
    		final int num = event.getPointerCount();
    		final float[] px = new float[num];
    		final float[] py = new float[num];
    		for( int i = 0; i < num; ++i ) {
    			// For ACTION_UP we only need to set up the last finger using code below. Setting all others
    			// to -1. reducing the state to 2 fingers right away. Saves returning heaps of data that wont get used.
    			if( maskedAction == MotionEvent.ACTION_UP && i == ( maskedAction >> MotionEvent.ACTION_POINTER_ID_SHIFT ) ) {
    				px[i] = -1;
    				py[i] = -1;
    			} else {
    				px[i] = event.getX( i );
    				py[i] = event.getY( i );
    			}

    		}
    		// The full pointer state is queued before the single-pointer event below. Queued tasks
    		// run in order, so the renderer sees the state first.
    		queueEvent(new Runnable() {
	    		@Override 
	    		public void run() { 
	    			mRenderer.handleTouchStateEvent( num, px, py );	
	    		}
    		});

    		switch (maskedAction) 
    		{
		        case MotionEvent.ACTION_DOWN: 
		        case MotionEvent.ACTION_UP: {
			        // getX()/getY() without an index read pointer 0.
			        final float x = event.getX();
			        final float y = event.getY();
			        queueEvent(new Runnable() {
			    		@Override 
			    		public void run() { 
			    			mRenderer.handleTouchEvent(maskedAction, x, y);	
			    		}
					});
			        return true;
			    }

		        case MotionEvent.ACTION_MOVE:            
        	    case MotionEvent.ACTION_POINTER_DOWN:
        	    case MotionEvent.ACTION_POINTER_UP: {
        	    	// Pointer ID needs to be masked with ACTION_MOVE
        	    	int ptrIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>
		               MotionEvent.ACTION_POINTER_ID_SHIFT;
		
			        // The index comes from the action's pointer bits. For example, a second finger
			        // down gives action 0x0105, which is index 1 with masked action 5. ACTION_MOVE
			        // has those bits at 0, so it reports pointer 0. An index outside the pointer
			        // count is logged and handed to the base class.
			        if (ptrIndex < 0 || ptrIndex  >= event.getPointerCount())
			        {
			        	Log.e("libhamster", "ERROR: Unable to find information pointer " + ptrIndex + " for action " + maskedAction + "(" + event.getPointerCount() + " total pointers)" );
			        	result = super.onTouchEvent(event);
			        }
			        else
			        {
			        	final float x = event.getX(ptrIndex);
			        	final float y = event.getY(ptrIndex);
			        	queueEvent(new Runnable() {
				    		@Override 
				    		public void run() { 
				    			mRenderer.handleTouchEvent(maskedAction, x, y);	
				    		}
				    	});
			        	return true;
        	    	}
        	    	// Reached only from the out-of-range branch, with result taken from the base
        	    	// class.
        	    	break;
        	    }
        	    
        	    default:
        	    	result = super.onTouchEvent(event);
        	    	break;
    		}
    	}
    	
    	return result;
    }

    /**
     * Accelerometer changed
     */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
    
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Accepts only accelerometer events carrying at least three values. They are copied now,
		// so the queued task never reads the event object later.
		if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3) 	{
			final float x = event.values[0];
			final float y = event.values[1];
			final float z = event.values[2];			
			queueEvent(new Runnable() {
	    		@Override
	    		public void run() {
	    			mRenderer.handleAccelEvent(x, y, z);
	    		}
	    	});
		}
	}

	/**
	 * Maps a sensor accuracy constant to a label. Unrecognised values come back as their number.
	 */
	private String getAccuracyString(int accuracy) {
		String accuracyStr;
		
		switch (accuracy) 
		{
		case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
			accuracyStr = "HIGH";
			break;
		case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
			accuracyStr = "LOW";
			break;
		case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
			accuracyStr = "MEDIUM";
			break;
		case SensorManager.SENSOR_STATUS_UNRELIABLE:
			accuracyStr = "UNRELIABLE";
			break;
		default:
			accuracyStr = Integer.toString(accuracy);
			break;
		}
		
		return accuracyStr;
	}

	// ##################################################################################################
	// ### CALL TO UNLOCK PURCHASE
	// ##################################################################################################
	
	public void onPurchase() {
    	// The purchase unlock is queued so it runs on the GL thread like every other renderer
    	// call.
    	queueEvent(new Runnable() {
    		@Override
    		public void run() {
    			mRenderer.purchase();
    		}
    	});
	}
}
