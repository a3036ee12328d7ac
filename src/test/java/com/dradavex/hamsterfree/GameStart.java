/*
 * Walks through the real launch. It builds SplashActivity, lets three seconds of main-looper time
 * pass, then builds MyActivity from the intent the splash started, so anything the splash put in
 * that intent reaches the game. On the GL thread it sets up the surface and draws three frames,
 * waits for tick() 3, and shows the banner when ads are enabled. Finally it prints both screens'
 * view trees and the hamster log lines, and saves a PNG of the window. NATIVE graphics mode makes
 * Robolectric draw real pixels, which the PNG needs.
 */
package com.dradavex.hamsterfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirevex.ads.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): launches the app in Robolectric from its launcher, SplashActivity, on to
 * MyActivity, plays the GL surface's part, and prints what the screen shows and what reached the
 * native game. Not part of the test run; run it with -Dtest=GameStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {

    @Test
    public void start() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        show("Splash", splash.get());
        // If the splash has started no activity after three seconds, next is null and the print
        // below throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        System.out.println("Splash finished: " + splash.get().isFinishing() + ", started " + next.getComponent().getClassName());

        // Passing next instead of a new intent keeps any extras the splash added.
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class, next).setup();
        MyActivity activity = controller.get();
        MyGLView view = ((MyLayout) ((ViewGroup) activity.findViewById(R.id.layout_main)).getChildAt(0)).getGameView();
        MyRenderer renderer = view.getRenderer();
        view.queueEvent(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            // Setup and all three frames go in one queued event, so they run back to back in this
            // order.
            for (int i = 0; i < 3; i++) renderer.onDrawFrame(null);
        });
        GameHarness.awaitNative("tick() 3");
        // What the game does first while it is not bought: its banner.
        if (MyLib.getInstance().adWhirlEnabled()) {
            // The same order the game uses: create, run what that posted to the UI thread, then
            // show.
            MyLib.getInstance().createAdWhirl("ADWHIRL_KEY");
            shadowOf(Looper.getMainLooper()).idle();
            MyLib.getInstance().showAdWhirl(true);
        }
        // Runs the work showAdWhirl posted, so the dump below sees the banner's final state.
        shadowOf(Looper.getMainLooper()).idle();
        show("Game", activity);

        System.out.println("\nWhat reached the native game:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("hamster")) System.out.println("  " + item.msg);
        png(activity, new File("target/screen.png"));
    }

    static void show(String title, Activity activity) {
        System.out.println("\n" + title + " screen (" + activity.getClass().getSimpleName() + "):");
        dump(activity.getWindow().getDecorView(), "  ");
        // Only the latest dialog is printed, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  Dialog:");
            dump(dialog.getWindow().getDecorView(), "    ");
        }
    }

    static void dump(View view, String indent) {
        // GONE views and their children are skipped, as they take no space; INVISIBLE views are
        // still printed and marked.
        if (view.getVisibility() == View.GONE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + " at (" + view.getLeft() + ", " + view.getTop() + ")"
                + (view.getVisibility() == View.INVISIBLE ? " invisible" : "") + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ");
        }
    }

    static void png(Activity activity, File file) {
        try {
            View root = activity.getWindow().getDecorView();
            // Draws the decor view at its laid-out size. A width or height of 0 makes createBitmap
            // throw, and the catch turns that into a printed line.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("\nScreen drawn to " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("\nRobolectric could not draw the screen: " + e);
        }
    }
}
