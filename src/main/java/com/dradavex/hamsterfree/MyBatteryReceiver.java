/*
 * Acts only on ACTION_BATTERY_LOW, and only after setMyLayout has supplied a layout; other actions
 * and an unset layout are ignored. The game pauses through MyLayout.requestPause(true).
 */
package com.dradavex.hamsterfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Pauses the game when the battery runs low. */
class MyBatteryReceiver extends BroadcastReceiver {
	private MyLayout mLayout;

	public void setMyLayout(MyLayout layout) {
		mLayout = layout;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction()) && mLayout != null) {
			Log.d(MyLib.APP_TAG, "Battery low, pausing the game");
			mLayout.requestPause(true);
		}
	}
}
