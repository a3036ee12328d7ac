/*
 * Connects the native game library, loaded when the class is first used, with the hosting Android
 * activity. The engine's entry points are declared as native methods. The public Java methods
 * carry out platform work for the engine: ads, offers, store, social features, achievements, URL
 * fetches and closing the program. Most of them cast the inherited context to MyActivity and
 * forward to it, so that context must be the game's activity. The last instance constructed is
 * kept in a static field for getInstance.
 */
package com.dradavex.hamsterfree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraGame;
import com.dradavex.hydrastore.BBBStore;
import com.dradavex.hydratwitter.BBBTwitter;
import com.millennialmedia.android.MMAdView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class MyLib extends HydraGame 
{
    public final static String APP_NAME 		= "com.dradavex.hamsterfree";
	public final static String APP_TAG 			= "libhamster";
	/**
	 * System.loadLibrary turns this name into the platform library file name, so only the short
	 * name is given.
	 */
	public final static String LIB_NAME			= "hamster"; // Lose the lib
	
	public final static int MAX_SOUNDS			= 8;
	public final static int MAX_CACHED_SOUNDS 	= 64;

	/**
	 * Logical design resolution; MyLayout scales the GL view to fit this aspect ratio.
	 */
	public final static float TARGET_WIDTH		= 320.0f;
	public final static float TARGET_HEIGHT		= 480.0f;

	// Instance set by the constructor
	private static MyLib mLib;
	
	// Load the native library
	static {
		System.loadLibrary(LIB_NAME);
	}
	private MMAdView interAdView = null;
	
	/**
	 * init() runs before the instance is published, so getInstance returns null until a
	 * constructor has finished.
	 */
	public MyLib(HydraConfig config) 
	{
		super(config);
		init();
		mLib = this;
	}
	
	public static MyLib getInstance() 
	{
		return mLib;
	}
	
	public void launchMusicPicker() 
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("audio/*");
			// The chooser's result comes back to the activity with request code 1; the cast
			// requires the context to be an Activity.
			Intent chooser = Intent.createChooser(intent, "Select soundfile");
	        ((Activity) mContext).startActivityForResult(chooser, 1);
		} 
		catch (ActivityNotFoundException e) 
		{
			Log.e("libhamster", "ERROR: Unable to launch music picker", e);
		}
	}
	
	// ############################################################################
	// ### GOOGLE CHECKOUT METHODS
	// ############################################################################
	
	public void initGoogleCheckout(String sku, int price)
	{
		HamsterStoreHandler sh = new HamsterStoreHandler();
		// Item data is set before the store is initialized.
		BBBStore.getInstance().setStoreItemData(sku, price);
		BBBStore.getInstance().initializeBBBStore(mContext, sh);
	}
	
	// ############################################################################
	// ### AD WHIRL METHODS
	// ############################################################################
	
	@Override
	public void logFlurryEvent(String eventID, String paramName, String paramValue)
	{
		((MyActivity)mContext).logFlurryEvent(eventID, paramName, paramValue);
	}

	public void createAdWhirl(String key) 
	{
		Log.d("libhamster", "CREATE ADWHIRL ADS\n");
		((MyActivity)mContext).postCreateAdWhirl(key);
	}

	public void showAdWhirl(boolean show) 
	{
		Log.d("libhamster", "SHOW ADWHIRL ADS\n");
		((MyActivity)mContext).showAdWhirl(show);
	}

	public boolean showGreystripeAds() 
	{
		Log.d("libhamster", "SHOW GREYSTRIPE ADS\n");
		return ((MyActivity)mContext).showGreystripe();
	}
	

	public void showFlurryOfferList(String offerList, String hookName)
    {
    	((MyActivity)mContext).showFlurryOfferList(offerList, hookName);
    }
    	
    public void showFlurryOffer(String offerID, String hookName)
    {
    	((MyActivity)mContext).showFlurryOffer(offerID, hookName);
    }
     
    public void showInmobiAd()
    {
    	((MyActivity)mContext).showInmobiAd();
    }
     
    public boolean hasInmobiAd()
    {
    	return ((MyActivity)mContext).hasInmobiAd();
    }
    
    public void loadInmobiAd()
    {
    	((MyActivity)mContext).loadInmobiAd();
    }
    
     
    public boolean hasFlurryOffer(String hookName)
    {
    	return ((MyActivity)mContext).hasFlurryOffer(hookName);
    }
    
    public void showRadiumOne()
    {
    	((MyActivity)mContext).showRadiumOne();
    }
    
    public void showAppssavvyAd(String adspace)
    {
		((MyActivity)mContext).showAppssavvyAd(adspace);
    }
    
    public boolean supportsAppssavvy()
    {
    	// These are the current display dimensions, so they swap with orientation.
    	final int REAL_SCREEN_WIDTH = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    	final int REAL_SCREEN_HEIGHT = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

    	TelephonyManager telMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	// Only displays under 960 tall or under 720 wide go on to the country check; for example,
    	// 720x1280 returns false at once.
    	if (REAL_SCREEN_HEIGHT < 960 || REAL_SCREEN_WIDTH < 720)
    	{
    		
	    	// Phones with a valid SIM are checked by SIM country code ("us"); other devices by the
	    	// locale's three-letter country ("USA"). A 480x800 phone with SIM country "gb" returns
	    	// false.
	    	if (isValidSimPhone())
	        {
	        	if (!telMgr.getSimCountryIso().equals("us"))
	        	{
	        		Log.d("libhamster", "Does not support app savvy because MCC Country Code:" + telMgr.getSimCountryIso() + " does not indicate US location");
	        		return false;
	        	}
	        }
	        else
	        {
	        	if (!mContext.getResources().getConfiguration().locale.getISO3Country().equals("USA"))
	        	{
	        		Log.d("libhamster", "Does not support app savvy because ISO3 Country Code:" + mContext.getResources().getConfiguration().locale.getISO3Country() + " does not indicate USA location");
	        		return false;
	        	}
	        }
	
	    	Log.d("libhamster", "Yay we can show apps savvy ads!");
	    	return true;
    	}
    	else
    	{
    		Log.d("libhamster", "Does not support app savvy because screen size > 960 x 720");
    		return false;
    	}
    }
    
	public void initMillennialMedia(String apiKey) 
	{

		// The ad view is created only once; later calls, even with a different key, keep the first
		// one.
		if (interAdView == null)
    	{
        	interAdView = new MMAdView((Activity)mContext, apiKey, "MMFullScreenAdTransition", true, null); 
        	interAdView.setId(1897808289); // any number here
    	}
	}

	public void showMillennialMedia()
	{
		if (interAdView == null)
		{
			Log.e("libhamster", "Millennial media not initialized ...");
		}
		else
		{

			((Activity)mContext).runOnUiThread(new Runnable()
			{
				// The request is posted to the UI thread because the ad view belongs to the
				// activity's views.
				public void run() {interAdView.callForAd(); }
			});
		
		}
	}

	public void buyTheDamnGame() 
	{
		// Ads are hidden before the purchase flow starts.
		showAdWhirl(false);
		((MyActivity)mContext).purchase();
	}
	
	public void setUnlocked(boolean unlocked)
	{
		// The activity setter is called only when the value actually changes.
		if (((MyActivity)mContext).isUnlocked() != unlocked) ((MyActivity)mContext).setUnlocked(unlocked); 
	}
	
	public String getUniqueIdJerkface() 
	{
		return "";
	}

	/**
	 * Fetches a URL and returns its whole body, or null if the URL is malformed or reading fails.
	 * A body with no bytes gives a zero-length array.
	 */
	public byte[] runUrl(String urlstring)
	{
		URL url = null;
    	try {
    		url = new URL(urlstring);
    	}
    	catch( MalformedURLException e) {
    		Log.d(APP_TAG, "-------------------------- MalformedURLException: " + urlstring + ": " + e + "------------------------------------------------\n");
    		return null;
    	}
    	catch (Exception ec) {
    		Log.d(APP_TAG, "-------------------------- Exception: " + ec + "------------------------------------------------\n");
    	}
    	try {
    		
    		URLConnection ucon = url.openConnection();
    		InputStream is = ucon.getInputStream();		
    		BufferedInputStream bis = new BufferedInputStream(is);
    
    		// The result grows by one read at a time: each read of up to 512 bytes allocates a new
    		// array and copies everything read so far into it.
    		byte[] bytes = new byte[0];
    		try {
    			while( true ) {
    				byte[] tmpbuf = new byte[512];
    				int numtoread = tmpbuf.length;
    				int numread = bis.read( tmpbuf, 0, numtoread );
    				if( numread == -1 ) {
    					break;
    				}
    				byte[] newarray = new byte[bytes.length + numread];

    				for( int i=0; i<bytes.length; ++i ) {
    					newarray[i] = bytes[i];
    				}
    				for( int i=0; i<numread; ++i ) {
    					newarray[ i + bytes.length] = tmpbuf[i];
    				}    				
    				bytes = newarray;
    			}
    		} 
    		catch( IOException e ) {
	    		Log.e(APP_TAG, e.toString());
    			return null;
    		}
    		finally {
    			// The stream is closed whether reading ends normally or fails; a failure while
    			// closing is only logged.
    			try {
    				bis.close();
    			} catch (IOException e) {
    				Log.e(APP_TAG, e.toString());
    			}
    		}
    		return bytes;
    	}
    	catch( IOException e ) {
    		Log.d(APP_TAG, "-------------------------- java.io.IOException: " + e + " ------------------------------------------------\n");
    		return null;
    	}
	}
	
	public String getUrlData() 
	{
    	return null;
	}
	
	public void destroyAd()
	{
		// Ad loading and display are forwarded to static methods on the ad view class.
		BBBAdView.destroyAd();
	}
	
	public void showAd()
	{
		BBBAdView.showAd();
	}
	
	public void loadAd(int numTimes)
	{
		BBBAdView.loadAd(numTimes);
	}
	
	public void followUsOnTwitter(String accountName, String responseMessage)
	{
		Log.d(APP_TAG, "Follow on Twitter : " + accountName);
		Log.d(APP_TAG, "Response Message : " + responseMessage);
		try
		{
			HamsterTwitterHandler th = new HamsterTwitterHandler();
			// Account data is set before the social helper is initialized, and the helper receives
			// MyActivity as its activity class.
			BBBTwitter.getInstance().setTwitterData(accountName, responseMessage);
			BBBTwitter.getInstance().initializeBBBTwitter(mContext, MyActivity.class, th);
		} 
		catch (ActivityNotFoundException e) 
		{
			Log.e("libhamster", "ERROR: Unable to initialize twitter", e);
		}
	}
	
    public boolean isOFAchievementUnlocked(int achievementID)
    {
    	return ((MyActivity)mContext).isOFAchievementUnlocked(achievementID);
    }
    
    public float getOFAchievement(int achievementID)
    {
    	return ((MyActivity)mContext).getOFAchievement(achievementID);
    }
    
    public void setOFAchievement(int achievementID, float val)
    {
    	((MyActivity)mContext).setOFAchievement(achievementID, val);
    }

    public void setOFLeaderboard(int leaderboardID, int val)
    {
    	((MyActivity)mContext).setOFLeaderboard(leaderboardID, val);
    }
    
    public void showOFLeaderboard(int leaderboardID)
    {
    	((MyActivity)mContext).showOFLeaderboard(leaderboardID);
    }
    
    public void showOFDashboard()
    {
    	((MyActivity)mContext).showOFDashboard();
    }
    
    public void showNoInternetNoSaveMessage()
    {
    	((MyActivity)mContext).onSaveWithNoConnection();
    }
    
    public void launchToshAppPlace()
    {
    	String name = "YOUR_APPPLACE_CAMPAIGN_KEY";
	    String scheme = "appplace://CAMPAIGN/" + name;
	    Uri uri = Uri.parse(scheme);
	    
	    try
	    {
	    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    	// The activity is finished only when a handler for the custom scheme started; if none
	    	// exists, the exception is swallowed and the game keeps running.
	    	mContext.startActivity(intent);
	    	((MyActivity)mContext).finish();
	    }
	    catch (ActivityNotFoundException e)
	    {

	    }
    }
    
    public void closeProgram()
    {
    	try
    	{
    		((MyActivity)mContext).finish();
    	}
    	catch (ActivityNotFoundException e)
    	{

    	}
    }

	/**
	 * Implemented in the native library loaded above; the Java side calls these to drive the
	 * engine.
	 */
	public native boolean adWhirlEnabled();

	public native void setAdFreePurchased(boolean adfree);
	
	public native boolean getAdFreePurchased();

	public native void initGL();

	public native void accel(float x, float y, float z);

	public native boolean isJniInititalized();
	
	public native void tick();

	public native void pause(boolean withPause, boolean invokePause);

	public native void kill();
	
	public native void init(String gameDirPath, int sampleRate, int numSamples, float targetWidth, float targetHeight);

	/**
	 * Parallel arrays of pointer coordinates, one entry per touching finger.
	 */
	public native void touchState(float[] x, float[] y);
	
	public native void touchDown(float x, float y);
	
	public native void touchMove(float x, float y);
	
	public native void touchUp(float x, float y);
	
	/**
	 * Static, so the store, ad and social callbacks can report results to the engine without
	 * holding the instance.
	 */
	public static native void purchaseResponse(boolean verified, String purchaseData, int type);
	public static native boolean itemAlreadyPurchased(String purchaseData, int type);
	
	public static native void setAppcirleClosed();
    public static native void setOfferListClosed();
    public static native void setRadiumClosed();
    public static native void setInmobiClosed();
    public static native void setAndroidAdLoaded(boolean androidAdLoaded);
    public static native void setAppssavvyClosed();
    
    public static native void followTwitterAcct(boolean successfully);
    
}
