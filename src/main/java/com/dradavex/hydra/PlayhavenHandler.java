/*
 * Sends Playhaven content requests for two placements and receives the library's delegate
 * callbacks, all of which only log. Requests are built with mContext cast to Activity, so it must
 * be one. On API levels up to Honeycomb the request is built and sent on the UI thread through
 * runOnUiThread; newer levels send from the calling thread.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;

import org.json.JSONObject;

public class PlayhavenHandler implements PHPublisherContentRequest.PHPublisherContentRequestDelegate {
	private static final String TAG = "PlayhavenHandler";

	private final Context mContext;

	public PlayhavenHandler(Context context) {
		this.mContext = context;
	}

	/**
	 * delegate is given to the constructor and also assigned to the request's field, so every
	 * callback for this request comes back to this handler; overlay-immediately is switched on
	 * before send.
	 */
	private void sendRequest(PlayhavenHandler delegate, String placement) {
		PHPublisherContentRequest request = new PHPublisherContentRequest(delegate, (Activity)this.mContext);
		request.delegate = delegate;
		request.placement = placement;
		request.setOverlayImmediately(true);
		request.send();
	}

	/**
	 * None of the delegate callbacks retries a request or notifies native code; they only log.
	 */
	public void contentDidFail(PHPublisherContentRequest request, Exception e) {
		Log.d(TAG, String.format("PlayhavenHandler:Content failed with error; %s", e));
	}

	public void didDismissContent(PHPublisherContentRequest request, PHPublisherContentRequest.PHDismissType type) {
		Log.d(TAG, String.format("PlayhavenHandler:User dismissed request: %s of type: %s", request, type.toString()));
	}

	public void didDisplayContent(PHPublisherContentRequest request, PHContent content) {
		Log.d(TAG, "PlayhavenHandler:didDisplayContent...");
	}

	public void didFail(PHPublisherContentRequest request, String errorMsg) {
		Log.d(TAG, String.format("PlayhavenHandler:Failed with error: %s", errorMsg));
	}

	public void requestFailed(PHAPIRequest request, Exception e) {
		Log.d(TAG, "PlayhavenHandler:requestFailed.");
	}

	public void requestSucceeded(PHAPIRequest request, JSONObject obj) {
		Log.d(TAG, "PlayhavenHandler:requestSucceeded.");
	}

	public void showPlayhaven() {
		// HONEYCOMB is API 11, so API 10 and 11 post to the UI thread, while API 14 sends
		// directly.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			((Activity)this.mContext).runOnUiThread(new Runnable() {
				public void run() {
					sendRequest(PlayhavenHandler.this, "game_launch");
				}
			});
		} else {
			sendRequest(this, "game_launch");
		}
	}

	public void showPlayhavenList() {
		// Uses the same threading rule as showPlayhaven, but with the more_games placement.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			((Activity)this.mContext).runOnUiThread(new Runnable() {
				public void run() {
					sendRequest(PlayhavenHandler.this, "more_games");
				}
			});
		} else {
			sendRequest(this, "more_games");
		}
	}

	public void willDisplayContent(PHPublisherContentRequest request, PHContent content) {
		Log.d(TAG, "PlayhavenHandler:willDisplayContent...");
	}

	public void willGetContent(PHPublisherContentRequest request) {
		Log.d(TAG, "PlayhavenHandler:Will get content...");
	}
}
