/*
 * Hosts a full-screen WebView activity that loads a fixed games page and hands link handling to
 * BBBWebViewClient. A static reference to the live instance lets that client close the activity
 * from its callback. destroy is the single exit path: the back key, onBackPressed and the client
 * all call it, and it drops the WebView reference before finishing.
 */
package com.dradavex.hydra;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.brirevex.ads.MonitoredActivity;

public class BBBWebView extends MonitoredActivity {

	private WebView webview_;
	/**
	 * Set in onCreate, so getInstance returns the most recently created instance, or null if none
	 * has been created yet.
	 */
	private static BBBWebView mInstance = null;

	public static BBBWebView getInstance() {
		return mInstance;
	}

	@Override
	public void destroy() {
		Log.d("BBBWebView", "******DESTROY********");
		this.webview_ = null;

		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("BBBWebView", "******USER PRESSED BACK********");

			this.destroy();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		Log.d("BBBWebView", "******USER PRESSED BACK********");

		this.destroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("BBBWebView", "******ON CREATE********");
		// Set before super.onCreate so that HTTP connections opened afterwards in this process see
		// keep-alive turned off.
		System.setProperty("http.keepAlive", "false");
		super.onCreate(savedInstanceState);

		// Save a reference to this instance to shutdown from callback
		mInstance = this;
		this.webview_ = new WebView(this);

		setContentView(this.webview_);

		this.webview_.setWebViewClient(new BBBWebViewClient());

		this.webview_.loadUrl("http://www.games.example/ads/game_list_android/index.html");
	}
}
