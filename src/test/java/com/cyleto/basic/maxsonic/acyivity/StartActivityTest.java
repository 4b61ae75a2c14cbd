/*
 * Checks the launch screen's three paths. With the adapter on, it starts A2dpService and opens the
 * main screen about two seconds later. With the adapter off, it asks to enable Bluetooth and
 * leaves on refusal; with no adapter, it just finishes.
 */
package com.cyleto.basic.maxsonic.acyivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends RemoteTestBase {

    @Test
    public void adapterOnOpensMainAfterTwoSeconds() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity splash = shadowOf(activity);
        // A2dpService is started at once, before any screen opens.
        assertEquals(A2dpService.class.getName(), splash.getNextStartedService().getComponent().getClassName());
        assertNull(splash.peekNextStartedActivity());

        // Nothing is open at 1.5 s. The timer runs on its own thread by the wall clock, so the
        // test sleeps instead of idling the looper.
        Thread.sleep(1500);
        assertNull(splash.peekNextStartedActivity());
        // The timer's thread starts MainActivity, then finishes: wait for both.
        waitFor(() -> splash.peekNextStartedActivity() != null && activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adapterOffAsksToEnableItAndRefusalLeaves() {
        shadowOf(adapter).setEnabled(false);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Request code 2 ties the answer to this request.
        assertEquals(2, request.requestCode);

        // A cancelled answer to the enable request closes the screen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdapterFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        // It finishes without opening any screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
