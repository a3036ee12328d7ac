/*
 * Shows the splash described by Ads.getSplash, either an HTML asset in a WebView or an image
 * asset, for the given number of seconds. It then starts Ads.REAL_LAUNCH_CLASS and finishes
 * itself. chainLoad is the only launch path. It runs once and never while paused, so a timer that
 * fires while paused hands the launch to onResume. Without a splash, the delay is zero.
 */
package com.brirevex.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SplashActivity extends MonitoredActivity {

    boolean appingtonexperience = false;
    /**
     * Ensures the real activity is started at most once.
     */
    boolean loadednext = false;
    boolean paused = false;

    /**
     * Forwards the launching intent's data and extras to the real launch activity, finishing this
     * activity before starting it.
     */
    void chainLoad()
    {
        if (!loadednext && !paused) {
            loadednext = true;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(this, Ads.REAL_LAUNCH_CLASS);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.setData(getIntent().getData());
            intent.putExtras(getIntent());
            finish();
            startActivity(intent);
        }
    }

    /**
     * Exposed to the page's JavaScript under the name "Brirevex".
     */
    class JSInterface {

        /**
         * Callable from page script as Brirevex.isWiredHeadsetOn(); the annotation is what exposes
         * the method to JavaScript.
         */
        @JavascriptInterface
        public boolean isWiredHeadsetOn()
        {
            AudioManager audioManager = (AudioManager)Ads.mApp.getSystemService(Context.AUDIO_SERVICE);

            return Ads.mBCHandler.AM_isWiredHeadsetOn(audioManager);
        }
    }

     @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before getSplash, which reads state that Ads provides.
        Ads.init(this.getApplication());

        Map<String, Object> splash = Ads.getSplash();

        if (splash != null) {
            // make sure the audio levels for this run of the activity are controlled by the media stream
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            String type = (String)splash.get("type");
            // Any type other than "html" is treated as an image.
            if (type.equals("html")) {
                 WebView wv = new WebView(this);

                 wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                 wv.getSettings().setJavaScriptEnabled(true);
                 wv.setWebViewClient(new WebViewClient() {
                         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                         {
                             Log.e("Brirevex", String.format("SplashWeb error code %d description %s url %s",
                                                              errorCode, description, failingUrl));
                         }
                     });
                 wv.setWebChromeClient(new WebChromeClient() {
                         public void onConsoleMessage(String message, int lineno, String id)
                         {
                             Log.i("Brirevex", String.format("JS %s:%d: %s", id, lineno, message));
                         }
                     });

                 wv.addJavascriptInterface(new JSInterface(), "Brirevex");
                 // The media value is a path relative to the app's assets/brirevex folder.
                 wv.loadUrl("file:///android_asset/brirevex/" + splash.get("media"));
                 this.setContentView(wv);
            } else {
                ImageView iv = new ImageView(this);

                InputStream is = Ads.getAssetStream((String)splash.get("media"));
                // Drawable.createFromStream yields null if the stream cannot be decoded, leaving
                // the view empty.
                Drawable d = Drawable.createFromStream(is, null);
                if (is != null) try { is.close(); } catch (IOException e) { }

                iv.setImageDrawable(d);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                this.setContentView(iv);
            }
        }

        // Duration is in seconds and must be stored as an Integer.
        int duration = splash != null ? (Integer)splash.get("duration") : 0;

        // Posted to the main looper, so chainLoad runs on the UI thread after duration * 1000
        // milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run()
                {
                    chainLoad();
                }
            }, duration * 1000);
    }

     @Override
    public void onPause()
    {
        super.onPause();

        paused = true;
     }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only a resume that follows a pause retries the launch. The first resume after onCreate
        // does nothing, and the timer handles it.
        if (paused) {
            paused = false;
            chainLoad();
        }
     }
}
