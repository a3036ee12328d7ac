/*
 * Drives each service call the game makes through MyLib and HydraNetwork, and checks what it
 * causes in the app: dialogs, started intents, views, preferences, log lines, and static fields of
 * the library classes. Calls go through fromGame, which runs them on the GL thread, waits for them
 * to return, then drains the main looper so posted UI work is done before assertions. Shadows of
 * ConnectivityManager and TelephonyManager set the network and phone state, and HTTP calls go to
 * HttpServer instances on this machine. Ads show as AlertDialogs whose title names the ad source.
 */
package com.dradavex.hamsterfree;

import static com.dradavex.hamsterfree.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.dradavex.hydra.BBBWebView;
import com.dradavex.hydra.HydraGame;
import com.dradavex.hydra.HydraNetwork;
import com.openfeint.api.resource.Leaderboard;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each call the native game makes into MyLib and HydraNetwork, to its result in the app. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    GameHarness game;
    MyActivity activity;

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
        activity = game.activity;
    }

    @After
    public void tearDown() throws Exception {
        game.close();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs on the GL thread, as the game calls, then lets the UI thread catch up. */
    void fromGame(Runnable call) throws Exception {
        // done is only a lock; ran[0] is written and read under it, so the test thread sees the GL
        // thread's write.
        Object done = new Object();
        boolean[] ran = {false};
        game.onGlThread(() -> {
            // If call throws, ran[0] stays false and the wait below fails after ten seconds.
            call.run();
            synchronized (done) {
                ran[0] = true;
            }
        });
        await(() -> {
            synchronized (done) {
                return ran[0];
            }
        });
        // The idle runs after the call has returned, so anything the call posted to the UI thread
        // has run by the time fromGame returns.
        idle();
    }

    AlertDialog latestAd() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dialog after it is dismissed, so only one that is
        // showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    String adTitle() {
        AlertDialog ad = latestAd();
        return ad == null ? null : shadowOf(ad).getTitle().toString();
    }

    void closeAd() {
        // The positive button closes the ad; this throws if no dialog is showing.
        latestAd().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void offline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes connection checks see no connection for the rest of the
        // test.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    Intent nextStarted() {
        // Each call takes one started intent off the app's record and returns null when none is
        // left, so a test reads each intent once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void adWhirlBannerAndCustomEvents() throws Exception {
        // Before createAdWhirl, neither interstitial shows a dialog.
        activity.innerActiveInterstitial();
        activity.greystripeInterstitial();
        assertNull(latestAd());

        fromGame(() -> game.lib().createAdWhirl("key"));
        AdWhirlLayout banner = (AdWhirlLayout) ((ViewGroup) activity.findViewById(R.id.layout_main)).getChildAt(1);
        // The banner is centred across the top of layout_main and stays hidden until
        // showAdWhirl(true).
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        fromGame(() -> game.lib().showAdWhirl(true));
        assertEquals(View.VISIBLE, banner.getVisibility());
        fromGame(() -> game.lib().showAdWhirl(false));
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // Each interstitial shows a dialog titled with its source, closed before the next one is
        // opened.
        activity.innerActiveInterstitial();
        assertEquals("InnerActive", adTitle());
        closeAd();
        activity.greystripeInterstitial();
        assertEquals("Greystripe", adTitle());
        closeAd();
        // Once the activity is finishing, an interstitial shows nothing and the banner's
        // nextRation is null.
        activity.finish();
        activity.innerActiveInterstitial();
        assertNull(latestAd());
        assertNull(banner.nextRation);
    }

    @Test
    public void greystripeSaysWhetherAnAdShowed() throws Exception {
        boolean[] shown = new boolean[1];
        // showGreystripeAds returns true when it shows its dialog and false once the activity is
        // finishing.
        fromGame(() -> shown[0] = game.lib().showGreystripeAds());
        assertTrue(shown[0]);
        assertEquals("Greystripe", adTitle());
        activity.finish();
        assertFalse(game.lib().showGreystripeAds());
    }

    @Test
    public void flurrySessionsEventsAndOffers() throws Exception {
        // FlurryAgent's static sessions counter is 1 while the game runs. Pausing and stopping the
        // game brings it to 0, as checked further down.
        assertEquals(1, (int) ReflectionHelpers.getStaticField(com.flurry.android.FlurryAgent.class, "sessions"));
        fromGame(() -> game.lib().logFlurryEvent("Launch Game", "version", "1.0"));
        List<String> events = ReflectionHelpers.getStaticField(com.flurry.android.FlurryAgent.class, "events");
        // The last logged event shows the version parameter recorded as hamster.free, not the 1.0
        // the game passed.
        assertEquals("Launch Game {version=hamster.free}", events.get(events.size() - 1));

        boolean[] has = new boolean[1];
        fromGame(() -> has[0] = game.lib().hasFlurryOffer("pause_menu"));
        assertTrue(has[0]);
        // The offer picked for pause_menu is named More Games.
        assertEquals("More Games", MyActivity.getOfferForSingleFlurry().getName());
        fromGame(() -> game.lib().showFlurryOffer("offer", "pause_menu"));
        Intent single = nextStarted();
        assertEquals(SingleFlurryActivity.class.getName(), single.getComponent().getClassName());
        // Turned, the screen is rebuilt and still up; its Close button closes it.
        ActivityController<SingleFlurryActivity> offer = Robolectric.buildActivity(SingleFlurryActivity.class, single).setup().recreate();
        // Recreating the screen must not count as closing it. setAppcirleClosed() is logged once
        // by the time the screen is destroyed after its Close button, child 3 of the content root,
        // is clicked.
        assertEquals(0, count("setAppcirleClosed()"));
        ((ViewGroup) ((ViewGroup) offer.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3).performClick();
        offer.pause().stop().destroy();
        assertEquals(1, count("setAppcirleClosed()"));

        fromGame(() -> game.lib().showFlurryOfferList("list", "pause_menu"));
        Intent list = nextStarted();
        // The list intent carries the placement as the third entry of its key string array.
        assertEquals("pause_menu", list.getStringArrayExtra("key")[2]);
        ActivityController<FlurryActivity> offers = Robolectric.buildActivity(FlurryActivity.class, list).setup().recreate();
        assertEquals(0, count("setOfferListClosed()"));
        // The recreate logs nothing; back and destroy log setOfferListClosed() once.
        offers.get().onBackPressed();
        offers.pause().stop().destroy();
        assertEquals(1, count("setOfferListClosed()"));

        offline();
        fromGame(() -> game.lib().showFlurryOfferList("list", "pause_menu"));
        // Offline, the offer list shows a toast and starts no activity.
        assertEquals("Internet connection unavailable", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        game.controller.pause().stop();
        assertEquals(0, (int) ReflectionHelpers.getStaticField(com.flurry.android.FlurryAgent.class, "sessions"));
        // Start and resume bring the activity back, so tearDown's pause, stop and destroy run from
        // the resumed state.
        game.controller.start().resume();
    }

    @Test
    public void inmobiLoadsShowsAndTellsWhenClosed() throws Exception {
        // hasInmobiAd is true after a load and false once the ad has been shown; closing the
        // dialog logs setInmobiClosed().
        assertFalse(game.lib().hasInmobiAd());
        fromGame(() -> game.lib().loadInmobiAd());
        assertTrue(game.lib().hasInmobiAd());
        fromGame(() -> game.lib().showInmobiAd());
        assertEquals("InMobi", adTitle());
        assertFalse(game.lib().hasInmobiAd());
        closeAd();
        awaitNative("setInmobiClosed()");
    }

    @Test
    public void radiumOneScreenTellsWhenClosed() throws Exception {
        fromGame(() -> game.lib().showRadiumOne());
        Intent intent = nextStarted();
        assertEquals(RadiumPublisher.class.getName(), intent.getComponent().getClassName());
        // recreate checks that a turn logs nothing; child 1 of the screen closes it, and destroy
        // then logs setRadiumClosed() once.
        ActivityController<RadiumPublisher> radium = Robolectric.buildActivity(RadiumPublisher.class, intent).setup().recreate();
        assertEquals(0, count("setRadiumClosed()"));
        ViewGroup screen = (ViewGroup) ((ViewGroup) radium.get().findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(1).performClick();
        assertTrue(radium.get().isFinishing());
        radium.pause().stop().destroy();
        assertEquals(1, count("setRadiumClosed()"));
    }

    @Test
    public void appssavvyChecksWhereAndRunsTheAdRestoringVolume() throws Exception {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With a GSM phone and a ready SIM, the SIM country decides: us is supported and ca is
        // not. With no phone radio the answer here is true, and the next test covers how that case
        // goes by locale.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimCountryIso("us");
        assertTrue(game.lib().supportsAppssavvy());
        shadowOf(tm).setSimCountryIso("ca");
        assertFalse(game.lib().supportsAppssavvy());
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(game.lib().supportsAppssavvy());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Music volume is 7 before the ad and the ad mutes the stream. The change to 2 made during
        // the ad does not last: after closing, the volume is back to 7 and the stream is unmuted.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        fromGame(() -> game.lib().showAppssavvyAd("site42"));
        idle();
        assertEquals("AppsSavvy site42", adTitle());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // The neutral button starts an intent for the site's page. The ad may or may not still be
        // up afterwards, so it is closed only if it is showing.
        latestAd().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("http://ads.example/appssavvy/site42", nextStarted().getDataString());
        if (latestAd() != null) closeAd();
        // setAppssavvyClosed() is logged once the ad is gone, and the volume is checked only after
        // that.
        awaitNative("setAppssavvyClosed()");
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        offline();
        // Offline, the ad is replaced by a toast.
        fromGame(() -> game.lib().showAppssavvyAd("site42"));
        assertEquals("Internet connection unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appssavvyWithoutSimGoesByLocaleAndNeedsASmallScreen() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // setQualifiers changes the app's locale and screen size: fr-rFR fails, en-rUS passes, and
        // a w800dp-h1280dp screen fails.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertFalse(game.lib().supportsAppssavvy());
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertTrue(game.lib().supportsAppssavvy());
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        assertFalse(game.lib().supportsAppssavvy());
    }

    @Test
    public void millennialMediaAdViewIsMadeOnceAndAsksForAds() throws Exception {
        game.lib().showMillennialMedia();
        // Before initMillennialMedia, showMillennialMedia only logs under libhamster.
        assertTrue(ShadowLog.getLogsForTag("libhamster").stream().anyMatch(l -> l.msg.equals("Millennial media not initialized ...")));
        fromGame(() -> game.lib().initMillennialMedia("apid"));
        Object adView = ReflectionHelpers.getField(game.lib(), "interAdView");
        fromGame(() -> game.lib().initMillennialMedia("other"));
        // A second init keeps the interAdView made by the first and ignores its new argument.
        assertSame(adView, ReflectionHelpers.getField(game.lib(), "interAdView"));
        fromGame(() -> game.lib().showMillennialMedia());
        idle();
        assertEquals("Millennial Media", adTitle());
    }

    @Test
    public void houseAdLoadsWithRetriesShowsAndGoes() throws Exception {
        fromGame(() -> game.lib().loadAd(2));
        // BBBAdView keeps the ad WebView in the static field sView, read by reflection; it is read
        // again after the second loadAd.
        WebView ad = ReflectionHelpers.getStaticField(BBBAdView.class, "sView");
        String url = activity.getString(R.string.house_ad_url);
        assertEquals(url, shadowOf(ad).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(ad).getWebViewClient();
        // With loadAd(2), one error followed by two finished pages still ends with
        // setAndroidAdLoaded(1).
        client.onReceivedError(ad, -2, "offline", url);
        client.onPageFinished(ad, url);
        client.onPageFinished(ad, url);
        awaitNative("setAndroidAdLoaded(1)");
        fromGame(() -> game.lib().showAd());
        // showAd adds the WebView to MyLayout; destroyAd detaches it and logs
        // setAndroidAdLoaded(0).
        assertSame(game.layout, ad.getParent());
        fromGame(() -> game.lib().destroyAd());
        assertNull(ad.getParent());
        awaitNative("setAndroidAdLoaded(0)");

        // Clearing the log means the wait below can only match the second load's result.
        ShadowLog.clear();
        fromGame(() -> game.lib().loadAd(1));
        ad = ReflectionHelpers.getStaticField(BBBAdView.class, "sView");
        // With loadAd(1), one error followed by one finished page ends with setAndroidAdLoaded(0).
        shadowOf(ad).getWebViewClient().onReceivedError(ad, -2, "offline", url);
        shadowOf(ad).getWebViewClient().onPageFinished(ad, url);
        awaitNative("setAndroidAdLoaded(0)");
    }

    @Test
    public void openFeintKeepsProgressAndScores() throws Exception {
        // An achievement at 50 stays locked and reads back 50; at 100 it is unlocked.
        game.lib().setOFAchievement(3, 50f);
        assertFalse(game.lib().isOFAchievementUnlocked(3));
        assertEquals(50f, game.lib().getOFAchievement(3), 0.001f);
        game.lib().setOFAchievement(3, 100f);
        assertTrue(game.lib().isOFAchievementUnlocked(3));
        game.lib().setOFLeaderboard(7, 1200);
        // Leaderboard keeps submitted scores in a static map keyed by the leaderboard id as a
        // string.
        Map<String, List<Long>> scores = ReflectionHelpers.getStaticField(Leaderboard.class, "sScores");
        assertEquals(List.of(1200L), scores.get("7"));
        game.lib().showOFLeaderboard(7);
        game.lib().showOFDashboard();
        String log = ShadowLog.getLogsForTag("OpenFeint").toString();
        // Both dashboard calls only log under OpenFeint.
        assertTrue(log, log.contains("Dashboard opened: leaderboard 7") && log.contains("Dashboard opened: dashboard"));
    }

    @Test
    public void twitterSignsInFollowsAndPostsThroughAStandInOnThisMachine() throws Exception {
        // Before the server on port 18765 starts, the follow logs followTwitterAcct(0).
        fromGame(() -> game.lib().followUsOnTwitter("big_blue_bubble", "Playing!"));
        awaitNative("followTwitterAcct(0)");

        // A fixed port, because the authorize URL checked below names 18765; the test fails if the
        // port is taken.
        HttpServer twitter = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        String user = "{\"id\":1,\"screen_name\":\"big_blue_bubble\",\"name\":\"BBB\",\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\"}";
        twitter.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            calls.add(path + (query == null ? "" : "?" + query));
            // Answers by path. The request-token and access-token steps get form-encoded tokens,
            // and friendship calls get the user JSON. Any other path gets a status JSON holding
            // that user.
            String body = path.endsWith("request_token") ? "oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true"
                    : path.endsWith("access_token") ? "oauth_token=at&oauth_token_secret=as&user_id=9&screen_name=player"
                    : path.contains("friendships") ? user
                    : "{\"id\":2,\"text\":\"Playing!\",\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\",\"user\":" + user + "}";
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        twitter.start();
        try {
            fromGame(() -> game.lib().followUsOnTwitter("big_blue_bubble", "Playing!"));
            // Polls started intents until one appears; it must open the authorize page with the
            // request token rt.
            await(() -> {
                Intent next = nextStarted();
                if (next == null) return false;
                assertEquals("http://127.0.0.1:18765/oauth/authorize?oauth_token=rt", next.getDataString());
                return true;
            });
            Intent callback = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("hamster-twitter://callback?oauth_token=rt&oauth_verifier=v1"));
            // Delivering the callback with its verifier to TwitterSignInActivity finishes sign-in.
            // That activity then starts MyActivity and the follow and post calls go to the server.
            Robolectric.buildActivity(com.dradavex.hydratwitter.TwitterSignInActivity.class, callback).setup();
            assertEquals(MyActivity.class.getName(), nextStarted().getComponent().getClassName());
            awaitNative("followTwitterAcct(1)");
            // The call log is in the message, to show which requests arrived when one is missing.
            assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("/1.1/friendships/create.json")));
            assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("/1.1/statuses/update.json")));
        } finally {
            // The server stops even when an assertion fails, so the fixed port is freed.
            twitter.stop(0);
        }
    }

    @Test
    public void tapjoyPointsReachGameAndPlayhavenShowsContent() throws Exception {
        HydraNetwork network = HydraNetwork.getInstance();
        fromGame(() -> network.initTapjoy("app", "secret"));
        // initTapjoy reports a balance of 0 points to the game.
        awaitNative("gotTapjoyPoints(0)");
        fromGame(() -> network.showTapjoyOffer());
        assertEquals("Tapjoy featured app", adTitle());
        closeAd();
        fromGame(() -> network.showTapjoyOfferList());
        assertEquals("Tapjoy offers", adTitle());
        closeAd();

        fromGame(() -> network.initPlayhaven("token", "secret"));
        fromGame(() -> network.showPlayhaven());
        assertEquals("PlayHaven game_launch", adTitle());
        closeAd();
        fromGame(() -> network.showPlayhavenList());
        assertEquals("PlayHaven more_games", adTitle());
        String log = ShadowLog.getLogsForTag("PlayhavenHandler").toString();
        // PlayhavenHandler logs both the display of content and its dismissal.
        assertTrue(log, log.contains("didDisplayContent") && log.contains("User dismissed request"));

        // One ANDROID_ID value turns hasPlayhaven off and another turns it on, so the answer
        // depends on the ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertFalse(network.hasPlayhaven());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
        assertTrue(network.hasPlayhaven());
    }

    @Test
    public void moreGamesPageClosesOnCloseadAndOpensOtherLinks() throws Exception {
        // launchAmaGMG and showBBBMoreGames both start BBBWebView.
        fromGame(() -> game.lib().launchAmaGMG());
        assertEquals(BBBWebView.class.getName(), nextStarted().getComponent().getClassName());
        HydraNetwork.getInstance().showBBBMoreGames();
        Intent intent = nextStarted();
        BBBWebView page = Robolectric.buildActivity(BBBWebView.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // An ordinary link is handed to another activity: the call returns true and the page stays
        // open.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://games.example/game"));
        assertEquals("http://games.example/game", nextStarted().getDataString());
        assertFalse(page.isFinishing());
        // A closead URL finishes the page.
        client.shouldOverrideUrlLoading(web, "closead://now");
        assertTrue(page.isFinishing());
    }

    @Test
    public void platformCalls() throws Exception {
        MyLib lib = game.lib();
        lib.launchWebPage("http://games.example/");
        assertEquals("http://games.example/", nextStarted().getDataString());
        lib.sendEmail("a@games.example", "Hi", "Text");
        // sendEmail starts a chooser whose EXTRA_INTENT holds the mail intent with the subject.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        lib.launchMusicPicker();
        // The music picker is started for a result with request code 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        lib.launchToshAppPlace();
        // launchToshAppPlace opens an appplace URI and finishes the activity.
        assertEquals("appplace", nextStarted().getData().getScheme());
        assertTrue(activity.isFinishing());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showKeyboard(true) returns true and shows the soft input; false hides it.
        assertTrue(lib.showKeyboard(true));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        lib.showKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // getUUID returns the same value on each call.
        assertEquals(lib.getUUID(), lib.getUUID());
        assertEquals("1.0", lib.getVersion());
        // eng is the three-letter language code of the default en-US locale.
        assertEquals("eng", lib.GetCurrentLocaleLang());
        assertEquals(activity.getFilesDir().getAbsolutePath(), lib.GetFilePath());
        assertEquals(activity.getApplicationInfo().sourceDir, lib.getApkPath());
        // Robolectric's default screen gives 160 dpi and orientation 0.
        assertEquals(160f, lib.getScreenDPI(), 0.5f);
        assertEquals(0, lib.getScreenOrientation());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), lib.getYear());
        // md5 returns the lower-case hex string of the MD5 digest.
        assertEquals("5d41402abc4b2a76b9719d911017c592", HydraGame.md5("hello"));
        assertFalse(HydraGame.isXperiaPlay());
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // isValidSimPhone needs a GSM phone with a ready SIM: an absent SIM gives false.
        assertFalse(lib.isValidSimPhone());
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(lib.isValidSimPhone());
        assertTrue(lib.checkInternetConnection());
        File nested = new File(activity.getFilesDir(), "saves/slot1/game.dat");
        // createParentDirs makes both missing directories above the file, saves and slot1, but not
        // the file.
        assertTrue(lib.createParentDirs(nested.getPath()));
        assertTrue(nested.getParentFile().isDirectory());
        lib.printHeapInfo();
        assertTrue(ShadowLog.getLogsForTag("libhamster").stream().anyMatch(l -> l.msg.startsWith("*** Total Heap")));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A 1300-byte body with a 7 only in its last byte shows runUrl returns every byte, not
            // only the first part.
            byte[] body = new byte[1300];
            body[1299] = 7;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            byte[] bytes = lib.runUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/save");
            assertEquals(1300, bytes.length);
            assertEquals(7, bytes[1299]);
        } finally {
            server.stop(0);
        }
        // A string that is not a URL gives null rather than an exception.
        assertNull(lib.runUrl("not a url"));

        // closeProgram finishes the activity.
        lib.closeProgram();
        assertTrue(activity.isFinishing());
    }
}
