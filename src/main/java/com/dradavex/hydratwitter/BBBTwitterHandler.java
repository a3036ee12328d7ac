package com.dradavex.hydratwitter;

/** Hears whether BBBTwitter followed the account and posted the message. */
public interface BBBTwitterHandler {
	void twitterResult(boolean success);
}
