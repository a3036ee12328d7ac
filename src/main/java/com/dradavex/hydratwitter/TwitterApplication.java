package com.dradavex.hydratwitter;

import android.app.Application;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;

/**
 * Application that keeps the Twitter client and the OAuth consumer and provider across the
 * sign-in's trip out to the browser and back.
 */
public abstract class TwitterApplication extends Application {

	public abstract Twitter getTwitter();

	public abstract void setTwitter(Twitter twitter);

	public abstract OAuthProvider getProvider();

	public abstract void setProvider(OAuthProvider provider);

	public abstract CommonsHttpOAuthConsumer getConsumer();

	public abstract void setConsumer(CommonsHttpOAuthConsumer consumer);
}
