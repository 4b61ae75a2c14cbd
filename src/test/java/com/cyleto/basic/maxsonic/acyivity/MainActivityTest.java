/*
 * Drives the remote-control screen by touch and counts the commands that reach ReceiverStandIn. A
 * tap sends one command, and only while linked. A held direction button repeats its H form until
 * release or cancel, while other buttons send once on release. The tests also cover hit testing on
 * the image's own pixels, the set and exit buttons, the two-second back rule, Bluetooth going off,
 * and handler message 1.
 */
package com.cyleto.basic.maxsonic.acyivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cyleto.basic.maxsonic.R;
import com.cyleto.basic.maxsonic.view.MenuViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends RemoteTestBase {
    private MainActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View button(int id) {
        return activity.findViewById(id);
    }

    private boolean tipPlayed() {
        // Reads the activity's private soundPool by reflection, so renaming that field breaks the
        // test.
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        return shadowOf(soundPool).wasResourcePlayed(R.raw.tips_vol);
    }

    @Test
    public void tapSendsItsCommandOnlyWhenConnected() throws Exception {
        tap(button(R.id.five));
        // Runs what the tap posted; without a link nothing is sent and no tip sound plays.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tipPlayed());

        connect();
        tap(button(R.id.five));
        tap(button(R.id.top));
        // top sends AT#19 and five sends AT#05, each once, and a tap made while linked also plays
        // the tip sound.
        waitFor(() -> received("AT#19") == 1);
        assertEquals(1, received("AT#05"));
        assertTrue(tipPlayed());

        // After disconnect the tap must add nothing; the sleep and idle give any late send time to
        // show up.
        AppContext.getInstance().bluetoothClient.disconnect();
        tap(button(R.id.five));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("AT#05"));
    }

    /** Past the long-press delay: 1600 ms on the looper's clock, over 1500 ms on the wall clock. */
    private static void hold() throws InterruptedException {
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    @Test
    public void heldDirectionRepeatsUntilReleaseOtherButtonsClickOnce() throws Exception {
        connect();
        View up = button(R.id.top);
        press(up);
        hold();
        // Three or more copies show that the hold repeats rather than sending once.
        waitFor(() -> received("AT#19H") >= 3);
        release(up);
        // The 50 ms wait lets a send already under way land before the count is taken; 300 ms
        // later the count must be unchanged.
        Thread.sleep(50);
        long sent = received("AT#19H");
        Thread.sleep(300);
        assertEquals(sent, received("AT#19H"));
        // A held direction sends only its H form and no plain command on release.
        assertEquals(0, received("AT#19"));

        View two = button(R.id.two);
        press(two);
        hold();
        Thread.sleep(200);
        // Held past the delay, a number button still sends nothing extra; it sends its plain
        // command once, on release.
        assertEquals(0, received("AT#02H"));
        release(two);
        waitFor(() -> received("AT#02") == 1);
        assertEquals(0, received("AT#02H"));
    }

    @Test
    public void lateReleaseOrCancelledHoldLeavesNothingRepeating() throws Exception {
        connect();
        View up = button(R.id.top);
        press(up);
        // 1550 ms passes the 1500 ms wall-clock delay, but the looper's 1600 ms task has not run
        // yet. The release lands between the two, and the task that runs afterwards must not start
        // a repeat.
        Thread.sleep(1550);
        release(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Thread.sleep(300);
        assertEquals(0, received("AT#19H"));

        press(up);
        hold();
        waitFor(() -> received("AT#19H") >= 1);
        // A cancel ends the repeat just as a release does, and must not send the plain command.
        touch(up, MotionEvent.ACTION_CANCEL);
        Thread.sleep(50);
        long sent = received("AT#19H");
        Thread.sleep(300);
        assertEquals(sent, received("AT#19H"));
        assertEquals(0, received("AT#19"));
    }

    /** An 80x60 image centred in a 200x100 view, opaque only in its left 20 columns. */
    @Test
    public void touchIsTestedOnTheCentredImagesOwnPixel() {
        Bitmap image = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 60; y++) image.setPixel(x, y, Color.BLUE);
        }
        MenuViewItem item = new MenuViewItem(activity);
        item.setNormalBitmap(image);
        item.layout(0, 0, 200, 100);
        // The image sits at (60, 20) in the view. x 75 is image column 15, inside the opaque 20
        // columns, so the view takes the touch; x 90 is column 30, transparent, so it does not.
        assertTrue(touch(item, MotionEvent.ACTION_DOWN, 75));
        assertFalse(touch(item, MotionEvent.ACTION_DOWN, 90));
    }

    @Test
    public void setOpensScanScreenAndExitGoesHome() {
        ShadowActivity screen = shadowOf(activity);
        tap(button(R.id.set));
        assertEquals(ScanAcitivity.class.getName(), nextScreen(activity));
        // Set opens the scan screen and keeps this one open.
        assertFalse(activity.isFinishing());

        tap(button(R.id.exit));
        assertTrue(startedHome(screen.getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        // The first back only shows exit_tip.
        assertEquals(activity.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        // 2.1 s later the window has passed, so this back counts as a new first one: a second
        // toast and no exit.
        activity.dispatchKeyEvent(back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(activity.isFinishing());

        Thread.sleep(1500);
        // This comes 1.5 s after that toast, within two seconds, so this back leaves.
        activity.dispatchKeyEvent(back);
        assertTrue(startedHome(shadowOf(activity).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffStopsTheLinkAndCloses() throws Exception {
        connect();
        // Adapter off stops the client and closes the screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppContext.getInstance().bluetoothClient.getState());
        assertTrue(activity.isFinishing());

        // Once the link thread has ended, no CONN_LOST may be broadcast, because a link ended by
        // stop is not reported as lost.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, broadcasts("CONN_LOST"));
    }

    @Test
    public void linkMessageWritesLinkCommandAgain() throws Exception {
        connect();
        // Message 1 on the app's messageHandler makes it write AT#LINK again, the second after the
        // one from connect.
        AppContext.getInstance().messageHandler.sendEmptyMessage(1);
        waitFor(() -> received("AT#LINK") == 2);
    }
}
