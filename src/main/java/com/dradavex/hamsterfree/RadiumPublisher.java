/*
 * Builds a centred vertical layout in code, with a text label and a Close button that finishes the
 * activity; as a MonitoredActivity it also reports resume and pause to Ads. onDestroy calls
 * MyLib.setRadiumClosed only while the activity is finishing.
 */
package com.dradavex.hamsterfree;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirevex.ads.MonitoredActivity;

/**
 * Stands in for RadiumOne's ad screen, whose SDK is not here: one plain placeholder ad with a
 * close button. The game hears when it closes.
 */
public class RadiumPublisher extends MonitoredActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.setGravity(Gravity.CENTER);
		screen.setBackgroundColor(Color.rgb(40, 90, 160));
		TextView ad = new TextView(this);
		ad.setText("RadiumOne ad");
		ad.setTextColor(Color.WHITE);
		// With one argument, setTextSize is in scaled pixels.
		ad.setTextSize(24);
		screen.addView(ad);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish leads to onDestroy with isFinishing true, which is what signals the game;
				// the back key takes the same path.
				finish();
			}
		});
		screen.addView(close);
		setContentView(screen);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Not when the screen is only rebuilt, as when the device turns.
		if (isFinishing()) MyLib.setRadiumClosed();
	}
}
