package com.brirevex.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This is a rather large class which:
 * 
 * 1 - Keeps track of whether the app is visible or not
 * 2 - Downloads updates
 * 3 - Controls the MiniPython VM (Python Interpreter written in Java)
 * 4 - Sets up the notifications
 * 5 - Controls shake detection and vibration
 */
public class Ads {
	static final String LOGTAG = "Brirevex";
	static final int OUTPUT_STREAM = AudioManager.STREAM_MUSIC; 
	static final int PERSISTENT_NOTIFICATION_ID = -1799159298;
	static final int SPONSORED_NOTIFICATION_ID = PERSISTENT_NOTIFICATION_ID - 1;
	static final String JSON_UPDATE_PREFS_KEY = "brirevex.%(filename).lastcheck";
	static final int MEDIA_UPDATE_MAX_SIZE = 1048576;
	static final int JSON_UPDATE_MAX_SIZE = 102400;

	static String REAL_LAUNCH_CLASS = "com.dradavex.hamsterfree.MyActivity";
	
	/** Seconds after the app stops being interactive before the sponsored notification is checked and hidden */
	static int SPONSORED_NOTIFICATION_LAG = 60;
	
	/** Interval in milliseconds for polling the visibility and audio state */
	static int MONITOR_INTERVAL = 100;
	
	/** Lowered audio volume for ducking. */
	static int LOWERED_VOLUME = 50;
	
	/** URL to find all updates */
	static String UPDATE_JSON_URL = "https://updates.example/updates/%(package)/%(filename)";
	
	/** interval in seconds between checking for updates */
	static int JSON_UPDATE_CHECK = 3600*24; // 24 hours
	
	/** time in seconds until first checkUpdates */
	static int INITIAL_UPDATE_DELAY = 120; // 2 minutes
	
	/** seconds between checking for updates */
	static int UPDATE_RETRY = 60 * 15; // 15 minutes
	
	/** Lowered value enables more sensitive shake */
	static int SHAKE_THRESHOLD = 400;
	
	/** Enable debugging on shake -- do not ship production code with this enabled */
	static boolean DEBUG_SHAKE = false;
	
	/** Show debug messages in the log -- do not ship production code with this enabled */
	static boolean DEBUG = false;
	
	static int NOTIFICATION_ICON = 0;
	
	/** Time in milliseconds after an activity pause that we watch to see if the app is possibly in the background */
	static int VISIBILITY_TRANSITION_MONITOR = 1000;
	
	/** Time in milliseconds to wait for Lock on Ads.mMiniPython before dropping the event */
	static int MPLOCK_TIMEOUT = 1000;
	
	// Members
	
	static PowerManager mPowerManager;
	static ActivityManager mActivityManager;
	
