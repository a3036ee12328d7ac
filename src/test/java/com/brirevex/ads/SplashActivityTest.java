/*
 * Robolectric tests of SplashActivity's three paths: the built-in image splash, an HTML splash
 * named by a playback's get_splash, and no splash at all. Each test resets the SDK, may write a
 * playback, then builds the activity and advances the main looper's clock. It ends by checking
 * that the next started activity is Ads.REAL_LAUNCH_CLASS and that the splash is finishing.
 */
package com.brirevex.ads;

import static com.brirevex.ads.SdkHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * The splash's view is the first child of the content frame. getChildAt returns null when no
     * view was set, which the no-splash test relies on.
     */
    static View content(SplashActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Moves the clock of Robolectric's paused main looper forward, running any delayed posts that
     * fall due in that time.
     */
    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void assertLaunchedGame(SplashActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the game was not launched", next);
        assertEquals(Ads.REAL_LAUNCH_CLASS, next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void builtinImageSplashShowsForItsDurationAndWaitsWhilePaused() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        assertTrue(content(activity) instanceof ImageView);
        assertNotNull(((ImageView) content(activity)).getDrawable());

        // After 1000 ms nothing has launched. While paused, a further 2000 ms still launches
        // nothing. Then resume alone launches the game, with no more idling.
        idle(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause();
        idle(2000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.resume();
        assertLaunchedGame(activity);
    }

    @Test
    public void htmlSplashLoadsPageWithJavascriptInterface() throws Exception {
        playback("def on_start(): pass\ndef get_splash(): return {'type': 'html', 'media': 'splash.html', 'duration': 3}");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        WebView page = (WebView) content(activity);
        // The media value returned by get_splash is loaded from the brirevex folder of the app's
        // assets.
        assertEquals("file:///android_asset/brirevex/splash.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("Brirevex") instanceof SplashActivity.JSInterface);
        // The JavascriptInterface annotation is checked because WebView exposes only annotated
        // methods to page scripts on current Android versions.
        assertTrue(SplashActivity.JSInterface.class.getMethod("isWiredHeadsetOn").isAnnotationPresent(JavascriptInterface.class));
        // The playback gives a duration of 3, and idling 3000 ms is enough to launch the game.
        idle(3000);
        assertLaunchedGame(activity);
    }

    @Test
    public void withoutSplashTheGameStartsAtOnce() throws Exception {
        playback("def on_start(): pass");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without a splash, no content view is set. Idling runs anything onCreate posted before
        // the launch is checked.
        assertNull(content(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertLaunchedGame(activity);
    }
}
