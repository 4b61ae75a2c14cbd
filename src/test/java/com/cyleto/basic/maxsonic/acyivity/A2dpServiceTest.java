/*
 * Checks A2dpService against a host that offers the A2DP proxy. Once started, the service logs the
 * state of the first connected device under tag "TAG", or "A2DP DICONN" when none is connected. It
 * closes the proxy after each look and asks again, and it stops asking once destroyed.
 */
package com.cyleto.basic.maxsonic.acyivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class A2dpServiceTest extends RemoteTestBase {

    private static boolean logged(String text) {
        // Matches a whole message exactly, so the state number must be logged on its own.
        return ShadowLog.getLogsForTag("TAG").stream().anyMatch(item -> text.equals(item.msg));
    }

    /** The host hands out the A2DP proxy while one is set, and takes it back when the app closes it. */
    private boolean proxyOpen() {
        return shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP);
    }

    @Test
    public void logsFirstConnectedDeviceStateOrDisconnectedAndClosesEachProxy() throws Exception {
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(receiver, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        ServiceController<A2dpService> service = Robolectric.buildService(A2dpService.class).create().startCommand(0, 1);
        waitFor(() -> logged(String.valueOf(BluetoothProfile.STATE_CONNECTED)));
        waitFor(() -> !proxyOpen());

        shadowOf(a2dp).removeDevice(receiver);
        // Offering the proxy again starts the next round, since the service took the first one
        // back.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        waitFor(() -> logged("A2DP DICONN"));

        // A second start and then the stop: no polling may go on.
        service.startCommand(0, 2).destroy();
        // Gives a round already under way time to finish before the proxy is offered again.
        Thread.sleep(100);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        Thread.sleep(1000);
        // Still open after a second: no round after destroy asked for the proxy and closed it.
        assertTrue(proxyOpen());
    }
}
