package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the receiver, a Bluetooth device that no machine here has: the device end of the
 * RFCOMM socket that the app opens, as a Robolectric shadow that robolectric.properties names. It
 * reads each write of the app as one command and records it, answers AT#LINK with
 * AT#SRNCOCHIP BT REMOTE, gives no other answers, and can drop the link or stay out of reach.
 * Closing the socket ends the app's reads, as a real socket's close does.
 */
@Implements(BluetoothSocket.class)
public class ReceiverStandIn extends ShadowBluetoothSocket {
    private static ReceiverStandIn current;
    private static boolean outOfReach;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    public ReceiverStandIn() {
        setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Each write call is taken as one whole command; a real socket's stream carries
                // bytes with no such boundaries.
                receive(new String(b, off, len));
            }
        });
    }

    private void receive(String command) throws IOException {
        commands.add(command);
        if (command.equals("AT#LINK")) {
            getInputStreamFeeder().write("AT#SRNCOCHIP BT REMOTE".getBytes());
        }
    }

    /** The receiver end of the latest socket that the app opened, or null after forget. */
    public static ReceiverStandIn current() {
        return current;
    }

    /** Forgets the latest socket and comes in reach; Robolectric resets no custom shadow's static state. */
    public static void forget() {
        current = null;
        outOfReach = false;
    }

    /** From now on a connect never completes: it waits until the app closes the socket. */
    public static void goOutOfReach() {
        outOfReach = true;
    }

    /** Every command received on this link, in order. */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** The receiver ends the link: the app's next read finds its end. */
    public void dropLink() throws IOException {
        getInputStreamFeeder().close();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        dropLink();
    }

    /** Gives the app a fresh socket to the receiver, secure or insecure. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return open();
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return open();
        }

        private static BluetoothSocket open() {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            current = Shadow.extract(socket);
            if (outOfReach) {
                current.blockConnect();
            }
            return socket;
        }
    }
}
