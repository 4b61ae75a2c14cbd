/*
 * Keeps at most one outgoing RFCOMM link and reports on it through the handler. connect replaces
 * any socket and starts a thread that connects, publishes the output stream and then reads until
 * the stream ends. socket, outputStream and state change only under this object's monitor, while
 * the blocking connect and read run outside it. Before changing anything, each thread checks that
 * its socket is still the field.
 */
package com.cyleto.basic.maxsonic.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The app's RFCOMM link to the receiver. State 0 is no link, 2 connecting, 3 connected; each change
 * is message 1 to the handler with arg1 the new state. A made link first sends message 4 with the
 * device's address, each read is message 2 with a fresh buffer, and a made link that drops is
 * message 5 with "toast" = "CONN_LOST". A link ended by stop or disconnect is not reported.
 */
public class BluetoothClient {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private int state = 0;

    public BluetoothClient(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Posts message 1 only on a real change, so a second stop in a row posts nothing.
     */
    private synchronized void setState(int newState) {
        if (state != newState) {
            state = newState;
            handler.obtainMessage(1, newState, -1).sendToTarget();
        }
    }

    /**
     * Ends any link, then opens a socket on the serial-port UUID and connects it on a thread of its
     * own, which then reads the link until it ends.
     */
    public synchronized void connect(final BluetoothDevice device, boolean secure) {
        // Closing the old socket ends its thread's blocking connect or read. Clearing the field
        // makes that thread's checks fail, so it exits without reporting.
        stop();
        try {
            socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        } catch (IOException e) {
            Log.e("TAG", "socket create failed", e);
            // The state stays at the 0 that stop set, and no thread is started.
            return;
        }
        setState(2);
        // Captured before the thread starts, because the field may be replaced or cleared while
        // the link is being made.
        final BluetoothSocket linkSocket = socket;
        new Thread("BluetoothClient") {
            @Override
            public void run() {
                link(linkSocket, device);
            }
        }.start();
    }

    private void link(BluetoothSocket linkSocket, BluetoothDevice device) {
        InputStream inputStream;
        try {
            // Blocks outside the lock so that write, stop and getState stay usable; stop can abort
            // it by closing the socket.
            linkSocket.connect();
            inputStream = linkSocket.getInputStream();
            synchronized (this) {
                // A stop or a newer connect during the blocking connect has replaced or cleared
                // the field, so this socket is no longer the link and nothing is published.
                if (socket != linkSocket) {
                    return;
                }
                outputStream = linkSocket.getOutputStream();
                // The address message is queued before the state-3 message, so the handler learns
                // the device before it sees the link as made.
                sendText(4, "deviceAddr", device.getAddress());
                setState(3);
            }
        } catch (IOException e) {
            Log.e("TAG", "connect failed", e);
            synchronized (this) {
                // A failed connect shows only as the state going from 2 to 0; message 5 is kept
                // for a made link that drops.
                if (socket == linkSocket) {
                    stop();
                }
            }
            return;
        }
        while (true) {
            // A new buffer for each read, because the handler gets it later on its own thread;
            // reusing one would let the next read overwrite bytes not yet handled.
            byte[] buffer = new byte[1024];
            int bytes;
            try {
                bytes = inputStream.read(buffer);
            } catch (IOException e) {
                // A read error, as when stop closes the socket, ends the loop just as end of
                // stream does.
                bytes = -1;
            }
            if (bytes < 0) {
                break;
            }
            // arg1 is the count of valid bytes; the rest of the 1024-byte buffer stays zero.
            handler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
        }
        synchronized (this) {
            // Only when nothing else ended the link: after stop or disconnect the field is null or
            // another socket, so no CONN_LOST is sent.
            if (socket == linkSocket) {
                stop();
                // Sent after stop, so the handler sees state 0 before message 5.
                sendText(5, "toast", "CONN_LOST");
            }
        }
    }

    private void sendText(int what, String key, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Sends to the connected socket; does nothing without a link.
     */
    public synchronized void write(byte[] buffer) {
        // Null until link publishes the stream and again after stop, so writes made while
        // connecting are dropped.
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.write(buffer);
        } catch (IOException e) {
            // A failed write is only logged; the link stays up until its read fails.
            Log.e("TAG", "write failed", e);
        }
    }

    /**
     * Closes the socket, which ends the link's thread, and puts the state to 0.
     */
    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("TAG", "close failed", e);
            }
            socket = null;
            outputStream = null;
        }
        // Runs even with no socket, but posts nothing when the state is already 0.
        setState(0);
    }

    public void disconnect() {
        stop();
    }
}
