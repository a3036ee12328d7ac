/*
 * Reads the key array from the launching intent and builds the screen through makeContent, which
 * subclasses replace. A Flurry session runs from onStart to onStop. The offers for hook mKey[2]
 * are listed by name and description, and a tap accepts the offer at that position and closes the
 * screen. When the activity truly finishes, closed signals the game, and subclasses override
 * closed to send their own signal.
 */
package com.dradavex.hamsterfree;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brirevex.ads.MonitoredActivity;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.flurry.android.Offer;

import java.util.List;

/**
 * Flurry's offer list for a hook (extras "key" = {api key, intent, hook}); picking an offer
 * accepts it. The game hears when the list closes.
 */
public class FlurryActivity extends MonitoredActivity {
	protected String[] mKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The array needs at least three entries: [0] starts the session and [2] selects the
		// offers.
		mKey = getIntent().getStringArrayExtra("key");
		setContentView(makeContent());
	}

	/** The screen's content: here the offer list. */
	protected View makeContent() {
		final AppCircle appCircle = FlurryAgent.getAppCircle();
		final List<Offer> offers = appCircle.getAllOffers(mKey[2]);
		ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// Adapter positions match the indices of offers, which the click handler relies on.
		for (Offer offer : offers) names.add(offer.getName() + ": " + offer.getDescription());
		ListView list = new ListView(this);
		list.setAdapter(names);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				appCircle.acceptOffer(FlurryActivity.this, offers.get(position).getId());
				finish();
			}
		});
		return list;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart follows onCreate, so mKey is already set.
		FlurryAgent.onStartSession(this, mKey[0]);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Not when the screen is only rebuilt, as when the device turns.
		if (isFinishing()) closed();
	}

	/** Tells the game this screen closed. */
	protected void closed() {
		MyLib.setOfferListClosed();
	}
}
