package com.cyleto.basic.maxsonic.acyivity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class A2dpServiceTest extends RemoteTestBase {

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("TAG").stream().anyMatch(item -> text.equals(item.msg));
    }

    @Test
    public void logsFirstConnectedDeviceStateOrDisconnected() throws Exception {
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(receiver, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        Robolectric.buildService(A2dpService.class).create().startCommand(0, 1);
        waitFor(() -> logged(String.valueOf(BluetoothProfile.STATE_CONNECTED)));

        shadowOf(a2dp).removeDevice(receiver);
        waitFor(() -> logged("A2DP DICONN"));
    }
}
