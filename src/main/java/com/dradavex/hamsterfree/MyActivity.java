/*
 * Hosts the game view (MyLayout) in the main RelativeLayout, passes pause, resume and destroy on
 * to it, and acts as the bridge through which game code asks for ads, offer walls, OpenFeint
 * screens, Flurry events and volume changes. The purchase state lives in this activity's private
 * preferences under "unlocked", and each change also writes the opposite value to the default
 * preferences as "brirevex.adShow". Dialog, toast and ad work is posted through mMainLayout or the
 * banner view so it runs on the UI thread. Menus, dialogs and search each ask the game view to
 * pause first. The AdWhirl banner and the interstitial handlers exist only after
 * createAdWhirlLayout has run; until then the banner calls do nothing and the interstitial calls
 * fall back to a rollover, which is also a no-op without a banner.
 */
package com.dradavex.hamsterfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.brirevex.ads.Ads;
import com.brirevex.ads.MonitoredActivity;
import com.appssavvy.sdk.manager.ASVAdManager;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.flurry.android.Offer;
import com.greystripe.android.sdk.GSSDK;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.util.HashMap;

public class MyActivity extends MonitoredActivity implements AdWhirlLayout.AdWhirlInterface
{
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog: 0 is the exit prompt, 1
     * the "connect or your progress won't be saved" notice.
     */
    public static final int DIALOG_CONNECT_TO_INTERNET_NO_SAVE_PROMPT_ID = 1;
	static final int DIALOG_EXIT_PROMPT_ID = 0;
	/**
	 * Used both as menu item ids and as their order, so Resume (0) is listed before Exit (1).
	 */
	static final int MENU_ID_RESUME = 0;
	static final int MENU_ID_EXIT = 1;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
	 * because unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private MyBatteryReceiver batteryReceiver;
	private RelativeLayout mMainLayout;
	private AdWhirlLayout mAdWhirlLayout;
	private InnerActiveHandler mIAHandler;
	private GreystripeHandler mGreystripeHandler;
	private InMobiHandler mInMobiHandler;
	/**
	 * False until the first onResume after onCreate. It only picks which log line onResume writes.
	 */
	private boolean mStarted;
	
	/**
	 * Built when the field is initialised, so it already exists when onCreate gives it the
	 * context.
	 */
	private AppssavvyHandler mAppssavvyHandler = new AppssavvyHandler();
	private GSSDK mGreystripe;
	
	private ASVAdManager mAppssavvyManager;
	private MyLayout mView;
	
	private AudioManager audioManager;
	/**
	 * Music-stream volume saved just before an Appssavvy ad starts and restored by
	 * setVolumeNormal. It stays 0 until the first save.
	 */
	private int volume = 0;
	/**
	 * Static, so it is shared by every instance of this activity. hasFlurryOffer sets it and
	 * getOfferForSingleFlurry exposes it.
	 */
	private static Offer offer_;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// Runs before super.onCreate, before any view exists.
		Ads.init(this);
    	
    	Log.d("libhamster", "Activity ("+this+") Created ..."+"\n");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		// Reference main layout
		mMainLayout = (RelativeLayout) findViewById(R.id.layout_main);    
		
		// Create the Game or Anim view and add it to the layout
		mView = new MyLayout(this);
		// The game view is the first child. createAdWhirlLayout later adds the banner to the same
		// layout, on top of it.
		mMainLayout.addView(mView);
		
		BBBAdView.setViewGroup(mView, getApplicationContext());
		
		// Brirevex ads
		setBrirevexAds(!isUnlocked());
		
		// grey stripe
		initGreyStripe();
		
		// inmobi
		initInmobi();
        
        // battery receiver (its onReceive() method is called when the battery runs low)
        {				
            // The receiver is given the game view so its low-battery handling can act on it.
            batteryReceiver = new MyBatteryReceiver ();
            batteryReceiver.setMyLayout (mView);
        }        

		IntentFilter inf = new IntentFilter();
		
		inf.addAction(Intent.ACTION_BATTERY_LOW);

		// The filter holds only ACTION_BATTERY_LOW, so no other broadcast reaches this receiver.
		registerReceiver(batteryReceiver, inf);
		// Reset here so that the first onResume after a re-create logs as an initial resume.
		mStarted = false;
		
		// Cached for muteVolume, setVolumeNormal and the volume snapshot taken in showAppssavvyAd.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
		
		mAppssavvyHandler.setContext(this); // so we can launch a web view
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.d("libhamster", "Activity ("+this+") Destroyed ..."+"\n");
		
