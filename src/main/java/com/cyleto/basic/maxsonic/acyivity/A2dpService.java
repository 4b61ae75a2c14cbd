/*
 * Polls the A2DP profile of the default Bluetooth adapter on a timer while the service runs. Each
 * tick logs the connection state of the first connected device, or a disconnect note when there is
 * none. onStartCommand starts the timer, and each tick asks for a profile proxy. profileListener
 * reads the device list from that proxy, and onDestroy cancels the timer.
 */
package com.cyleto.basic.maxsonic.acyivity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class A2dpService extends Service {
    BluetoothAdapter bluetoothAdapter ;
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface, so the service is driven by start requests only.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();


        // query the A2DP profile every 500 ms; a new start replaces the running timer
        if(timer != null) timer.cancel();
        timer = new Timer();
        // Runs at once and then repeatedly. Each run requests a new profile proxy, and the answer
        // arrives asynchronously in profileListener, which closes it once read.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                bluetoothAdapter.getProfileProxy(A2dpService.this,profileListener, BluetoothProfile.A2DP);
            }
        },0,500);


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling; without this the timer thread would keep requesting proxies after the
        // service is destroyed.
        if(timer != null) timer.cancel();
    }
    BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
            // The listener is only ever passed with the A2DP profile id, and this check ignores
            // any other id.
            if(profile== BluetoothProfile.A2DP)
            {

                // Only the first device of the list is examined, so with several A2DP sinks
                // connected the rest are not logged.
                List<BluetoothDevice> connectedDevices = bluetoothProfile.getConnectedDevices();
                if(connectedDevices!=null && connectedDevices.size()>0)
                {
                    // Logs the numeric connection state, for example 2 for
                    // BluetoothProfile.STATE_CONNECTED.
                    Log.e("TAG",""+bluetoothProfile.getConnectionState(connectedDevices.get(0)));
                }
                else
                {
                    Log.e("TAG","A2DP DICONN");
                }
                bluetoothAdapter.closeProfileProxy(profile, bluetoothProfile);


            }
        }

        // Nothing to release here, because the proxy is closed right after its single read in
        // onServiceConnected.
        @Override
        public void onServiceDisconnected(int profile) {

        }
    };
}
