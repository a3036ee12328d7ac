package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Stand-in for AdWhirl's banner layout (the ad service is not rebuilt): a placeholder banner,
 * and a rollover that calls the next custom event of the rotation on the AdWhirlInterface.
 */
public class AdWhirlLayout extends TextView {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public final AdWhirlManager adWhirlManager = new AdWhirlManager();
	/** The custom event the next rollover calls, or null at the end of the rotation. */
	public String nextRation;
	final String key;
	private AdWhirlInterface mInterface;

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		key = keyAdWhirl;
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(250, 210, 80));
		nextRation = adWhirlManager.rations.get(0);
	}

	/** The placeholder banner fills the width an ad may take. */
	@Override
	public void setMaxWidth(int maxPixels) {
		super.setMaxWidth(maxPixels);
		setMinWidth(maxPixels);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		mInterface = i;
	}

	/** Calls the next network's custom event; nextRation is then the one after it, or null. */
	public void rollover() {
		int index = adWhirlManager.rolloverIndex;
		if (index >= adWhirlManager.rations.size()) {
			nextRation = null;
			return;
		}
		String ration = adWhirlManager.rations.get(index);
		adWhirlManager.rolloverIndex = index + 1;
		nextRation = index + 1 < adWhirlManager.rations.size() ? adWhirlManager.rations.get(index + 1) : null;
		try {
			Method event = mInterface.getClass().getMethod(ration);
			event.invoke(mInterface);
		} catch (Exception e) {
			Log.e("AdWhirl SDK", "Custom event " + ration + " failed", e);
		}
	}
}