		// Unregister battery receiver
		{
			// Must match the registerReceiver call in onCreate.
			unregisterReceiver (batteryReceiver);					
		}			
		
		// The game view is torn down before the superclass finishes destroying the activity.
		mView.onDestroy();
		super.onDestroy();	
    }
	
	@Override
	protected void onStart() 
	{
		Log.d("libhamster", "Activity ("+this+") Started ..."+"\n");
		super.onStart();
	
		// Each session is opened here and closed by onEndSession in onStop, so a session spans the
		// time the activity is visible.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
	}
	
	@Override
	protected void onStop() 
	{
		Log.d("libhamster", "Activity ("+this+") Stopped ..."+"\n");
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() 
	{
		Log.d("libhamster", "Activity ("+this+") Paused ..."+"\n");
		super.onPause();
		// Without this call the game view keeps running while the activity is in the background.
		// onResume undoes it.
		mView.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		if (!mStarted)
		{
			mStarted = true;
			Log.d("libhamster", "Activity's ("+this+") Initial Resume ..."+"\n");
		}
		else
		{
			Log.d("libhamster", "Activity ("+this+") Resumed ..."+"\n");
		}
		super.onResume();
		mView.onResume();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}	
	
	////////////////////////////////////////////////////////
	// Options Menu Stuff
	////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// Both items are in group 0. Resume has no case in onOptionsItemSelected, so choosing it
		// just closes the menu.
		menu.add(0,MENU_ID_RESUME,0,getString (R.string.resume_text));
		menu.add(0,MENU_ID_EXIT,1,getString (R.string.exit_text));
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Opening the menu pauses the game view. Nothing in this class un-pauses it when the menu
		// closes.
		mView.requestPause(true);
		
		return true;
	}

	@Override 
	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_ID_EXIT:

			// The renderer is asked to stop before finish(), the same order the exit dialog's Yes
			// button uses.
			mView.getGameView().getRenderer().requestStop();
			finish ();
			
			break;
		default:
			break;
		}

		// Returns false for every item, including Exit after it has been handled.
		return false;
	}
	
	////////////////////////////////////////////////////////
	// Back Key Stuff
	////////////////////////////////////////////////////////
	@Override
	public void onBackPressed()
	{
		// Back is also intercepted in onKeyDown, so both paths lead to the same exit prompt.
		showDialog(DIALOG_EXIT_PROMPT_ID);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean rc;
		
		// Check for the back key
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Handle
			showDialog(DIALOG_EXIT_PROMPT_ID);
			// Returning true consumes the key, so the default back handling never runs from this
			// key event.
			rc = true;
		}
		else
		{
			// Not handled
			rc = super.onKeyDown(keyCode, event);
		}
		
		return rc;
	}
	
	////////////////////////////////////////////////////////
	// Dialog stuff
	////////////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog (int id) 
	{
		// Pause while we have dialog up
		mView.requestPause(true);		
		
		Dialog dialog;
		
		switch (id) 
		{
			case DIALOG_EXIT_PROMPT_ID:
				// Android caches the dialog returned for each id, so each builder runs once per id
				// and later showings reuse it.
				dialog = createExitDialog();
				break;
			
			case DIALOG_CONNECT_TO_INTERNET_NO_SAVE_PROMPT_ID:
				dialog = createInternetOrNoSaveDialog();
				break;				
				
			default:
				// An unknown id yields no dialog.
				dialog = null;		
		}
		
		return dialog;
	}

	protected Dialog createExitDialog()
	{
		AlertDialog.Builder builder;		
		AlertDialog alert;
		
		builder = new AlertDialog.Builder(this);
		// Not cancelable, so the back key cannot dismiss the prompt; the user must choose Yes or
		// No.
		builder
			.setMessage(getString(R.string.exit_prompt_text))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.exit_prompt_yes), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								mView.getGameView().getRenderer().requestStop();
								finish();
							}
						})
						.setNegativeButton(getString(R.string.exit_prompt_no), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{		
								// No only dismisses the dialog; no resume request is made here.
								dialog.cancel();
							}
						});

		alert = builder.create();	
		
		return alert;
	}
	
	public void onSaveWithNoConnection() 
	{
		// Posted to the main layout so that showDialog runs on the UI thread, whatever thread
		// calls this method.
		mMainLayout.post(new Runnable() 
		{
			public void run() 
			{
				showDialog(DIALOG_CONNECT_TO_INTERNET_NO_SAVE_PROMPT_ID);
			}
		});
	}
		
	protected Dialog createInternetOrNoSaveDialog() 
	{
		AlertDialog.Builder builder;
		AlertDialog alert;

		builder = new AlertDialog.Builder(this);
		// Not cancelable; the single OK button only dismisses the notice.
		builder
				.setMessage(
						getString(R.string.connect_to_internet_or_no_save_text))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok_text),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		alert = builder.create();

		return alert;
	}
	
	///////////////////////////////////////////////////
	// Misc stuff
	///////////////////////////////////////////////////
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Pause while we have dialog up
		mView.requestPause(true);
		// onPrepareDialog runs on every showing, while onCreateDialog runs only the first time for
		// each id, so this call covers the repeat showings.
		super.onPrepareDialog(id, dialog);
	}	
	
	@Override
	public boolean onSearchRequested() 
	{
		// The superclass result is returned unchanged; the pause is requested whether or not
		// search opened.
		boolean handled = super.onSearchRequested();
		
		mView.requestPause(true);
		
		return handled;
	}
	
	public void purchase() 
	{
		// The renderer is told about the purchase first, then the flag is saved and ads are hidden
		// through setUnlocked.
		mView.getGameView().getRenderer().purchase();
		
		// Update pref to true...
		setUnlocked (true);
	}
	
	public boolean isUnlocked()
	{		
		// getPreferences uses a file private to this activity class. The default of false means a
		// fresh install counts as locked.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean unlocked = prefs.getBoolean("unlocked", false);
		
		return unlocked;
	}
	
	public void setUnlocked(boolean unlocked)
	{		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// commit writes synchronously, so an isUnlocked call right after this sees the new value.
		prefs.edit().putBoolean("unlocked", unlocked).commit();		
		
		// Show/hide app ads: the game view is laid out again, on the UI thread
		mMainLayout.post(new Runnable() 
		{
			public void run() 
			{
				// A layout pass is requested on the UI thread so the game view can rearrange
				// itself for the new ad state.
				mView.requestLayout();
			}
		});
		
		// Show/hide ads
		setBrirevexAds(!unlocked);
	} 
	
	// Need to set this so app ads can show/hide appropriately
	private void setBrirevexAds(boolean show)
	{
		MyLib.getInstance();
		Log.d("libhamster", "brirevex.showAds = "+show);
		
		// Written to the default shared preferences, not the activity-private file that holds
		// "unlocked", so any component of the app can read it under "brirevex.adShow".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean ("brirevex.adShow", show);
		editor.commit ();
	}
	
	///////////////////////////////////////////////////////////////////
	// AdWhirl stuff
	///////////////////////////////////////////////////////////////////
	/**
	 * Setup targeting.
	 */
	private void setupAdWhirlTargetting() 
	{
		// Config expiry of 1000 × 60 × 5 = 300000 ms, i.e. five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000L * 60 * 5);
		
		AdWhirlTargeting.setKeywords("online games gaming");
		AdWhirlTargeting.setTestMode(false);
	}
	
	public void postCreateAdWhirl(final String key)
	{
		// Posted so that createAdWhirlLayout, which builds and attaches views, runs on the UI
		// thread.
		mMainLayout.post
		(
			new Runnable() 
			{
	        	public void run() 
	        	{
					createAdWhirlLayout(key);
	        	}
			}
		);
	}
	
	/**
	 * Create the adwhirl layout and attach it to the view.
	 * Note: this should be done in the UI thread.
	 */
	public void createAdWhirlLayout(String key) 
	{
		Log.d("libhamster", "**************************CREATE AD WHIRL: " + key + " ***********************************************");

		// Density-independent pixels (dips):
		int diWidth = 320; // this is the blessed advertising standard

		// The height of most common advertisements:
		int diHeight = 52; // this is the blessed advertising standard

		// Sizes scale dips to pixels. At density 1.5 the maximum size is 480 × 78 px and the
		// layout height is Math.round(78.0) = 78. At 0.75 they are 240 × 39.
		float density = getResources().getDisplayMetrics().density;
		setupAdWhirlTargetting();
		
		// create the adwhirl layout
		mAdWhirlLayout = new AdWhirlLayout(this, key);
		mAdWhirlLayout.setAdWhirlInterface(this);
		mAdWhirlLayout.setMaxWidth((int) (diWidth * density));
		mAdWhirlLayout.setMaxHeight((int) (diHeight * density));
		// Hidden until showAdWhirl(true) is called.
		mAdWhirlLayout.setVisibility(View.INVISIBLE);	

		// add it to the main view
		RelativeLayout.LayoutParams adWhirlLayoutParams = 
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				Math.round(diHeight * density));
		// The banner sits top-centre.
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mMainLayout.addView(mAdWhirlLayout, adWhirlLayoutParams);
		// After this the InnerActive and Greystripe handlers are built around the new banner, so
		// the interstitial calls stop falling back to rollover.
		mMainLayout.invalidate();

		// set up the Inner active handler
		mIAHandler = new InnerActiveHandler (mAdWhirlLayout, this);
		
		// set up the Grey stripe handler
		mGreystripeHandler = new GreystripeHandler (mAdWhirlLayout, this);
		
	}

	/*
	 * AdWhirl generic callback; only logs.
	 */
	@Override
	public void adWhirlGeneric() 
	{
		Log.d("AdWhirl SDK", "In adWhirlGeneric()");
	}

		
	public void showAdWhirl(boolean show)
	{
		Log.d("libhamster", "**************************SHOW AD WHIRL: " + show + " ***********************************************");
		// Does nothing until createAdWhirlLayout has built the banner.
		if (mAdWhirlLayout != null)
		{
			Log.d("libhamster", "SHOW AD WHIRL: " + show);
			// Computed outside the Runnable as a final local so the posted code can capture it.
			final int visibility = show ? View.VISIBLE : View.INVISIBLE;

			// Posted through the banner's own view queue so the visibility change happens on the
			// UI thread.
			mAdWhirlLayout.post(new Runnable() 
			{
				public void run() 
				{
					mAdWhirlLayout.setVisibility(visibility);
				}
			});			
		}
	}
	
	void adwhirlRollover()
	{
		if (mAdWhirlLayout != null)
		{
			// Moves the banner on to the next ad network. When none is left, the manager's
			// rollover state is reset.
			mAdWhirlLayout.rollover();
			
			if (mAdWhirlLayout.nextRation == null)
			{
				mAdWhirlLayout.adWhirlManager.resetRollover();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// InnerActive stuff
	///////////////////////////////////////////////////////////////////
	
	public void innerActiveInterstitial()
	{	
		// Before createAdWhirlLayout there is no handler; the fallback rollover then does nothing
		// either, because the banner is also null.
		if (mIAHandler != null)
			mIAHandler.handle ();
		else
			adwhirlRollover();
	}
	
	///////////////////////////////////////////////////////////////////
	// Greystripehandler stuff
	///////////////////////////////////////////////////////////////////
	
	public void greystripeInterstitial()
	{
		if (mGreystripeHandler != null)
			mGreystripeHandler.handle ();
		else
			adwhirlRollover();
	}
	
	
	///////////////////////////////////////////////////////////////////
	// Grey stripe stuff
	///////////////////////////////////////////////////////////////////
	
	public void initGreyStripe()
	{
		// The returned SDK object is kept for showGreystripe. It is null if this has not run.
		mGreystripe = GSSDK.initialize(getApplicationContext(),"GREYSTRIPE_APP_ID_PLACEHOLDER");
	}
	
	///////////////////////////////////////////////////////////////////
	// Inmobi stuff
	///////////////////////////////////////////////////////////////////
	
	public void initInmobi()
	{
		mInMobiHandler = new InMobiHandler(this);
	}
	
	public boolean showGreystripe()
	{
		Log.d("libhamster", "**************************SHOW GREY STRIPE: ***********************************************");
		boolean shown;
		
		// Without an SDK object the method returns false and does not try to display anything.
		if (mGreystripe == null)
		{
			shown = false;
		}
		else
		{
			Log.d("libhamster", "**************************SHOW GREY STRIPE: ***********************************************");
			// The result of displayAd is returned as is.
			shown = mGreystripe.displayAd(this);
		}

		return shown;
	}
	
	
	///////////////////////////////////////////////////////////////////
	// Flurry stuff
	///////////////////////////////////////////////////////////////////
	public void showFlurryOfferList(String intent, String hook)
	{
		// Offline, the offer list is not opened; a toast is posted to the UI thread instead.
		if (this.checkInternetConnection())
		{
			Log.d("libhamster", "Internet connection exists");
	        Bundle extras = new Bundle();
	        // The extras carry one String array under "key", in the order API key, intent, hook.
	        extras.putStringArray("key", new String[]{"FLURRY_API_KEY_PLACEHOLDER", intent, hook});

			Intent publisherViewIntent = new Intent(getApplicationContext(), FlurryActivity.class);
			publisherViewIntent.putExtras(extras);
			startActivity(publisherViewIntent);

		}
		else
		{
			mMainLayout.post
			(
				new Runnable() 
				{
		        	public void run() 
		        	{
		        		Log.d("libhamster", "Internet connection unavailable");
		        		Toast.makeText(MyActivity.this, "Internet connection unavailable", Toast.LENGTH_LONG).show();
		        	}
				}
			);
		}

	}
	
	public void showFlurryOffer(String intent, String hook)
	{
		if (this.checkInternetConnection())
		{
			Log.d("libhamster", "Internet connection exists");
			// Opens only if an earlier hasFlurryOffer call stored an offer. Otherwise nothing
			// happens and no message is shown.
			if (offer_ != null)
			{
		        Bundle extras = new Bundle();
		        extras.putStringArray("key", new String[]{"FLURRY_API_KEY_PLACEHOLDER", intent, hook});
	
				Intent publisherViewIntent = new Intent(getApplicationContext(), SingleFlurryActivity.class);
				publisherViewIntent.putExtras(extras);
				startActivity(publisherViewIntent);
			}
		}
		else
		{
			mMainLayout.post
			(
				new Runnable() 
				{
		        	public void run() 
		        	{
		        		Log.d("libhamster", "Internet connection unavailable");
		        		Toast.makeText(MyActivity.this, "Internet connection unavailable", Toast.LENGTH_LONG).show();
		        	}
				}
			);
		}

	}
	
	///////////////////////////////////////////////////////////////////
	// Inmobi stuff
	///////////////////////////////////////////////////////////////////
	
	public void showInmobiAd()
	{
		Log.d("libhamster", "showInmobiAd");
		// Uses the handler created by initInmobi in onCreate.
		mInMobiHandler.displayAd();
	}
	
	public boolean hasInmobiAd()
	{
		// Unlike show and load, this checks for a null handler and returns false.
		return (mInMobiHandler != null && mInMobiHandler.hasAd());
	}
	
	public void loadInmobiAd()
	{
		Log.d("libhamster", "loadInmobiAd");
		mInMobiHandler.loadAd();
	}
	
	public static Offer getOfferForSingleFlurry()
	{
		return offer_;
	}

	public boolean hasFlurryOffer(String hook)
	{
		// Has a side effect: on success it stores the hook's offer in offer_. It returns true only
		// when the AppCircle exists, reports ads and gives a non-null offer. offer_ keeps its old
		// value when the AppCircle is null or reports no ads.
		AppCircle appCircle = FlurryAgent.getAppCircle();
		boolean hasAds = false;
		
		if (appCircle != null)
		{
			hasAds = appCircle.hasAds();
			if (hasAds)
			{	
				offer_ = appCircle.getOffer(hook);
				if (offer_ == null)
					hasAds = false;
			}			
		}
		return hasAds;
	}
	

	
	public void showRadiumOne()
	{
		// Starts RadiumPublisher with no extras and no connectivity check.
		Intent publisherViewIntent = new Intent(getApplicationContext(), RadiumPublisher.class);
		startActivity(publisherViewIntent);
	}
	
	
	///////////////////////////////////////////////////////////////////
	// AppsSavvy stuff
	///////////////////////////////////////////////////////////////////

	public void showAppssavvyAd(String siteId)
	{

		if (this.checkInternetConnection())
		{
			Log.d("libhamster", "Internet connection exists");
			
			Log.d("libhamster", "~~~~~~~~~~~~~~~~~ Showing Appssavvy Ad!"+siteId+" ~~~~~~~~~~~");
			// siteId is inserted as is into the single-quoted request string that init receives.
			final String json = "{'act':'game/play','pos':'4','frame':'2','height':'','width':'','seg':'','siteId':'"+siteId+"'}"; 
			
			mMainLayout.post
			(
					new Runnable() 
					{
						public void run() 
						{
							Log.d("libhamster", "~~~~~~~~~~~~~~~~~ Pass data: "+json+" ~~~~~~~~~~~");
							
							// The current music volume is saved before the ad manager starts, so
							// setVolumeNormal can restore it later.
							volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							
							// A new manager is built on each call and replaces any earlier one.
							// All share the same listener.
							mAppssavvyManager = new ASVAdManager(getBaseContext(), MyActivity.this);
							mAppssavvyManager.setAdListener(mAppssavvyHandler);
							mAppssavvyManager.init(json);
						}
					}
			);
		}
		else
		{
			mMainLayout.post
			(
				new Runnable() 
				{
		        	public void run() 
		        	{
		        		Log.d("libhamster", "Internet connection unavailable");
		        		Toast.makeText(MyActivity.this, "Internet connection unavailable", Toast.LENGTH_LONG).show();
		        	}
				}
			);
		}
		
	}
	
	///////////////////////////////////////////////////////////////////
	// Sound stuff
	///////////////////////////////////////////////////////////////////
	
	public void setVolumeNormal()
	{
		Log.d("libhamster", "~~~~~~~~~~~~~~~~~ returning volume to proper level");
		// The stream is unmuted first, then set to the volume saved in showAppssavvyAd. Flag 0
		// means no volume UI is shown.
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	public void muteVolume()
	{
		Log.d("libhamster", "~~~~~~~~~~~~~~~~~ returning volume to proper level");
		// Only mutes. The level to return to is the one saved by showAppssavvyAd.
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}
	
	///////////////////////////////////////////////////////////////////
	// OpenFeint stuff
	///////////////////////////////////////////////////////////////////
	
	public boolean isOFAchievementUnlocked(int achievementID)
	{
		boolean isUnlocked = false;
		
		// Each OpenFeint call here catches any exception, logs it and falls back to a default
		// (false, 0 or no action).
		try
		{
			// The numeric id is passed to OpenFeint as its decimal string, e.g. 42 becomes "42".
			Achievement achievement = new Achievement(Integer.toString(achievementID));
			isUnlocked = achievement.isUnlocked;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e ("libhamster","Exception isOFAchievementUnlocked: "+e.getMessage());
		}
		
		return isUnlocked;
	}
	
	public float getOFAchievement(int achievementID)
	{
		float percentComplete = 0;
		
		try
		{
			Achievement achievement = new Achievement(Integer.toString(achievementID));
			percentComplete = achievement.percentComplete;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e ("libhamster","Exception getOFAchievement: "+e.getMessage());
		}
		
		return percentComplete;
	}
	
	public void setOFAchievement(int achievementID, float val)
	{	
		try
		{
			Achievement achievement = new Achievement(Integer.toString(achievementID));
			// The success callback is empty, so whether the achievement was newly unlocked is
			// ignored.
			achievement.updateProgression
			(
				val,
				new Achievement.UpdateProgressionCB()
				{
					public void onSuccess(boolean newlyUnlocked)
					{		
					}
				});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e ("libhamster","Exception setOFAchievement: "+e.getMessage());
		}
	}
	
	public void setOFLeaderboard(int boardID, int val)
	{	
		try
		{
			Score score = new Score(val);
			// The score is sent to the board whose id is the decimal string of boardID. The
			// high-score flag in the callback is ignored.
			score.submitTo(new Leaderboard(Integer.toString(boardID)), new Score.SubmitToCB () {
				public void onSuccess(boolean newHighScore) {
				}});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e ("libhamster","Exception setOFLeaderboard: "+e.getMessage());
		}
	}

	public void showOFLeaderboard(int boardID)
	{	
		try
		{
			Dashboard.openLeaderboard(Integer.toString(boardID));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e ("libhamster","Exception showOFLeaderboard: "+e.getMessage());
		}
	}
	
	public void showOFDashboard()
	{	
		try
		{
			Dashboard.open();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e ("libhamster","Exception showOFLeaderboard: "+e.getMessage());
		}
	}
	
	public boolean checkInternetConnection()
	{
		ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectionManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// first. All three conditions must hold.
		return (info != null && info.isAvailable() && info.isConnected());
	}
    public void logFlurryEvent(String eventType, 
    		final String id, final String value) 
    {
    	// compareTo == 0 means an exact, case-sensitive match. For "Launch Game" the logged value
    	// is always "hamster.free" and the value argument is ignored.
    	if (eventType.compareTo("Launch Game") == 0)
    	{
        	FlurryAgent.logEvent(eventType, new HashMap<String, String>() 
        			{
        			{
        				put(id, "hamster.free");
        			}}
        	);
    	}
    	else 
    	{
        	// The double-brace form builds an anonymous HashMap subclass holding the single entry
        	// id → value.
        	FlurryAgent.logEvent(eventType, new HashMap<String, String>() 
        			{
        			{
        				put(id, value);
        			}}
        	);    		
    	}   	
    	
    }
	
}
