/*
 * Passes the follow result straight to MyLib.followTwitterAcct.
 */
package com.dradavex.hamsterfree;

import com.dradavex.hydratwitter.BBBTwitterHandler;

/** Tells the game whether following on Twitter worked. */
class HamsterTwitterHandler implements BBBTwitterHandler {

	@Override
	public void twitterResult(boolean success) {
		MyLib.followTwitterAcct(success);
	}
}