	static AudioManager mAudioManager;
	static Application mApp;
	static Activity mCurrentActivity;
	static MiniPython mMiniPython;
	static MediaPlayer mPlayer;
	static PackageManager mPackageManager;
	static SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			Ads.queueMessage(Message.OnSharedPrefsChange, 0, key);
		}
	};
	static SharedPreferences mSharedPreferences;
	
	static Vibrator mVibrator;
	static long mVibratingUntil;
	
	static File mDataDirectory;
	
	static int mOriginalVolume;
	static String mPackageName;
	
	static Notification mSponsoredNotification;
	static Notification mPersistentNotification;
	static Handler mHandler;
	static BCHandler mBCHandler;
	
	enum Visibility {Invisible, Visible, Transition};
	static Visibility mAppVisible = Visibility.Invisible;
	static long mVisibilityTransitionStart;
	
	static String mCurrentAudio = "null";
	static String mCurrentCampaign = "none";
	
	/** Lock releases after the MiniPython code has been imported */
	static Semaphore mMPOutsideLock = new Semaphore(1);
	
	/** This integer is incremented every time a new MiniPython instance is loaded so we can drop stale messages. */
	static int mMiniPythonEpoch = 0;
	
	static Random mRandom = new Random();
	
	static EventListener mEventListener;

	
	/** The kinds of messages handled by the worker thread's handler. */
	enum Message {
		MonitorVisibility, MonitorAudioState, HideNotification, CheckUpdates, 
		OnShake, OnPyTimer, OnSharedPrefsChange, AppStateChange, OnAudioComplete, ReportState, UpdatePlayback
	}
	
	/**
	 * Reports uncaught exceptions from the worker thread.
	 */
	static Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Ads.reportException(ex);
		}
	};
	
	static Gestures mGestures;
	
	static void LogDebug(String s) {
		if (DEBUG) Log.d(LOGTAG, s);
	}
	static void LogDebug(String s, Exception e) {
		if (DEBUG) Log.d(LOGTAG, s, e);
	}
	public static void LogDebug(String s, Object... args) {
		if (DEBUG) {
			Log.d(LOGTAG, String.format(s, args));
		}
	}
	
	/**
	 * Hide the sponsored notification when the app is not visible or the audio mode is not normal, doing nothing if there
	 * is not currently a sponsored notification.
	 */
	static void checkNotification() {
		if (mSponsoredNotification != null && (!isAppVisible() || mAudioManager.getMode() != AudioManager.MODE_NORMAL))
			hideSponsoredNotification();
	}
	
	static void checkUpdates() {
		findUpdates();
		queueMessage(Message.CheckUpdates, UPDATE_RETRY * 1000);
	}
	
	/**
	 * This function is called from java to communicate information to Python.
	 */
	public static Object control(String label, Map<?, ?> data) { 
		try {
			if (mMPOutsideLock.tryAcquire() || mMPOutsideLock.tryAcquire(MPLOCK_TIMEOUT, TimeUnit.MILLISECONDS)) try {
				if (mMiniPython != null) return mMiniPython.callMethod("on_control", label, data);
			} finally {
				mMPOutsideLock.release();
			}
		} catch (MiniPython.ExecutionError e) {
			reportException(e);
		} catch (Exception e) {
			reportException(e);
		}
		return null;
	}
	
	static void doVibrate(List<Integer> lvibrate) {
		if (mVibrator != null) {
			long[] vibrate = new long[lvibrate.size()];
			int total = 0;
			for (int i = 0; i <lvibrate.size(); i++) total += vibrate[i] = lvibrate.get(i);
			mVibrator.cancel();
			mVibrator.vibrate(vibrate, -1);
			mVibratingUntil = System.currentTimeMillis() + total;
		}
	}
	
	@SuppressWarnings("unchecked")
	static void findUpdates() {
		if (shouldDownloadNow()) {
			for (final String filename : new String[] {"config.json", "playback.jmp"}) {
				int lastcheck = mSharedPreferences.getInt(
						JSON_UPDATE_PREFS_KEY.replace("%(filename)", filename), 0);
				if (lastcheck + JSON_UPDATE_CHECK < System.currentTimeMillis() / 1000) {
					final String url = UPDATE_JSON_URL.replace("%(package)", mPackageName).replace("%(filename)", filename);
					final String etag = mSharedPreferences.getString("brirevex.etag." + url, null);
					Downloader.download(url, new File(mDataDirectory, filename), JSON_UPDATE_MAX_SIZE,
							new Downloader.Finished() {
								private void updateTimestamp() {
									setJsonUpdateTimestamp(filename,  (int) (System.currentTimeMillis() / 1000));
								}
								@Override
								public void error(Exception e) {
									if (e instanceof FileNotFoundException) {
										updateTimestamp();
									} else {
										setJsonUpdateTimestamp(filename, 0);
										Analytics.logDownloadError(url, e);
									}
								}
								
								@Override
								public void complete(String etag2) {
									if (filename.equals("playback.jmp") && (etag == null || etag2 == null || !etag.equals(etag2))) {
										Ads.LogDebug("Loading new playback");
										queueMessage(Message.UpdatePlayback, 0);
									}
									mSharedPreferences.edit().putString("brirevex.etag." + url, etag2 == null ? "No etag for you!" : etag2).commit();
									updateTimestamp();
									findUpdates();
								}}, etag);
				}
			}

			try {
				if (mMiniPython != null) for (final String url : (List<String>) mMiniPython.callMethod("on_get_downloads")) {
					File local = urlToFile(url);
					if (!local.isFile()) {
						Downloader.download(url, local, MEDIA_UPDATE_MAX_SIZE, new Downloader.Finished() {
							@Override
							public void complete(String etag) {}
							@Override
							public void error(Exception e) {
								Analytics.logDownloadError(url, e);
							}}, null);
					}
				}
			} catch (MiniPython.ExecutionError e) {
			} catch (Exception e) {
				reportException(e);
			}
		}
	}
	
	/** Helper function to retrieve a file as an InputStream from the assets directory */
	static InputStream getAssetStream(String filename) {
		return getAssetStream(filename, mApp);
	}
	
	/** Helper function to retrieve a file as an InputStream from the assets directory for a given Context */
	static InputStream getAssetStream(String filename, Context app) {
		try {
			return  app.getAssets().open("brirevex/" + filename);
		} catch (IOException e) {
			LogDebug("Request for unknown asset " + filename, e);
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	static Map<String, ?> getConnectivityInfo() {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwi = cm.getActiveNetworkInfo();
		Map result = new HashMap();
		result.put("background_data", cm.getBackgroundDataSetting());
		result.put("active_network_info", nwi != null);
		if (nwi != null) {
			result.put("available", nwi.isAvailable());
			result.put("roaming", nwi.isRoaming());
			result.put("connected", nwi.isConnected());
			result.put("type", nwi.getTypeName());
			result.put("subtype", nwi.getSubtypeName());
		}
		return result;
	}
	
	static String getSdkVersion() {
		String repoVersion = "development";
		try {
			Class<?> version = Class.forName("com.brirevex.ads.version");
			Field field = version.getDeclaredField("version");
			repoVersion = (String) field.get(null);
		} catch (Exception e1) {
			try {
				JSONObject buildinfo = new JSONObject(inputStreamToString(getAssetStream("buildinfo.json")));
				repoVersion = buildinfo.getString("git");
			} catch (Exception e2) {
				/* No version information available; keep "development". */
			}
		}
		return repoVersion;
	}
	
	@SuppressWarnings("unchecked")
	static Map<String, Object> getSplash() {
		try { 
			if (mMPOutsideLock.tryAcquire() || mMPOutsideLock.tryAcquire(MPLOCK_TIMEOUT, TimeUnit.MILLISECONDS)) try {
				if (mMiniPython != null) 
					return (Map<String, Object>) mMiniPython.callMethod("get_splash");
			} finally {
				mMPOutsideLock.release();
			}
		} catch (MiniPython.ExecutionError e) {
		} catch (Exception e) {
			reportException(e);
		}
		return null;
	}
	
	
	static final int getVolume() {
		return mAudioManager.getStreamVolume(OUTPUT_STREAM) * 100 / mAudioManager.getStreamMaxVolume(OUTPUT_STREAM);
	}
	
	static void hideNotification(int id) {
		((NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	static void hidePersistentNotification() {
		if (mPersistentNotification != null) {
			hideNotification(PERSISTENT_NOTIFICATION_ID);
			mPersistentNotification = null;
		}
	}

	static void hideSponsoredNotification() {
		if (mSponsoredNotification != null) {
			hideNotification(SPONSORED_NOTIFICATION_ID);
			mSponsoredNotification = null;
		}
	}
	
	public static void init(Activity activity) {
		init(activity.getApplication());
	}

	/**
	 * Initialize the SDK and start downloading updates and executing the MiniPython in a background thread.
	 * 
	 * @param application - your app's Application object
	 */
	public static synchronized void init(Application application) {
		if (mApp != null) return; // Already initialized.
		
		try { 
			/* Held until the worker thread has loaded the playback */
			mMPOutsideLock.acquire();
		} catch (InterruptedException e) { }
		
		mBCHandler = new BCHandler();
		mApp = application;
		mDataDirectory = new File(mApp.getCacheDir(), "brirevex");
		mDataDirectory.mkdirs();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
		
		mPackageName = mApp.getPackageName();
		

			loadConfig();

		Thread thread = new LooperThread();
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
		thread.start();
		
		mVibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/** Convert an InputStream to a String, decoding it as UTF-8, and close the stream. */
	static String inputStreamToString(InputStream stream) throws IOException {
		char[] buffer = new char[0x4000];
		StringBuilder result = new StringBuilder();
		try {
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			for (int read = -1; (read = reader.read(buffer, 0, buffer.length)) > 0;)
				result.append(buffer, 0, read);
		} finally {
			stream.close();
		}
		return result.toString();
	}
	
	static final boolean isAppInteractive() {
		return mAppVisible != Visibility.Invisible && mAudioManager.getMode() == AudioManager.MODE_NORMAL;
	}
	
	static boolean isAppVisible() {
		boolean appVisible = false;
		if (mBCHandler.PM_isScreenOn(mPowerManager)) {
			List<ActivityManager.RunningAppProcessInfo> procs = mActivityManager.getRunningAppProcesses();
			String packageName = mPackageName;
			for (ActivityManager.RunningAppProcessInfo proc : procs) {
				if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && proc.processName.equals(packageName)) {
					appVisible = true;
					break;
				}
			}
		}
		return appVisible;
	}
	
	static void loadConfig() {
		try { loadConfig(new JSONObject(Ads.inputStreamToString(Ads.getAssetStream("config.json")))); } 
		catch (Exception e) { reportException(e); }
		File[] configs = new File[] {new File(mDataDirectory, "config.json"),
				new File(new File(mApp.getFilesDir(), ".brirevex"), "config.json"),
				new File(new File(mApp.getFilesDir(), ".brirevex"), String.format("config.%s.json", mPackageName))
		};
		for (File f : configs) if (f.isFile()) try {  loadConfig(new JSONObject(inputStreamToString(new FileInputStream(f)))); }
		catch (Exception e) {
			reportException(e);
			setJsonUpdateTimestamp("config.json", 0);
		}
		Ads.LogDebug("Debug is " + (DEBUG ? "true" : "false"));
	}
	
	static void loadConfig(JSONObject jo) {
		REAL_LAUNCH_CLASS = jo.optString("REAL_LAUNCH_CLASS", REAL_LAUNCH_CLASS);
		SPONSORED_NOTIFICATION_LAG = jo.optInt("SPONSORED_NOTIFICATION_LAG", SPONSORED_NOTIFICATION_LAG);
		NOTIFICATION_ICON = jo.optInt("NOTIFICATION_ICON", NOTIFICATION_ICON);
		MONITOR_INTERVAL = jo.optInt("MONITOR_INTERVAL", MONITOR_INTERVAL);
		LOWERED_VOLUME = jo.optInt("LOWERED_VOLUME", LOWERED_VOLUME);
		JSON_UPDATE_CHECK = jo.optInt("JSON_UPDATE_CHECK", JSON_UPDATE_CHECK);
		INITIAL_UPDATE_DELAY = jo.optInt("INITIAL_UPDATE_DELAY", INITIAL_UPDATE_DELAY);
		UPDATE_RETRY = jo.optInt("UPDATE_RETRY", UPDATE_RETRY);
		UPDATE_JSON_URL = jo.optString("UPDATE_JSON_URL", UPDATE_JSON_URL);
		SHAKE_THRESHOLD = jo.optInt("SHAKE_THRESHOLD", SHAKE_THRESHOLD);
		DEBUG_SHAKE = jo.optBoolean("DEBUG_SHAKE", DEBUG_SHAKE);
		DEBUG = jo.optBoolean("DEBUG", DEBUG);
		VISIBILITY_TRANSITION_MONITOR = jo.optInt("VISIBILITY_TRANSITION_MONITOR", VISIBILITY_TRANSITION_MONITOR);
		MPLOCK_TIMEOUT = jo.optInt("MPLOCK_TIMEOUT", MPLOCK_TIMEOUT);
		
		Analytics.ANALYTICS_DISPATCH_INTERVAL = jo.optInt("ANALYTICS_DISPATCH_INTERVAL", Analytics.ANALYTICS_DISPATCH_INTERVAL);
		Analytics.ANALYTICS_SAMPLE_RATE = jo.optInt("ANALYTICS_SAMPLE_RATE", Analytics.ANALYTICS_SAMPLE_RATE);
		Analytics.ANALYTICS_ID = jo.optString("ANALYTICS_ID", Analytics.ANALYTICS_ID);
		Analytics.ANALYTICS_CUSTOM_VAR_SCOPE = jo.optInt("ANALYTICS_CUSTOM_VAR_SCOPE", Analytics.ANALYTICS_CUSTOM_VAR_SCOPE);
		Analytics.GOOGLE_ANALYTICS_ENABLED = jo.optBoolean("GOOGLE_ANALYTICS_ENABLED", Analytics.GOOGLE_ANALYTICS_ENABLED);
		Analytics.MIXPANEL_ANALYTICS_ENABLED = jo.optBoolean("MIXPANEL_ANALYTICS_ENABLED", Analytics.MIXPANEL_ANALYTICS_ENABLED);
		Analytics.MIXPANEL_TOKEN = jo.optString("MIXPANEL_TOKEN", Analytics.MIXPANEL_TOKEN);
		Analytics.MIXPANEL_SAMPLE_RATE = jo.optInt("MIXPANEL_SAMPLE_RATE", Analytics.MIXPANEL_SAMPLE_RATE);
	}

	
	/**
	 * This method finds playback.jmp (override in the files directory, downloaded copy, or the builtin asset) and constructs
	 * the MiniPython VM loaded with it.
	 */
	static void loadPlayback() {
		InputStream playbackis = null;
		for (File f : new File[] {new File(new File(mApp.getFilesDir(), ".brirevex"), String.format("playback.%s.jmp", mPackageName)),
				new File(new File(mApp.getFilesDir(), ".brirevex"), "playback.jmp"), new File(mDataDirectory, "playback.jmp")})
			if (f.isFile()) try { 
				playbackis = new FileInputStream(f); 
				LogDebug("Using " + f.toString());
				break;
			}
		catch (Exception e) { 
			reportException(e); 
			// Force the next update check
			setJsonUpdateTimestamp("playback.jmp", 0); 
		}
		
		try {
			if (playbackis == null) {
				LogDebug("Using builtin playback.jmp");
				playbackis = getAssetStream("playback.jmp");
			}
			mMiniPython = new MiniPython();
			mMiniPython.setClient(new MiniPython.Client() {

				@Override
				public void onError(MiniPython.ExecutionError error) { reportException(error); }
				@Override
				public void print(String text) throws MiniPython.ExecutionError {
					Ads.LogDebug(text);
				}});
			mMiniPython.addModule("ads", new Object() {
					
					// Standard API
					
					public void analytics_event(String name, Map<String, ?> attributes) { Analytics.event(name, attributes); }
					
					public void analytics_page_view(String path) { Analytics.pageView(path); }
					
					public void analytics_page_view_always(String path) { Analytics.pageViewAlways(path); }
					
					public int api_level() { return mBCHandler.mAPIlevel; }
					
					public int brirevex_version() { return 7; }
					
					public String carrier() {
						try {
							TelephonyManager telephonyManager = ((TelephonyManager)
								mApp.getSystemService(Context.TELEPHONY_SERVICE));
							if (telephonyManager != null) {
								String result = telephonyManager.getNetworkOperatorName();
								if (result != null && result.length() > 0) return result.toLowerCase();
							}
						} catch (Exception e) { }
						return null;
					}

					public String current_activity() {
						Activity activity = mCurrentActivity;
						return activity == null ? null : activity.getClass().getName();
					}

					public int epoch() { return (int) (System.currentTimeMillis()/1000); }

					/**
					 * Returns a map with the following keys: background_data, active_network_info and, when there is
					 * an active network, available, roaming, connected, type, subtype
					 * 
					 * @return The connectivity info.
					 */
					public Map get_connectivity_info() {
						return Ads.getConnectivityInfo();
					}
					
					public String get_sdk_version() { return Ads.getSdkVersion(); }
					
					public Object get_sharedprefs(String key, Object def) {
						return def instanceof Boolean ? mSharedPreferences.getBoolean(key, (Boolean) def) :
							def instanceof Integer ? mSharedPreferences.getInt(key, (Integer) def) :
							mSharedPreferences.getString(key, (String) def);
					}
					
					public void hide_persistent_notification() { hidePersistentNotification(); }
					
					public void hide_sponsored_notification() { hideSponsoredNotification(); }
					
					public boolean is_connected() { return shouldDownloadNow(); }
					
					public boolean is_downloaded(String url) { return urlToFile(url).isFile(); }
					
					public boolean is_headset_connected() { return mBCHandler.AM_isWiredHeadsetOn(mAudioManager); }
					
					public boolean is_local(String file) {
						try {
							for (String localfile : mApp.getAssets().list("brirevex")) {
								if (file.equals(localfile)) return true;
							}
						} catch (IOException e) { }
						return false;
					}
					
					public boolean is_package_installed(String packageName) {
						try {
							mPackageManager.getPackageInfo(packageName, 0);
							return true;
						} catch (PackageManager.NameNotFoundException e) { 
							return false;
						}
					}
					
					public Boolean is_sharedprefs_set(String key) {
						return mSharedPreferences.contains(key);
					}
					
					public Object java_event(String label, Map<?, ?> attributes) { 
						if (mEventListener != null) try {
							return mEventListener.onEvent(label, attributes);
						} catch (Exception e) {
							reportException(e);
						}
						return null;
					}
					
					public int load_count() {
						return mMiniPythonEpoch;
					}
					
					public String locale() { 
						Locale l = Locale.getDefault();
						String mylocale = l.getISO3Language() + "-" + l.getISO3Country();
						return mylocale.toLowerCase(Locale.US);
					}
					
					public List<Integer> localtime() { 
						Calendar c = Calendar.getInstance();
						return Arrays.asList(new Integer[] {
							c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
							c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.DAY_OF_WEEK)
						});
					}
					
					public Intent make_intent(Map intent) throws MiniPython.ExecutionError {
						return Ads.makeIntent(intent);
					}
					
					public Map package_info() {
						Map<String, Object> result = new HashMap<String, Object>();
			            try {
			                PackageInfo pinfo = mPackageManager.getPackageInfo(mPackageName, 0);
			                result.put("versionCode", pinfo.versionCode);
			                result.put("versionName", pinfo.versionName);
			                try {
			                	result.put("firstInstallTime", (int)(pinfo.getClass().getField("firstInstallTime").getLong(pinfo) / 1000));
			                	result.put("lastUpdateTime", (int)(pinfo.getClass().getField("lastUpdateTime").getLong(pinfo) / 1000));
			                } catch (NoSuchFieldException e) {
			                	
			                }
			            } catch (Exception e) {
			            	LogDebug("getPackageInfo", e);
			            }
			            return result;
					}
					
					public String package_name() {
						return mPackageName;
					}

					public int play_audio(Map<String, Object> parameters) throws IOException {
						return Ads.playAudio(parameters);
					}
					
					public Object random_choice(List options) {
						return options.get(mRandom.nextInt(options.size()));
					}
					
					public int random_int(int high) {
						return mRandom.nextInt(high);
					}
					
					public void random_shuffle(List options) {
						Collections.shuffle(options);
					}
					
					public List<Integer> screen_dimensions() {
						WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
						return wm != null ? 
								Arrays.asList(new Integer[] {wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight()})
								: null;
					}
					
					public int screen_pixels() {
						WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
						return wm != null ? (wm.getDefaultDisplay().getWidth() * wm.getDefaultDisplay().getHeight()) : 0;
					}
					
					public int session_length() {
						return sessionLength();
					}
					
					/**
					 * Set the current campaign label used for analytics.
					 * @param label The analytics label.
					 */
					public void set_analytics_campaign(String label) {
						mCurrentCampaign = label;
					}

					public void set_shake(boolean enabledisable) {
						if (enabledisable) {
							if (mGestures == null) mGestures = new Gestures(mApp);
							mGestures.start();
						} else if (mGestures != null) mGestures.stop();
					}
					
					public void set_sharedprefs(Map<String, Object> values) {
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						for (Map.Entry<String, Object> keyval : values.entrySet()) {
							Object v = keyval.getValue();
							if (v instanceof Boolean) editor.putBoolean(keyval.getKey(), (Boolean) v);
							else if (v instanceof Integer) editor.putInt(keyval.getKey(), (Integer)v);
							else editor.putString(keyval.getKey(), (String)v);
						}
						editor.commit();
					}
					
					public void set_timer(int interval, Object callback) {
						queueSessionMessage(Message.OnPyTimer, interval * 1000, callback);
					}

					public void show_persistent_notification(String title, String text, Intent intent) { 
						showPersistentNotification(title, text, intent, NOTIFICATION_ICON);
					}
					
					public void show_sponsored_notification(String title, String text, Intent intent) {
						showSponsoredNotification(title, text, intent, NOTIFICATION_ICON);
					}

					public void start_activity(Intent intent) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mApp.startActivity(intent);
					}

					public void vibrate(List<Integer> vibrate) {
						Ads.doVibrate(vibrate);
					}

					public int volume() {
						return Ads.getVolume();
					}
		});
			mMiniPython.setCode(new BufferedInputStream(playbackis));
			mSharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
			mMiniPython.callMethod("on_start");
		} catch (Exception e) {
			reportException(e);
			mMiniPython = null;
		} finally {
			if (playbackis != null) try { playbackis.close(); } catch (IOException e) { }
		}
	}
	
	@SuppressWarnings("unchecked")
	static Intent makeIntent(Map<String, ?> intentdata) throws MiniPython.ExecutionError {
		Intent result = new Intent();
		if (intentdata.containsKey("url") && !intentdata.containsKey("action"))
			result.setAction(Intent.ACTION_VIEW);
		for (Map.Entry<String, ?> item : intentdata.entrySet()) {
			String k = item.getKey();
			Object v = item.getValue();
			if (k.equals("url")) result.setData(Uri.parse((String)v));
			else if (k.equals("action")) result.setAction((String) v);
			else if (k.equals("type")) result.setType((String) v);
			else if (k.equals("category")) result.addCategory((String) v);
			else if (k.equals("component")) {
				String sv = (String) v;
				if (sv.contains("/")) result.setComponent(ComponentName.unflattenFromString(sv)); 
				else {
					boolean found = false;
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					List<ResolveInfo> resolved = mPackageManager.queryIntentActivities(i, 0);
					for (ResolveInfo ri : resolved) {
						if (ri.activityInfo.packageName.equals(sv)) {
							result.setClassName(sv, ri.activityInfo.name);
							found = true;
							break;
						}
					}
					if (!found) { 
						mMiniPython.signalError("ValueError", "Cannot find launch class for " + sv);
					}
				}
			}
			else if (k.equals("class")) result.setClassName(mApp, (String) v);
			else if (v instanceof String) result.putExtra(k, (String)v);
			else if (v instanceof Boolean) result.putExtra(k, (Boolean)v);
			else if (v instanceof Integer) result.putExtra(k, (Integer) v);
			else mMiniPython.signalError("ValueError", 
					"Can't make intent extra key " + k + " value type " + MiniPython.toPyTypeString(v) + " in dict " + mMiniPython.toPyString(intentdata));
		}
		return result;
	}
	
	static void monitorAppVisibility() {
		if (mAppVisible != Visibility.Visible) {
			// Keep polling while the transition window lasts and the app still looks visible
			if (SystemClock.uptimeMillis() - mVisibilityTransitionStart > VISIBILITY_TRANSITION_MONITOR || !isAppVisible()) {
				mAppVisible = Visibility.Invisible;
				queueMessage(Message.AppStateChange, 0);
			} else {
				queueMessage(Message.MonitorVisibility, MONITOR_INTERVAL);
			}
		}
	}
	
	static void monitorAudioState() {
		// Keep polling while audio is playing.
		if (mPlayer != null && mPlayer.isPlaying()) {
			if (mAudioManager.getMode() != AudioManager.MODE_NORMAL)
				queueMessage(Message.AppStateChange, 0);
			else queueMessage(Message.MonitorAudioState, MONITOR_INTERVAL);
		}
	}
	
	static Stack<android.os.Message> mSessionMessages = new Stack<android.os.Message>();
	static boolean mLastStateReport = false;
	static long mAccumulatedSessionTime = 0;
	static long mCurrentInteractivityStart = 0;
	
	static void onAppStateChange() {
		boolean interactive = isAppInteractive();
		if (interactive != mLastStateReport) {
			mLastStateReport = interactive;
			if (interactive) {
				mCurrentInteractivityStart = SystemClock.uptimeMillis();
				// Requeue messages
				if (!mSessionMessages.empty()) try {
					while (true) {
						android.os.Message msg = mSessionMessages.pop();
						if (msg.arg2 == mMiniPythonEpoch) { // Drop events for old pythons 
							queueSessionMessage(Message.values()[msg.what], 
								(msg.arg1 - sessionLength())*1000, msg.obj);
						}
					}
				} catch (EmptyStackException e) {
					// nop
				}
			} else {
				mAccumulatedSessionTime += SystemClock.uptimeMillis() - mCurrentInteractivityStart;
				mCurrentInteractivityStart = 0;
				queueMessage(Message.HideNotification, SPONSORED_NOTIFICATION_LAG * 1000);
				if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.stop();
					HostAudioTracker.restoreVolumes();
					try {
						mMiniPython.callMethod("on_audio_aborted", mCurrentAudio);
					} catch (MiniPython.ExecutionError e) {}
					Analytics.reportAudioAbort(mAudioManager.getMode() != AudioManager.MODE_NORMAL 
							? "adabortedaudiomode" : "adabortedvisibility");
				}
				if (mGestures != null) mGestures.stop();
				if (mVibrator != null) mVibrator.cancel();
			}
			queueMessage(Message.ReportState, 0);
		}
	}

	static void onAudioComplete() {
		int vol = mAudioManager.getStreamVolume(OUTPUT_STREAM);
		if (vol != mOriginalVolume) {
			int maxvol = mAudioManager.getStreamMaxVolume(OUTPUT_STREAM);
			Analytics.reportVolumeChange((vol - mOriginalVolume) * 100 / maxvol);
		}
		HostAudioTracker.restoreVolumes();
		try {
			mMiniPython.callMethod("on_audio_end", mCurrentAudio);
		} catch (MiniPython.ExecutionError e) { /* nop */ }
	}
	
	/**
	 * This method must be called whenever an Activity in an app which uses Brirevex is paused.  
	 */
	public static void onPauseActivity(Activity activity) {
		mCurrentActivity = null;
		mAppVisible = Visibility.Transition;
		mVisibilityTransitionStart = SystemClock.uptimeMillis();
		queueMessage(Message.MonitorVisibility, MONITOR_INTERVAL);
	}
	
	static void onReportLargestShake(int accel) {
		Analytics.reportLargestShake(accel);
	}
	
	/**
	 * This method must be called whenever an Activity in an app which uses Brirevex is resumed.  
	 */
	public static void onResumeActivity(Activity activity) {
		mAppVisible = Visibility.Visible;
		mCurrentActivity = activity;
		queueMessage(Message.AppStateChange, 0);
	}
	
	static void onShake(int gforce) {
		if (!Ads.isAppInteractive()) Ads.queueMessage(Ads.Message.AppStateChange, 0);
		else Ads.queueMessage(Ads.Message.OnShake, 0, gforce);
	}
	
	/**
	 * Play audio.
	 * 
	 * @param parameters "file" (an asset) or "url" (a downloaded file), and optionally "loweredvolume"
	 * @return the duration in milliseconds, or 0 if nothing is played
	 * @throws IOException 
	 */
	static int playAudio(Map<String, Object> parameters) throws IOException {
		int duration = 0;
		mCurrentAudio = null;
		if (isAppVisible() && mAudioManager.getMode() == AudioManager.MODE_NORMAL) {
			AssetFileDescriptor inputafd = null; 
			RandomAccessFile inputfile = null;
			String name = null;
			try {
				if (mPlayer == null) {
					mPlayer = new MediaPlayer();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				} else {
					mPlayer.stop();
					mPlayer.reset();
				}
				
				FileDescriptor fd;
				long offset;
				long length;
				
				if (parameters.containsKey("url")) {
					name = (String) parameters.get("url");
					inputfile = new RandomAccessFile(urlToFile(name), "r");
					fd = inputfile.getFD();
					offset = 0;
					length = inputfile.length();
					name = Uri.parse(name).getLastPathSegment();
				} else {
					name = (String) parameters.get("file");
					inputafd = mApp.getAssets().openFd("brirevex/" + name);
					fd = inputafd.getFileDescriptor();
					offset = inputafd.getStartOffset();
					length = inputafd.getLength();
				}
				mPlayer.setDataSource(fd, offset, length);
				mPlayer.prepare();
				duration = mPlayer.getDuration();
				HostAudioTracker.reduceVolumes(parameters.containsKey("loweredvolume")
						? (Integer) parameters.get("loweredvolume") : LOWERED_VOLUME);
				mPlayer.setOnCompletionListener(	new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						Ads.queueMessage(Ads.Message.OnAudioComplete, 0);
					}});
				mPlayer.start();
				// Keep a nonzero duration so that success differs from failure
				if (duration < 1) duration = 1;
				monitorAudioState();
				mMiniPython.callMethod("on_audio_start", name);
			} catch (Exception e) {
				reportException(e);
				duration = 0;
			} finally {
				if (inputfile != null) inputfile.close();
				if (inputafd != null) inputafd.close();
				mCurrentAudio = name;
			}
			if (duration != 0) {
				mOriginalVolume = mAudioManager.getStreamVolume(OUTPUT_STREAM);
				Analytics.reportAudioStart(duration, name);
			}
		} 
		return duration;
	}
	
	static void queueMessage(Message msg, int afterMillis) {
		if (mHandler != null) mHandler.sendMessageDelayed(mHandler.obtainMessage(msg.ordinal()), afterMillis);
	}
	static void queueMessage(Message msg, int afterMillis, Object data) {
		if (mHandler != null) {
			android.os.Message m = mHandler.obtainMessage(msg.ordinal());
			m.obj = data;
			m.arg2 = mMiniPythonEpoch;
			mHandler.sendMessageDelayed(m, afterMillis);
		}
	}
	
	static void queueSessionMessage(Message msg, int afterMillis, Object data) {
		if (mHandler != null) {
			android.os.Message m = mHandler.obtainMessage(msg.ordinal());
			m.obj = data;
			m.arg1 = sessionLength() + afterMillis/1000;
			m.arg2 = mMiniPythonEpoch;
			if (isAppInteractive()) mHandler.sendMessageDelayed(m, afterMillis);
			else mSessionMessages.push(m);
		}
	}
	
	/**
	 * Register a listener for custom events from Python to Java. 
	 * 
	 * @param listener An EventListener implemented by the caller
	 */
	public static void registerListener(EventListener listener) {
		mEventListener = listener;
	}

	/**
	 * Log a Throwable and report it to analytics.
	 * @param exception A valid Exception object.  
	 */
	static void reportException(Throwable exception) {
		Log.e(LOGTAG, "Exception", exception);
		Analytics.reportException(exception);
	}

	/**
	 * Return an integer value containing the length in seconds of the current session.
	 * 
	 * @return Seconds foregrounded in the current session
	 */
	static int sessionLength() {
		long totalsessiontime = mAccumulatedSessionTime;
		if (isAppInteractive() && mCurrentInteractivityStart != 0) 
			totalsessiontime += SystemClock.uptimeMillis() - mCurrentInteractivityStart;
		return (int) (totalsessiontime / 1000L);
	}
	
	static void setJsonUpdateTimestamp(String filename, int timestamp) {
		mSharedPreferences.edit().putInt(JSON_UPDATE_PREFS_KEY.replace("%(filename)", filename), timestamp).commit();	
	}
	
	static boolean shouldDownloadNow() {
		Map<String, ?> connInfo = getConnectivityInfo();
		return isAppVisible() && (Boolean) connInfo.get("active_network_info") &&
			(Boolean) connInfo.get("available") && !(Boolean) connInfo.get("roaming");
	}
	
	static void showNotification(Notification notification, int id) {
		((NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
	
	static void showPersistentNotification(String title, String text, Intent intent, int icon) {
		mPersistentNotification = updateNotification(mPersistentNotification, title, text, intent, icon);
		showNotification(mPersistentNotification, PERSISTENT_NOTIFICATION_ID);
	}
	
	static void showSponsoredNotification(String title, String text, Intent intent, int icon) {
		mSponsoredNotification = updateNotification(mSponsoredNotification, title, text, intent, icon);
		showNotification(mSponsoredNotification, SPONSORED_NOTIFICATION_ID);
		checkNotification();
	}

	static Notification updateNotification(Notification notification, String title, String tickerText, Intent intent, int icon) {
		if (notification == null) {
			notification = new Notification();
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent launch = PendingIntent.getActivity(mApp, 0, intent, 0);
		notification.tickerText = tickerText;
		notification.icon = icon;
		notification.sound = null;
		notification.setLatestEventInfo(mApp, title, tickerText, launch);
		return notification;
	}
	
	
	/** Convert a URL to a filename */
	static File urlToFile(String url) {
		File file;
		try {
			byte [] data = MessageDigest.getInstance("SHA1").digest(url.getBytes("UTF-8"));
			StringBuffer buffer = new StringBuffer();
			for (byte b : data) buffer.append(String.format("%02x", b & 0xff));
			file = new File(mDataDirectory, buffer.toString());
		} catch (Exception e) {
			// Make sure we can't download this file and it isn't already downloaded
			file = new File("/no/such/file/or/directory");
		}
		return file;
	}
	
	/**
	 * The thread running a looper which accepts messages to control app visibilty, present the notification bar, and download updates.
	 */
	static class LooperThread extends Thread {

		public LooperThread() {
			super("Brirevex Worker");
			setDaemon(true);
		}
		@Override
		public void run() {
			Ads.LogDebug("SDK version %s", getSdkVersion());
			Looper.prepare();
			mHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					try {
						Message value = Message.values()[msg.what];
						switch(value) {
						case HideNotification:
							checkNotification();
							break;
						case CheckUpdates:
							checkUpdates();
							break;
						case OnShake:
							if (Ads.mMiniPython != null) Ads.mMiniPython.callMethod("on_shake", msg.obj);
							break;
						case OnPyTimer:
							/* Timers from an earlier playback load are dropped. */
							if (msg.arg2 == mMiniPythonEpoch) {
								onAppStateChange();
								/* arg1 holds the session time at which the timer fires; requeue it if that time
								 * has not been reached yet.
								 */
								if (msg.arg1 > sessionLength()) {
									Ads.queueSessionMessage(Message.OnPyTimer, (msg.arg1 - sessionLength()) * 1000, msg.obj);
								} else if (Ads.mMiniPython != null) Ads.mMiniPython.callMethod("apply", msg.obj, Collections.EMPTY_LIST);
							}
							break;
						case OnSharedPrefsChange:
							if (Ads.mMiniPython != null) {
								Ads.mMiniPython.callMethod("on_sharedprefs_change", msg.obj);
							}
							break;
						case OnAudioComplete:
							onAudioComplete();
							break;
						case MonitorVisibility:
							monitorAppVisibility();
							break;
						case MonitorAudioState:
							monitorAudioState();
							break;
						case AppStateChange:
							onAppStateChange();
							break;
						case ReportState:
							if (Ads.mMiniPython != null) Ads.mMiniPython.callMethod("on_interactivity", Ads.isAppInteractive());
							break;
						case UpdatePlayback:
							boolean go = true;
							try {
								Ads.mMPOutsideLock.acquire();
							} catch (InterruptedException e) {
								break;
							}
							try {
								if (Ads.mMiniPython != null) {
									try {
										Object result = Ads.mMiniPython.callMethod("on_new_playback");
										if (result instanceof Boolean) go = (Boolean) result;
									} catch (MiniPython.ExecutionError e) {
										// action ignored
									}
								}
								if (go) {
									if (Ads.mMiniPython != null) Ads.mMiniPython.clear();
									Ads.mMiniPython = null;
									Ads.mMiniPythonEpoch += 1;
									Ads.loadPlayback();
								}
							} finally {
								Ads.mMPOutsideLock.release();
							}
							break;
						default:
							Ads.LogDebug(String.format("Message %s not handled", value.toString()));
							break;					
						}
					} catch (MiniPython.ExecutionError e) {
					}
				}
			};
			
			Ads.mAudioManager = (AudioManager) Ads.mApp.getSystemService(Context.AUDIO_SERVICE);
			Ads.mPowerManager = (PowerManager) Ads.mApp.getSystemService(Context.POWER_SERVICE);
			Ads.mActivityManager = (ActivityManager) Ads.mApp.getSystemService(Context.ACTIVITY_SERVICE);
			Ads.mPackageManager = Ads.mApp.getPackageManager();
			
			if (Ads.NOTIFICATION_ICON == 0) Ads.NOTIFICATION_ICON = Ads.mApp.getApplicationInfo().icon;
			if (Ads.NOTIFICATION_ICON == 0) try {
				PackageInfo pi = Ads.mPackageManager.getPackageInfo(Ads.mPackageName, PackageManager.GET_ACTIVITIES);
				for (ActivityInfo a : pi.activities) {
					if (a.icon != 0) {
						Ads.NOTIFICATION_ICON = a.icon;
						break;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {}
			
			Analytics.prepareAnalytics();
			Ads.loadPlayback();
			Ads.mMPOutsideLock.release();
			Ads.queueMessage(Message.CheckUpdates, INITIAL_UPDATE_DELAY * 1000);
			Looper.loop(); // Run forever.
		}
	}
}
