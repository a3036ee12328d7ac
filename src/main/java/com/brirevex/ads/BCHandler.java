/*
 * Wraps two deprecated platform queries, screen on and wired headset, so their warnings are
 * suppressed in one place; mAPIlevel holds the device's SDK level.
 */
package com.brirevex.ads;

import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

/** The platform calls Ads needs, kept in one place. */
class BCHandler {

	final int mAPIlevel = Build.VERSION.SDK_INT;

	@SuppressWarnings("deprecation")
	boolean PM_isScreenOn(PowerManager pm) {
		return pm.isScreenOn();
	}

	@SuppressWarnings("deprecation")
	boolean AM_isWiredHeadsetOn(AudioManager am) {
		return am.isWiredHeadsetOn();
	}
}
