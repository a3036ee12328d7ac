package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flurry's AppCircle (the offer service is not rebuilt): keeps an offer list, which
 * starts with one placeholder offer; an accepted offer opens its page and leaves the list.
 */
public class AppCircle {
	final List<Offer> offers = new ArrayList<Offer>();

	AppCircle() {
		offers.add(new Offer(1, "More Games", "Try another game", "http://games.example/more", 0));
	}

	public boolean hasAds() {
		return !offers.isEmpty();
	}

	/** @return the offer for the hook, or null when there is none */
	public Offer getOffer(String hook) {
		return offers.isEmpty() ? null : offers.get(0);
	}

	public List<Offer> getAllOffers(String hook) {
		return new ArrayList<Offer>(offers);
	}

	public void acceptOffer(Context context, long offerId) {
		for (Offer offer : offers) {
			if (offer.getId() == offerId) {
				offers.remove(offer);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer.getUrl()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return;
			}
		}
	}
}
