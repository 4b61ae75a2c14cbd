/*
 * Sets up each screen test from a clean start and takes the link down after it. Tests watch the
 * app only from outside. They count commands on ReceiverStandIn and broadcasts by action, read
 * started screens from the shadow activity, and build touches as single MotionEvents.
 */
package com.cyleto.basic.maxsonic.acyivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.ReceiverStandIn;
import standin.StartApp;

/**
 * Bluetooth on, the stand-in receiver bonded, and the helpers that the screens' tests share. The
 * app's link and its timers run on threads of their own, so waitFor runs the main looper until
 * what they post has come.
 */
public abstract class RemoteTestBase {
    protected BluetoothAdapter adapter;
    protected BluetoothDevice receiver;

    @Before
    public void bluetoothOn() {
        // Runs first, so current() and received() start with no socket and the receiver is back in
        // reach.
        ReceiverStandIn.forget();
        adapter = BluetoothAdapter.getDefaultAdapter();
        receiver = StartApp.bondReceiver();
    }

    @After
    public void endLink() {
        // Closing the socket ends the link thread's read, so no thread left over from one test
        // posts into the next.
        AppContext.getInstance().bluetoothClient.stop();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds of wall clock, before the final assert
        // fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The idle after each sleep runs on the main looper whatever the link and timer
            // threads posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Links the app's own client to the receiver and waits for the handshake. */
    protected void connect() throws InterruptedException {
        AppContext.getInstance().bluetoothClient.connect(receiver, false);
        // Waits for exactly one HAND_SHANK_OK, so it works only for the first connect in a test.
        waitFor(() -> broadcasts("HAND_SHANK_OK") == 1);
    }

    protected static long broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).count();
    }

    protected static long received(String command) {
        ReceiverStandIn end = ReceiverStandIn.current();
        // Counts exact matches only, so AT#19H does not count as AT#19; before any socket it gives
        // 0.
        return end == null ? 0 : end.commands().stream().filter(command::equals).count();
    }

    /** The class name of the screen that the activity started last. */
    protected static String nextScreen(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call reads the screen
        // started after that one.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    protected static boolean startedHome(Intent intent) {
        return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME);
    }

    /** A finger down inside the view's image. */
    protected static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
    }

    protected static void release(View view) {
        touch(view, MotionEvent.ACTION_UP);
    }

    protected static void tap(View view) {
        press(view);
        release(view);
    }

    protected static void touch(View view, int action) {
        // The middle of the view: half its width here, and half its height in the overload.
        touch(view, action, view.getWidth() / 2f);
    }

    /** A touch at x, half way down the view; true when the view takes it. */
    protected static boolean touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        boolean taken = view.dispatchTouchEvent(event);
        // Recycled after dispatch, because the event is not used again.
        event.recycle();
        return taken;
    }
}
