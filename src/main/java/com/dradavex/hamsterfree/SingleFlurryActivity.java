/*
 * Keeps FlurryActivity's key handling and session calls and replaces only the content and the
 * close signal. makeContent shows the cached offer's name and description with accept and close
 * buttons. closed sends MyLib.setAppcirleClosed instead of the offer list's signal.
 */
package com.dradavex.hamsterfree;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.flurry.android.Offer;

/**
 * The one Flurry offer that MyActivity.hasFlurryOffer cached: accept it or close. The game hears
 * when the screen closes.
 */
public class SingleFlurryActivity extends FlurryActivity {

	@Override
	protected View makeContent() {
		// The offer comes from a static on MyActivity, not from mKey, so it must be cached before
		// this screen starts; its name is read immediately.
		final Offer offer = MyActivity.getOfferForSingleFlurry();
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(this);
		name.setText(offer.getName());
		name.setTextSize(24);
		screen.addView(name);
		TextView description = new TextView(this);
		description.setText(offer.getDescription());
		screen.addView(description);
		Button accept = new Button(this);
		accept.setText("Get it");
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Accepting hands the offer id to Flurry's AppCircle and then finishes, so the
				// game hears closed whichever button is pressed.
				FlurryAgent.getAppCircle().acceptOffer(SingleFlurryActivity.this, offer.getId());
				finish();
			}
		});
		screen.addView(accept);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		screen.addView(close);
		return screen;
	}

	@Override
	protected void closed() {
		MyLib.setAppcirleClosed();
	}
}
