package com.dradavex.hydratwitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives Twitter's sign-in callback (the twitter_callback_url resource) and hands its verifier
 * to BBBTwitter, which goes back to the activity it was given.
 */
public class TwitterSignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri callback = getIntent().getData();
		String verifier = callback == null ? null : callback.getQueryParameter("oauth_verifier");
		BBBTwitter.getInstance().signedIn(this, verifier);
		finish();
	}
}
