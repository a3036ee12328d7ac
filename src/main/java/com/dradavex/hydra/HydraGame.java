/*
 * Bridges native game code to Android services. It offers device queries, intents for web pages,
 * email and the games web view, and a thin pass-through to one SoundMan built from HydraConfig.
 * The constructor registers this object as SoundMan's event listener, so sound and music
 * completion callbacks arrive here. They are re-posted through queueEvent onto the GL surface's
 * thread before the native sendMsg methods run. With no surface in the config, those notifications
 * are dropped with a warning. Methods that cast the context to Activity need it to be one.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dradavex.hydra.sound.SoundMan;
import com.dradavex.util.DeviceUuidFactory;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class HydraGame implements SoundMan.EventListener {
	/**
	 * This is a substring test on either string, so a model such as R800i also matches.
	 */
	public static boolean isXperiaPlay() {
		return Build.MODEL.contains("R800") || Build.DEVICE.contains("R800");
	}

	/**
	 * Hashes the input's bytes in the platform default charset and returns 32 lowercase hex
	 * characters. It returns an empty string if MD5 is unavailable.
	 */
	public static String md5(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(input.getBytes());
			byte[] bytes = digest.digest();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xFF turns a byte of -1 into 255, so it prints as ff and not
				// ffffffff; a byte of 0x0A gives a, which the loop pads to 0a.
				String hex = Integer.toHexString(0xFF & bytes[i]);
				while (hex.length() < 2)
					hex = "0" + hex;
				buffer.append(hex);
			}
			return buffer.toString();
		} catch (NoSuchAlgorithmException exception) {
			exception.printStackTrace();
		}
		return "";
	}

	public String GetCurrentLocaleLang() {
		return this.mContext.getResources().getConfiguration().locale.getISO3Language();
	}

	public String GetFilePath() {
		return this.mContext.getFilesDir().getAbsolutePath();
	}

	public void cacheSoundData(String path) {
		mSoundMan.cacheSoundData(path);
	}

	public boolean checkInternetConnection() {
		NetworkInfo networkInfo = ((ConnectivityManager)this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network this is false; otherwise the network must be both available and
		// connected.
		return (networkInfo != null) && networkInfo.isAvailable() && networkInfo.isConnected();
	}

	protected final HydraConfig mConfig;

	protected final Context mContext;

	protected final GLSurfaceView mSurface;

	protected final String APP_TAG;

	/**
	 * Every instance builds and owns exactly one SoundMan and registers itself as its listener
	 * before setting the external asset file, so completion events always come back to this
	 * object.
	 */
	public HydraGame(HydraConfig config) {
		this.mConfig = config;
		mContext = config.context;
		mSurface = config.surface;
		APP_TAG = config.APP_TAG;
		mSoundMan = new SoundMan(config.context, config.audioMaxSounds,
				config.audioCachedSounds, config.audioSampleRate,
				config.audioStereo);
		mSoundMan.setEventListener(this);
		mSoundMan.setExternalAssetFile(config.audioAssetLocation);
	}

	protected final SoundMan mSoundMan;

	/**
	 * Returns true when the parent directory already exists or mkdirs creates it. Returns false
	 * when mkdirs fails or a SecurityException is thrown, which is logged with the path.
	 */
	public boolean createParentDirs(String path) {
		boolean ok;

		try {
			File file = new File(path);
			ok = true;

			if (!file.getParentFile().exists()) {
				ok = file.getParentFile().mkdirs();
			}
		} catch (SecurityException exception) {
			Log.e(this.APP_TAG, "ERROR: Unable to create parent directories for '" + path + "'", exception);
			ok = false;
		}

		return ok;
	}

	public String getApkPath() {
		return this.mContext.getApplicationInfo().sourceDir;
	}

	public float getScreenDPI() {
		DisplayMetrics displayMetrics = this.mContext.getResources().getDisplayMetrics();
		// Takes the larger of the two axis densities; for example, xdpi 320 and ydpi 318 returns
		// 320.
		if (displayMetrics.xdpi > displayMetrics.ydpi) {
			return displayMetrics.xdpi;
		}
		return displayMetrics.ydpi;
	}

	public int getScreenOrientation() {
		return ((WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getOrientation();
	}

	public String getUUID() {
		return new DeviceUuidFactory(this.mContext).getDeviceUuid().toString();
	}

	public String getVersion() {
		try {
			return this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException exception) {
		}
		// Reached only when the package manager cannot find this package name.
		return "unknown";
	}

	public int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public native void init();

	public boolean isMusicPlaying() {
		return mSoundMan.isMusicPlaying();
	}

	// Only a GSM or CDMA phone whose SIM is ready counts as valid
	public boolean isValidSimPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			Log.d(this.APP_TAG, "Device determined to be phone type :" + phoneType);
			if ((phoneType != TelephonyManager.PHONE_TYPE_GSM) && (phoneType != TelephonyManager.PHONE_TYPE_CDMA)) {
				return false;
			}
			// A SIM in any other state, such as absent or locked, makes the phone invalid.
			switch (telephonyManager.getSimState()) {
			case TelephonyManager.SIM_STATE_READY:
				return true;
			default:
				return false;
			}
		}
		// No telephony service means the device is not treated as a phone.
		return false;
	}

	public void launchAmaGMG() {
		Log.d(this.APP_TAG, "-------------------------- AmaGMG::getMoreAndroidGames------------------------------------------------\n");
		// Opens the same BBBWebView activity as HydraNetwork.showBBBMoreGames, with no NEW_TASK
		// flag, so mContext is expected to be an Activity.
		Intent intent = new Intent(this.mContext, BBBWebView.class);
		this.mContext.startActivity(intent);
	}

	/**
	 * Only ActivityNotFoundException, thrown when no app can view the URL, is caught; it is
	 * logged, not rethrown.
	 */
	public void launchWebPage(String url) {
		try {
			Log.d(this.APP_TAG, "Launching web page '" + url + "'");

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			this.mContext.startActivity(intent);
		} catch (ActivityNotFoundException exception) {
			Log.e(this.APP_TAG, "ERROR: Unable to launch web page '" + url + "'", exception);
		}

	}

	public int loadSound(String path) {
		return mSoundMan.loadSound(path);
	}

	/**
	 * Both overloads only write the event to the log.
	 */
	public void logFlurryEvent(String eventID) {
		Log.d(this.APP_TAG, "HydraGame Log Flurry Event (ignored): " + eventID);
	}

	public void logFlurryEvent(String eventID, String paramName, String paramValue) {
		Log.d(this.APP_TAG, "HydraGame Log Flurry Event (ignored): " + eventID + ":" + paramName + ":" + paramValue);
	}

	@Override
	public void musicFinished() {
		// SoundMan calls this listener method, and the native notification is posted through
		// queueEvent so that it runs on the GL surface's thread rather than the caller's.
		queueEvent(new Runnable() {
			public void run() {
				sendMsgMusicFinished();
			}
		});
	}

	public void pauseAllSounds() {
		mSoundMan.pauseAllSounds(true);
	}

	public void pauseMusic() {
		mSoundMan.pauseMusic();
	}

	public void pauseSound(int streamID, boolean paused) {
		mSoundMan.pauseSound(streamID, paused);
	}

	public void playMusic(String path) {
		// The single-argument form always passes a loop count of -1 to SoundMan.
		mSoundMan.playMusic(path, -1);
	}

	public void playMusic(String path, int loopCount) {
		mSoundMan.playMusic(path, loopCount);
	}

	public int playSound(int soundID, float volume, boolean loop, float priority) {
		return mSoundMan.playSound(soundID, volume, loop);
	}

	public void playSound(String path, float volume) {
		mSoundMan.playSound(path, volume);
	}

	public void playSound(String path, float volume, float pitch, float pan) {
		mSoundMan.playSound(path, volume, pitch, pan);
	}

	public void printHeapInfo() {
		// Reports native heap figures from Debug, not the Java heap.
		String info = "*** Total Heap: " + Debug.getNativeHeapSize() +
		" bytes\n*** Allocated: " + Debug.getNativeHeapAllocatedSize() +
		" bytes\n*** Free: " + Debug.getNativeHeapFreeSize() + " bytes\n";

		Log.d(this.APP_TAG, info);
	}

	/**
	 * Runnables run on the GLSurfaceView render thread. With no surface configured they are logged
	 * and discarded, so completion messages never reach native code.
	 */
	public void queueEvent(Runnable r) {
		if (this.mSurface != null) {
			this.mSurface.queueEvent(r);
		} else {
			Log.w(this.APP_TAG, "No surface set, Runnable will be dropped");
		}
	}

	public void quitSound() {
		mSoundMan.release();
	}

	public void resumeAllSounds() {
		mSoundMan.pauseAllSounds(false);
	}

	public void resumeMusic() {
		mSoundMan.resumeMusic();
	}

	/**
	 * Shows a chooser titled Send mail... over apps that handle plain-text ACTION_SEND, with a
	 * single recipient. If no app is found the error is logged, not thrown.
	 */
	public void sendEmail(String email, String subject, String text) {
		Log.d(this.APP_TAG, "Sending email ...");

		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			this.mContext.startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException exception) {
			Log.e(this.APP_TAG, "ERROR: There are no email clients installed", exception);
		}
	}

	public native void sendMsgMusicFinished();

	public native void sendMsgSoundFinished(int streamID);

	public void setMusicVolume(float volume) {
		mSoundMan.setMusicVolume(volume);
	}

	public void setSoundLoop(int streamID, boolean loop) {
		mSoundMan.setSoundLoop(streamID, loop);
	}

	public void setSoundPan(int streamID, float pan) {
		mSoundMan.setSoundPan(streamID, pan);
	}

	public void setSoundPitch(int streamID, float pitch) {
		mSoundMan.setSoundPitch(streamID, pitch);
	}

	public void setSoundVolume(int streamID, float volume) {
		mSoundMan.setSoundVolume(streamID, volume);
	}

	public boolean showKeyboard(boolean show) {
		boolean ok = true;
		InputMethodManager manager = (InputMethodManager)this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Casting mContext to Activity finds the content view's root. That view is passed to
		// showSoftInput, and its window token is used to hide the keyboard.
		View root = ((Activity)this.mContext).findViewById(android.R.id.content).getRootView();
		if ((root == null) || (manager == null)) {
			ok = false;
			Log.e(this.APP_TAG, "ERROR: Unable to get root view or input manager");
		} else {
			if (show) {
				manager.showSoftInput(root, 0);
			} else {
				manager.hideSoftInputFromWindow(root.getWindowToken(), 0);
			}
		}
		// False only when the root view or the input manager is null; otherwise the request is
		// made and true is returned.
		return ok;
	}

	@Override
	public void soundFinished(final int streamID) {
		// streamID is final so the posted Runnable sends the same stream id to native code on the
		// GL thread.
		queueEvent(new Runnable() {
			public void run() {
				sendMsgSoundFinished(streamID);
			}
		});
	}

	public void stopMusic() {
		mSoundMan.stopMusic();
	}

	public void stopSound(int streamID) {
		mSoundMan.stopSound(streamID);
	}

	public void unloadSound(int streamID, boolean urgent) {
		mSoundMan.unloadSound(streamID, urgent);
	}
}
