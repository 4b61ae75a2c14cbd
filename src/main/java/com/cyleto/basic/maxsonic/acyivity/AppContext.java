/*
 * Holds the application-wide BluetoothClient and routes its events through eventHandler.
 * eventHandler receives read data, state changes, the device address and notices. It answers a
 * connected state by writing AT#LINK, and it turns a matching handshake reply or a lost connection
 * into broadcasts. The static instance is set in onCreate, so getInstance returns null before the
 * application is created. deviceAddress stays empty until a device-address message arrives.
 */
package com.cyleto.basic.maxsonic.acyivity;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyleto.basic.maxsonic.bluetooth.BluetoothClient;

public class AppContext extends Application {
    public BluetoothClient bluetoothClient;
    private static AppContext instance;
    private String deviceAddress= "";

    public static AppContext getInstance() {
        return instance;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The client reports through eventHandler, which field initialization has already created
        // by the time onCreate runs.
        bluetoothClient = new BluetoothClient(this,eventHandler);
    }

    /**
     * A message with what 1 writes AT#LINK again; any other code is ignored.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                bluetoothClient.write("AT#LINK".getBytes());

            }

        }
    };



    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2: // data read
                    byte[] buffer = (byte[]) msg.obj;
                    // Requires at least 22 bytes in the buffer. The expected reply is exactly 22
                    // characters long, so a longer buffer that starts with the reply still
                    // matches.
                    String str = new String(buffer, 0, 22);
                    if (str.equals( "AT#SRNCOCHIP BT REMOTE")) {
                        Intent connectedIntent = new Intent("HAND_SHANK_OK");
                        // Carries the address from the latest what-4 message, or the still-empty
                        // address if none has arrived yet.
                        connectedIntent.putExtra("deviceAddr", deviceAddress);
                        sendBroadcast(connectedIntent);
                    }
                    break;
                case 1: // connection state changed
                    Log.e("TAG","state:" + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            // Reaching state 3 writes AT#LINK at once, the same command
                            // messageHandler sends for code 1.
                            bluetoothClient.write("AT#LINK".getBytes());
                            break;
                        default:
                            break;
                    }
                    break;
                case 4: // device address
                    deviceAddress = msg.getData().getString("deviceAddr");
                    break;
                case 5: // notice
                    Log.e("TAG",msg.getData().getString("toast"));
                    // Only the notice text CONN_LOST is rebroadcast, under the action of the same
                    // name that MainActivity registers for; other notices are only logged.
                    if(msg.getData().getString("toast").equals("CONN_LOST"))
                    {
                        Intent intent = new Intent("CONN_LOST");
                        sendBroadcast(intent);
                    }


                    break;
                default:
                    break;
            }
        }
    };
}
