/*
 * Decides what happens to each link the hosted page navigates to. A closead scheme closes the
 * owning BBBWebView, and any other URL is handed to the system as a view intent rather than loaded
 * in place.
 */
package com.dradavex.hydra;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class BBBWebViewClient extends WebViewClient {

	public BBBWebViewClient() {
		Log.d("BBBWebViewClient", "BBBWebViewClient()");
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d("BBBWebViewClient", "Page has finished loading");
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Log.d("BBBWebViewClient", "Page has failed to load");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme().toLowerCase().equals("closead")) {
			Log.d("BBBWebViewClient", "closead");

			BBBWebView.getInstance().destroy();

			return false;
		} else {
			Log.d("BBBWebViewClient", "launch " + url);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(intent);
		}

		// Returning true tells the WebView not to load the URL itself, because another app now
		// handles it.
		return true;
	}
}
