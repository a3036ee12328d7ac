/*
 * Tests the game screen through GameHarness; each test gets a fresh game whose surface has already
 * started. Tests drive it from the test thread, the GL thread or the main looper, then check
 * native log lines, views, dialogs and preferences. Calls queued on the GL thread finish later, so
 * their results are polled with await. Work posted to the UI thread runs only when idle() drains
 * the paused main looper.
 */
package com.dradavex.hamsterfree;

import static com.dradavex.hamsterfree.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    GameHarness game;

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
    }

    @After
    public void tearDown() throws Exception {
        // The paid answer is set back to false before closing, so a test that set it to true
        // cannot pass it on to the next test.
        BillingService.answerPaid(false);
        game.close();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a MotionEvent with one pointer per x, y pair, ids 0 to n-1 in order. Integer division
     * drops an odd last value. Example: (ACTION_MOVE, 15, 25, 100, 200) gives two pointers, at
     * (15, 25) and (100, 200).
     */
    static MotionEvent pointers(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, precision is 1 on both axes, and meta state, buttons,
        // device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void gameViewKeeps320By480BelowAdStripUntilUnlocked() {
        // While locked, the view sits 52 px down and 20 px in at 279 by 418. Unlocked, it is 313
        // by 470 at (3, 0). Both sizes are within a pixel of the 2:3 shape of 320 by 480.
        assertEquals(52, game.view.getTop());
        assertEquals(418, game.view.getHeight());
        assertEquals(279, game.view.getWidth());
        assertEquals(20, game.view.getLeft());
        game.activity.setUnlocked(true);
        // The new layout takes effect only after the posted work runs.
        idle();
        assertEquals(313, game.view.getWidth());
        assertEquals(470, game.view.getHeight());
        assertEquals(3, game.view.getLeft());
        assertEquals(0, game.view.getTop());
    }

    @Test
    public void surfaceStartsGameAndFramesTickUntilExit() throws Exception {
        assertTrue(nativeLines().get(0).startsWith("HydraGame.init()"));
        // The init arguments, the files directory followed by the four numbers, are checked as one
        // exact string.
        assertTrue(nativeLines().toString().contains("init(" + game.activity.getFilesDir() + ", 22050, 8, 320, 480)"));
        assertTrue(game.lib().isJniInititalized());
        game.frames(2);
        awaitNative("tick() 2");
        // After exit, two more frames and one direct tick add only one tick in all: tick() 3
        // appears and tick() 4 never does.
        shadowOf(game.activity).clickMenuItem(MyActivity.MENU_ID_EXIT);
        assertTrue(game.activity.isFinishing());
        game.frames(2);
        game.onGlThread(() -> game.lib().tick());
        awaitNative("tick() 3");
        assertEquals(0, count("tick() 4"));
    }

    @Test
    public void touchesReachGameWithPointerState() throws Exception {
        game.view.dispatchTouchEvent(pointers(MotionEvent.ACTION_DOWN, 10, 20));
        game.view.dispatchTouchEvent(pointers(MotionEvent.ACTION_MOVE, 15, 25));
        // The pointer index goes in the bits above ACTION_POINTER_INDEX_SHIFT; a 1 there marks the
        // second pointer, at (100, 200), as the one going down or up.
        game.view.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 15, 25, 100, 200));
        game.view.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 15, 25, 100, 200));
        game.view.dispatchTouchEvent(pointers(MotionEvent.ACTION_UP, 15, 25));
        awaitNative("touchUp(15, 25)");
        String seen = String.join("\n", nativeLines());
        // Each touch is preceded by a touchState line giving the pointer count and positions.
        // Before the last up, the state holds one pointer at (-1, -1) rather than at its last
        // position.
        assertTrue(seen, seen.contains(String.join("\n",
                "touchState(1: (10, 20))", "touchDown(10, 20)",
                "touchState(1: (15, 25))", "touchMove(15, 25)",
                "touchState(2: (15, 25) (100, 200))", "touchDown(100, 200)",
                "touchState(2: (15, 25) (100, 200))", "touchUp(100, 200)",
                "touchState(1: (-1, -1))", "touchUp(15, 25)")));
    }

    @Test
    public void pauseSourcesPauseTheGameAndResumeResumesIt() throws Exception {
        // Pausing the activity logs pause(1, 1), and resuming it logs pause(0, 0).
        game.controller.pause();
        awaitNative("pause(1, 1)");
        game.controller.resume();
        awaitNative("pause(0, 0)");
        // The menu, search, a low-battery broadcast and the exit prompt each log pause(1, 1)
        // again, making at least five with the first.
        game.activity.onPrepareOptionsMenu(null);
        game.activity.onSearchRequested();
        game.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // The broadcast is delivered only when the main looper idles.
        idle();
        game.activity.showDialog(MyActivity.DIALOG_EXIT_PROMPT_ID);
        await(() -> count("pause(1, 1)") >= 5);
    }

    @Test
    public void backAsksBeforeExitingAndNoGoesOnPlaying() throws Exception {
        game.activity.onBackPressed();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // No closes the prompt and keeps the game running; Resume from the menu also leaves it
        // running.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertFalse(game.activity.isFinishing());

        shadowOf(game.activity).clickMenuItem(MyActivity.MENU_ID_RESUME);
        assertFalse(game.activity.isFinishing());
        game.activity.onBackPressed();
        // The second back press must show the same dialog object, since its button is clicked
        // without fetching the dialog again.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.activity.isFinishing());
        // After Yes, a queued frame must not tick; the 200 ms sleep gives it time to run before
        // counting.
        game.frames(1);
        Thread.sleep(200);
        assertEquals(0, count("tick() 1"));
    }

    @Test
    public void noInternetNoSaveDialogShowsFromTheGame() throws Exception {
        // The call comes from the GL thread and the dialog appears through the UI thread, so each
        // poll first drains the looper.
        game.onGlThread(() -> game.lib().showNoInternetNoSaveMessage());
        await(() -> {
            idle();
            return ShadowDialog.getLatestDialog() != null;
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.activity.getString(R.string.connect_to_internet_or_no_save_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buyingUnlocksTheGameAndDropsTheAds() throws Exception {
        game.lib().createAdWhirl("key");
        idle();
        game.lib().showAdWhirl(true);
        idle();
        View banner = ((android.view.ViewGroup) game.activity.findViewById(R.id.layout_main)).getChildAt(1);
        assertEquals(View.VISIBLE, banner.getVisibility());

        game.onGlThread(() -> game.lib().buyTheDamnGame());
        // setAdFreePurchased(1) is logged before the purchase finishes, so the test next waits for
        // the brirevex.adShow preference to turn false.
        awaitNative("setAdFreePurchased(1)");
        // The rest of the purchase runs on after that, on the GL thread.
        await(() -> !PreferenceManager.getDefaultSharedPreferences(game.activity).getBoolean("brirevex.adShow", true));
        // Runs the UI work the purchase posted: the banner hides and the unlocked layout moves the
        // view to the top.
        idle();
        assertTrue(game.activity.isUnlocked());
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertTrue(game.lib().getAdFreePurchased());
        assertEquals(0, game.view.getTop());
    }

    @Test
    public void googleCheckoutReportsUnpaidThenPaidOnce() throws Exception {
        game.lib().initGoogleCheckout("hamster.unlock", 99);
        // Unpaid, the first init logs a purchaseResponse starting with 0 and ending with 1. After
        // answerPaid(true), the second init logs one starting with 1 and ending with 0. The third
        // finds the item already bought and adds no paid response.
        await(() -> nativeLines().stream().anyMatch(l -> l.startsWith("purchaseResponse(0, {") && l.endsWith(", 1)")));
        BillingService.answerPaid(true);
        game.lib().initGoogleCheckout("hamster.unlock", 99);
        await(() -> nativeLines().stream().anyMatch(l -> l.startsWith("purchaseResponse(1, {") && l.endsWith(", 0)")));
        assertTrue(game.lib().getAdFreePurchased());
        game.lib().initGoogleCheckout("hamster.unlock", 99);
        assertTrue(nativeLines().stream().anyMatch(l -> l.startsWith("itemAlreadyPurchased(") && l.endsWith(") = 1")));
        assertEquals(1, nativeLines().stream().filter(l -> l.startsWith("purchaseResponse(1")).count());
    }

    @Test
    public void soundAndMusicEndsReachTheGameOnItsThread() throws Exception {
        // Each write to the track sleeps data.length * 100 / 44100 ms, at least 1, so playing
        // takes real time. For example, 44100 bytes take 100 ms.
        ShadowAudioTrack.setMinBufferSize(1024);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                Thread.sleep(Math.max(1, data.length * 100L / 44100));
            } catch (InterruptedException e) {
            }
        });
        // Every media file reports a 1000 ms duration, so idling 1100 ms of looper time runs the
        // music past its end.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        int beep = game.lib().loadSound("sfx/beep.wav");
        int stream = game.lib().playSound(beep, 1f, false, 0f);
        // The stream id playSound returned is the one echoed in the finished message.
        awaitNative("sendMsgSoundFinished(" + stream + ")");
        game.lib().playMusic("music/theme.wav", 1);
        assertTrue(game.lib().isMusicPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        awaitNative("sendMsgMusicFinished()");
    }
}
