/*
 * Test support for the ads SDK, in four steps that tests take in order. First, reset puts the
 * static fields of Ads, Analytics and HostAudioTracker back to fixed values. Next, playback and
 * write drop files into the cache-based data directory. Then start calls Ads.init and blocks on
 * the worker's lock until loading is done. Last, await and py let a test poll for worker results
 * or query the running interpreter. Files must be written before start, so they are in place when
 * Ads.init runs.
 */
package com.brirevex.ads;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Puts the SDK's static state back between tests, and starts it as the app does. */
public class SdkHarness {

    /** Stops the worker and forgets what an earlier test started. */
    public static void reset() {
        // Quitting the handler's looper stops the previous test's worker before its fields are
        // cleared, so a leftover thread does not keep running into the next test.
        if (Ads.mHandler != null) Ads.mHandler.getLooper().quit();
        if (Ads.mMiniPython != null) Ads.mMiniPython.clear();
        Ads.mHandler = null;
        Ads.mApp = null;
        Ads.mMiniPython = null;
        // A fresh semaphore with one permit, so a permit still held by a stopped worker cannot
        // make start() wait forever.
        Ads.mMPOutsideLock = new Semaphore(1);
        Ads.mMiniPythonEpoch = 0;
        Ads.mAppVisible = Ads.Visibility.Invisible;
        Ads.mSessionMessages.clear();
        Ads.mLastStateReport = false;
        Ads.mAccumulatedSessionTime = 0;
        Ads.mCurrentInteractivityStart = 0;
        Ads.mSponsoredNotification = null;
        Ads.mPersistentNotification = null;
        Ads.mGestures = null;
        Ads.mEventListener = null;
        Ads.mPlayer = null;
        // The delays are in seconds: UpdatesTest idles Duration.ofSeconds(UPDATE_RETRY + 1) to
        // pass one retry. Here 60 * 15 gives 900 seconds between retries and 3600 * 24 gives one
        // day between checks.
        Ads.UPDATE_JSON_URL = "https://updates.example/updates/%(package)/%(filename)";
        Ads.INITIAL_UPDATE_DELAY = 120;
        Ads.JSON_UPDATE_CHECK = 3600 * 24;
        Ads.UPDATE_RETRY = 60 * 15;
        Ads.SHAKE_THRESHOLD = 400;
        Ads.LOWERED_VOLUME = 50;
        Analytics.GOOGLE_ANALYTICS_ENABLED = false;
        HostAudioTracker.mMediaPlayers.clear();
        HostAudioTracker.mCurrentVolume = 100;
    }

    /** The SDK's data directory, where downloads and the config override live. */
    public static File dataDir() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "brirevex");
        // mkdirs returns false when the directory already exists; the result is ignored, so every
        // call returns the same directory.
        dir.mkdirs();
        return dir;
    }

    /** A playback in the data directory, which Ads loads instead of the built-in one. */
    public static void playback(String code) throws IOException {
        // The ads module import is put first so that test snippets can call ads functions without
        // importing it themselves.
        write(new File(dataDir(), "playback.jmp"), "import ads\n" + code);
    }

    public static void write(File file, String text) throws IOException {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    /** Ads.init, then waits until the worker has loaded the playback. */
    public static void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Ads.init(app);
        // The worker holds mMPOutsideLock while it loads the playback. Getting the permit within
        // 60 seconds shows loading has finished, and giving it straight back leaves the lock free
        // for the SDK.
        assertTrue(Ads.mMPOutsideLock.tryAcquire(60, TimeUnit.SECONDS));
        Ads.mMPOutsideLock.release();
    }

    /** Waits up to ten seconds for a condition that the worker thread makes true. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms. Once ten seconds pass with the condition still false, the assertion
        // fails the test. A condition that throws ends the wait with that exception.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Evaluates a Python expression in the running playback. */
    public static Object py(String expression) {
        // MiniPython.toJava turns the interpreter's result into a Java value, so tests compare
        // against Java values such as true or 1.
        return MiniPython.toJava(Ads.mMiniPython.mInterpreter.eval(expression));
    }
}
