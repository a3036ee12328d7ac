/*
 * Builds MyActivity through Robolectric after clearing the SDK statics and the log, then finds the
 * game view and its renderer. Robolectric never creates a GL surface, so the harness drives the
 * renderer's surface and frame callbacks itself through the view's event queue. Native calls
 * appear as log lines under the tag hamster; awaitNative and count read them through ShadowLog.
 * The constructor blocks until initGL() is logged, and close() blocks until kill() is.
 */
package com.dradavex.hamsterfree;

import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import com.brirevex.ads.SdkHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game screen as the app does, and plays the GL surface's part, which Robolectric lacks. */
public class GameHarness {
    public final ActivityController<MyActivity> controller;
    public final MyActivity activity;
    public final MyLayout layout;
    public final MyGLView view;
    public final MyRenderer renderer;

    public GameHarness() throws Exception {
        // Reset runs before the activity is built, so the SDK it starts sees fresh static state.
        // Clearing the log makes nativeLines begin with this game.
        SdkHarness.reset();
        ShadowLog.clear();
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
        // MyLayout is the first child of layout_main; tests find the ad banner as the second
        // child.
        layout = (MyLayout) ((RelativeLayout) activity.findViewById(R.id.layout_main)).getChildAt(0);
        view = layout.getGameView();
        renderer = view.getRenderer();
        // Surface creation must come before the size change, as on a device. The GL arguments are
        // null because no GL context exists.
        onGlThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        });
        awaitNative("initGL()");
    }

    /** Closes the screen, which kills the game. */
    public void close() throws Exception {
        controller.pause().stop().destroy();
        awaitNative("kill()");
    }

    public MyLib lib() {
        return MyLib.getInstance();
    }

    /** Runs on the GL thread, as the game's own calls do. */
    public void onGlThread(Runnable r) {
        // queueEvent runs r later on the view's GL thread and returns at once; use awaitNative or
        // a flag to know when r has run.
        view.queueEvent(r);
    }

    public void frames(int count) {
        // Each frame is its own queued event, so frames run in order on the GL thread after
        // anything queued earlier.
        for (int i = 0; i < count; i++) onGlThread(() -> renderer.onDrawFrame(null));
    }

    /** The lines the native game's stand-in printed since the start. */
    public static List<String> nativeLines() {
        List<String> lines = new ArrayList<>();
        // Logs for a tag come back in the order they were written, so index 0 is the first native
        // call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("hamster")) lines.add(item.msg);
        return lines;
    }

    /** How many times the native game's stand-in printed the line. */
    public static int count(String line) {
        return (int) nativeLines().stream().filter(line::equals).count();
    }

    public static void awaitNative(String line) throws Exception {
        await(() -> nativeLines().contains(line));
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The failure message lists everything the game logged, to show how far it got.
            assertTrue("timed out; the game saw " + nativeLines(), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
