package com.flurry.android;

/** Stand-in for a Flurry AppCircle offer: an app to install for a reward. */
public class Offer {
	private final long mId;
	private final String mName;
	private final String mDescription;
	private final String mUrl;
	private final int mPrice;

	public Offer(long id, String name, String description, String url, int price) {
		mId = id;
		mName = name;
		mDescription = description;
		mUrl = url;
		mPrice = price;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getPrice() {
		return mPrice;
	}
}
