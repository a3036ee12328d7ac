/*
 * Application object that keeps the Twitter client and the OAuth consumer and provider required by
 * the inherited TwitterApplication contract, so they live as long as the process and not as long
 * as any single activity. Nothing here creates them: each getter returns null until its setter has
 * run. It also holds the game's name, id, key and secret as static constants, and logs when it is
 * created.
 */
package com.dradavex.hamsterfree;

import android.util.Log;

import com.dradavex.hydratwitter.TwitterApplication;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;

public class MyApplication extends TwitterApplication
{
	static final String gameName = "Hamster Cannon";
	static final String gameID = "GAME_ID_PLACEHOLDER";
	static final String gameKey = "GAME_KEY_PLACEHOLDER";
	static final String gameSecret = "GAME_SECRET_PLACEHOLDER";
	
	////////////////////////////////////////////
	// Twitter Stuff
	////////////////////////////////////////////
	private Twitter twitter;
	private CommonsHttpOAuthConsumer consumer;
	private OAuthProvider provider;

	@Override
	public Twitter getTwitter() 
	{
		return twitter;
	}

	@Override
	public void setTwitter(Twitter twitter) 
	{
		this.twitter = twitter;
	}

	@Override
	public void setProvider(OAuthProvider provider) 
	{
		Log.d("libhamster", "setProvider");
		// Logged along with getProvider, which makes the order of the set and get calls visible in
		// the log during the OAuth flow.
		this.provider = provider;
	}

	@Override
	public OAuthProvider getProvider() 
	{
		Log.d("libhamster", "getProvider");
		return provider;
	}

	@Override
	public void setConsumer(CommonsHttpOAuthConsumer consumer) 
	{
		this.consumer = consumer;
	}

	@Override
	public CommonsHttpOAuthConsumer getConsumer() 
	{
		return consumer;
	}

	@Override 
	public void onCreate() 
	{
		Log.d("libhamster", "Application ("+this+") Created ..."+"\n");		
		super.onCreate();
		
	}
}
