package com.dradavex.hydratwitter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.dradavex.hamsterfree.R;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Follows an account on Twitter and posts a message. Without a Twitter client on the application,
 * it first signs in with OAuth: the browser shows Twitter's page, whose callback comes back to
 * TwitterSignInActivity, and from there to the given activity. Twitter's addresses and the
 * consumer key and secret are string resources.
 */
public class BBBTwitter {
	private static final String TAG = "BBBTwitter";
	private static final BBBTwitter sInstance = new BBBTwitter();

	private String mAccount;
	private String mMessage;
	private Class<?> mReturnActivity;
	private BBBTwitterHandler mHandler;

	public static BBBTwitter getInstance() {
		return sInstance;
	}

	public void setTwitterData(String account, String message) {
		mAccount = account;
		mMessage = message;
	}

	public void initializeBBBTwitter(final Context context, Class<?> returnActivity, BBBTwitterHandler handler) {
		mReturnActivity = returnActivity;
		mHandler = handler;
		final TwitterApplication app = (TwitterApplication) context.getApplicationContext();
		final Resources res = context.getResources();
		if (app.getTwitter() != null) {
			new Thread(new Runnable() {
				public void run() {
					followAndPost(app.getTwitter());
				}
			}, TAG).start();
			return;
		}
		final CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				res.getString(R.string.twitter_consumer_key), res.getString(R.string.twitter_consumer_secret));
		final OAuthProvider provider = new DefaultOAuthProvider(res.getString(R.string.twitter_request_token_url),
				res.getString(R.string.twitter_access_token_url), res.getString(R.string.twitter_authorize_url));
		app.setConsumer(consumer);
		app.setProvider(provider);
		new Thread(new Runnable() {
			public void run() {
				try {
					String page = provider.retrieveRequestToken(consumer, res.getString(R.string.twitter_callback_url));
					Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
					browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					app.startActivity(browser);
				} catch (Exception e) {
					Log.e(TAG, "Unable to start Twitter sign-in", e);
					report(false);
				}
			}
		}, TAG).start();
	}

	/** The sign-in came back with its verifier: finish it, then follow and post. */
	void signedIn(final Context context, final String verifier) {
		final TwitterApplication app = (TwitterApplication) context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					CommonsHttpOAuthConsumer consumer = app.getConsumer();
					app.getProvider().retrieveAccessToken(consumer, verifier);
					app.setTwitter(twitter(context, consumer.getToken(), consumer.getTokenSecret()));
				} catch (Exception e) {
					Log.e(TAG, "Unable to finish Twitter sign-in", e);
					report(false);
					return;
				}
				followAndPost(app.getTwitter());
			}
		}, TAG).start();
		if (mReturnActivity != null) {
			Intent back = new Intent(context, mReturnActivity);
			back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(back);
		}
	}

	static Twitter twitter(Context context, String token, String secret) {
		Resources res = context.getResources();
		ConfigurationBuilder conf = new ConfigurationBuilder()
				.setRestBaseURL(res.getString(R.string.twitter_rest_url))
				.setOAuthConsumerKey(res.getString(R.string.twitter_consumer_key))
				.setOAuthConsumerSecret(res.getString(R.string.twitter_consumer_secret))
				.setOAuthAccessToken(token)
				.setOAuthAccessTokenSecret(secret);
		return new TwitterFactory(conf.build()).getInstance();
	}

	private void followAndPost(Twitter twitter) {
		try {
			twitter.createFriendship(mAccount);
			twitter.updateStatus(mMessage);
			report(true);
		} catch (Exception e) {
			Log.e(TAG, "Unable to follow " + mAccount, e);
			report(false);
		}
	}

	private void report(boolean success) {
		if (mHandler != null) mHandler.twitterResult(success);
	}
}
