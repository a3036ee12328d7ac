/*
 * onSurfaceCreated runs on every new GL surface. The game objects are made only on the first one,
 * native setup runs whenever MyLib reports it uninitialized, and initGL always runs, since a new
 * surface may bring a new GL context. Every other entry point does nothing until mLib exists, so
 * input and lifecycle calls before the first surface are dropped. requestStop only stops ticks,
 * while onDestroy tears down the game, the network and sound, in that order.
 */
package com.dradavex.hamsterfree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraNetwork;
import com.dradavex.hydra.HydraNetworkConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the GL view: makes the game (MyLib and its HydraNetwork) when the surface is first
 * created, and hands it frames, touches, the accelerometer and the lifecycle. MyGLView calls it on
 * the GL thread.
 */
class MyRenderer implements GLSurfaceView.Renderer {

	private final Context mContext;
	private final MyGLView mView;
	private MyLib mLib;
	private HydraNetwork mNetwork;
	/**
	 * volatile so that a stop set from another thread is seen by onDrawFrame.
	 */
	private volatile boolean mStopped;

	public MyRenderer(Context context, MyGLView view) {
		mContext = context;
		mView = view;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(MyLib.APP_TAG, "Renderer onSurfaceCreated() ...");
		// mLib outlives the surface, so the game state survives when the surface is recreated.
		if (mLib == null) {
			HydraConfig hydra = new HydraConfig();
			hydra.audioMaxSounds = MyLib.MAX_SOUNDS;
			hydra.audioCachedSounds = MyLib.MAX_CACHED_SOUNDS;
			hydra.audioSampleRate = MyConsts.AUDIO_SAMPLE_RATE;
			hydra.audioStereo = MyConsts.AUDIO_STEREO;
			hydra.APP_TAG = MyLib.APP_TAG;
			hydra.surface = mView;
			hydra.context = mContext;
			mLib = new MyLib(hydra);

			HydraNetworkConfig network = new HydraNetworkConfig();
			network.APP_TAG = MyLib.APP_TAG;
			network.surface = mView;
			network.context = mContext;
			mNetwork = new HydraNetwork(network);
			mNetwork.init();
		}
		// Native setup gets the files directory, sample rate, sound count and target size. It is
		// skipped once done, so a new surface does not reset the game.
		if (!mLib.isJniInititalized()) {
			mLib.init(mContext.getFilesDir().getAbsolutePath(), MyConsts.AUDIO_SAMPLE_RATE, MyLib.MAX_SOUNDS,
					MyLib.TARGET_WIDTH, MyLib.TARGET_HEIGHT);
		}
		mLib.initGL();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(MyLib.APP_TAG, "Renderer onSurfaceChanged(" + width + ", " + height + ") ...");
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// After a stop, frames still arrive but the game no longer ticks.
		if (mLib != null && !mStopped) mLib.tick();
	}

	/** Exit: no more frames reach the game. */
	public void requestStop() {
		mStopped = true;
	}

	public void handleTouchEvent(int action, float x, float y) {
		if (mLib == null) return;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		// Extra fingers go down and up through the same calls as the first, with the coordinates
		// the caller passes.
		case MotionEvent.ACTION_POINTER_DOWN:
			mLib.touchDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mLib.touchMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mLib.touchUp(x, y);
			break;
		default:
			// Other actions, such as cancel, are ignored.
			break;
		}
	}

	public void handleTouchStateEvent(int num, float[] x, float[] y) {
		// num is not passed on; touchState gets only the arrays.
		if (mLib != null) mLib.touchState(x, y);
	}

	public void handleAccelEvent(float x, float y, float z) {
		if (mLib != null) mLib.accel(x, y, z);
	}

	public void pauseGame(boolean withMenu) {
		if (mLib != null) mLib.pause(true, withMenu);
	}

	/**
	 * pauseGame and resumeGame differ only in the first argument to MyLib.pause.
	 */
	public void resumeGame(boolean withMenu) {
		if (mLib != null) mLib.pause(false, withMenu);
	}

	/** The activity paused: the game pauses with its menu, and its sounds and music stop. */
	public void onPause() {
		if (mLib == null) return;
		mLib.pause(true, true);
		mLib.pauseAllSounds();
		mLib.pauseMusic();
	}

	public void onResume() {
		if (mLib == null) return;
		// Undoes each step of onPause, but unpauses with the menu flag false.
		mLib.pause(false, false);
		mLib.resumeAllSounds();
		mLib.resumeMusic();
	}

	public void onDestroy() {
		if (mLib == null) return;
		mLib.kill();
		// mNetwork is set here, since it is made together with mLib.
		mNetwork.kill();
		mLib.quitSound();
	}

	/** The game was bought: no more ads in the game. */
	public void purchase() {
		// This only sets the flag; before the first surface mLib is null and nothing happens.
		if (mLib != null) mLib.setAdFreePurchased(true);
	}
}
