package com.playhaven.src.publishersdk.content;

import android.app.Activity;

import com.playhaven.src.common.PHAPIRequest;

import org.json.JSONException;
import org.json.JSONObject;

import standin.PlaceholderAd;

/**
 * Stand-in for PlayHaven's content request (the service is not rebuilt): send() shows a
 * placeholder for the placement and walks the delegate through the calls of a request.
 */
public class PHPublisherContentRequest extends PHAPIRequest {

	public enum PHDismissType {
		ContentUnitTriggered, CloseButtonTriggered, ApplicationTriggered, NoContentTriggered
	}

	public interface PHPublisherContentRequestDelegate {
		void willGetContent(PHPublisherContentRequest request);
		void requestSucceeded(PHAPIRequest request, JSONObject response);
		void requestFailed(PHAPIRequest request, Exception e);
		void willDisplayContent(PHPublisherContentRequest request, PHContent content);
		void didDisplayContent(PHPublisherContentRequest request, PHContent content);
		void didDismissContent(PHPublisherContentRequest request, PHDismissType type);
		void didFail(PHPublisherContentRequest request, String error);
		void contentDidFail(PHPublisherContentRequest request, Exception e);
	}

	public PHPublisherContentRequestDelegate delegate;
	public String placement;
	private final Activity mActivity;
	private boolean mOverlayImmediately;

	public PHPublisherContentRequest(PHPublisherContentRequestDelegate delegate, Activity activity) {
		this.delegate = delegate;
		mActivity = activity;
	}

	public void setOverlayImmediately(boolean overlay) {
		mOverlayImmediately = overlay;
	}

	public void send() {
		delegate.willGetContent(this);
		JSONObject response = new JSONObject();
		try {
			response.put("placement", placement);
		} catch (JSONException e) {
			delegate.requestFailed(this, e);
			return;
		}
		delegate.requestSucceeded(this, response);
		PHContent content = new PHContent(placement);
		delegate.willDisplayContent(this, content);
		if (PlaceholderAd.show(mActivity, "PlayHaven " + placement, new Runnable() {
			@Override
			public void run() {
				delegate.didDismissContent(PHPublisherContentRequest.this, PHDismissType.CloseButtonTriggered);
			}
		})) delegate.didDisplayContent(this, content);
		else delegate.didFail(this, "No activity to show " + placement);
	}
}
