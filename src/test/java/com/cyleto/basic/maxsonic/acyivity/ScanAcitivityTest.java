/*
 * Checks the scan screen against ReceiverStandIn. A scan lists the bonded receiver, then each
 * named found device once. Tapping a row connects behind a progress dialog, which the handshake
 * closes before the main screen opens, and a missing handshake times out at 15 s. The tests also
 * cover cancelling with back, disconnecting from a long press, a dropped link, connecting after a
 * bond, and leaving with back.
 */
package com.cyleto.basic.maxsonic.acyivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cyleto.basic.maxsonic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanAcitivityTest extends RemoteTestBase {
    private ScanAcitivity activity;
    private RecyclerView list;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(ScanAcitivity.class).setup().get();
        list = activity.findViewById(R.id.scan_list);
    }

    private void scan() {
        activity.findViewById(R.id.bt_scan).performClick();
        // 100 ms on the looper runs what the click posted before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        // Fails with a NullPointerException when the position has no bound view holder, as happens
        // before the list is laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowName(int position) {
        // Idles first so that a changed label is bound before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TextView) row(position).findViewById(R.id.bt_name_item)).getText().toString();
    }

    private void found(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The idle delivers the broadcast to the screen's receiver before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean showsScanButton(View scanButton, View loading) {
        return scanButton.getVisibility() == View.VISIBLE && loading.getVisibility() == View.INVISIBLE;
    }

    private ProgressDialog connecting() {
        row(0).performClick();
        // Assumes the tap showed a ProgressDialog; any other latest dialog fails the cast.
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void scanListsBondedThenNamedFoundDevicesOnce() {
        View scanButton = activity.findViewById(R.id.bt_scan);
        View loading = activity.findViewById(R.id.iv_loading);
        scan();
        // Only the bonded receiver is listed until something is found.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Receiver", rowName(0));
        assertTrue(adapter.isDiscovering());
        assertFalse(showsScanButton(scanButton, loading));
        assertTrue(loading.getAnimation() != null);

        BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(named).setName("Speaker");
        // The named device found twice gives one row and the unnamed 77 device gives none, so
        // there are two rows in all.
        found(named);
        found(named);
        found(adapter.getRemoteDevice("00:11:22:33:44:77"));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Speaker", rowName(1));

        // Discovery finished swaps the loading icon back for the scan button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsScanButton(scanButton, loading));

        scan();
        // A new scan drops the found rows and leaves the bonded one.
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping the loading icon cancels discovery.
        loading.performClick();
        assertFalse(adapter.isDiscovering());
        assertTrue(showsScanButton(scanButton, loading));
    }

    @Test
    public void tapOnRowConnectsAndHandshakeOpensMain() throws Exception {
        scan();
        ProgressDialog dialog = connecting();
        // The message is "Connecting " followed by the device name.
        assertEquals("Connecting Receiver", shadowOf(dialog).getMessage().toString());
        waitFor(() -> !dialog.isShowing());
        // One AT#LINK was sent, and its answer closed the dialog.
        assertEquals(1, received("AT#LINK"));
        assertEquals("Receiver (connected)", rowName(0));
        assertEquals(MainActivity.class.getName(), nextScreen(activity));

        // A tap on the linked row opens the main screen again without a new connect, so the latest
        // dialog is still the first one.
        row(0).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // An answer other than AT#SRNCOCHIP BT REMOTE, arriving on a made link, raises no second
        // HAND_SHANK_OK.
        ReceiverStandIn.current().getInputStreamFeeder().write("AT#SRNCOCHIP BT REMOTX".getBytes());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts("HAND_SHANK_OK"));
    }

    @Test
    public void noHandshakeInFifteenSecondsTimesOut() throws Exception {
        // The connect blocks, so the handshake never comes.
        ReceiverStandIn.goOutOfReach();
        scan();
        ProgressDialog dialog = connecting();
        // At 14.9 s the dialog still shows and the client is still connecting, in state 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertTrue(dialog.isShowing());
        assertEquals(2, AppContext.getInstance().bluetoothClient.getState());

        // 100 ms more reaches 15 s: the dialog closes, the conn_timeout toast shows, and the
        // client is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.conn_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppContext.getInstance().bluetoothClient.getState());
    }

    @Test
    public void backOnConnectingDialogCancels() throws Exception {
        ReceiverStandIn.goOutOfReach();
        scan();
        ProgressDialog dialog = connecting();
        // Back stops the client at once. The dialog stays up with the cancel_conn text and closes
        // itself within waitFor's five seconds.
        dialog.onBackPressed();
        assertEquals(0, AppContext.getInstance().bluetoothClient.getState());
        assertEquals(activity.getString(R.string.cancel_conn), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void longPressOnConnectedRowDisconnectsOnOk() throws Exception {
        connect();
        scan();
        row(0).performLongClick();
        Dialog question = ShadowDialog.getLatestDialog();
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(question.isShowing());
        assertEquals(3, AppContext.getInstance().bluetoothClient.getState());

        row(0).performLongClick();
        question = ShadowDialog.getLatestDialog();
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppContext.getInstance().bluetoothClient.getState());
        assertEquals("Receiver", rowName(0));
    }

    @Test
    public void receiverDroppingTheLinkRefreshesTheList() throws Exception {
        connect();
        scan();
        assertEquals("Receiver (connected)", rowName(0));
        // Closing the receiver's feed ends the app's read. Message 5 becomes a CONN_LOST broadcast
        // and the row is relabelled.
        ReceiverStandIn.current().dropLink();
        waitFor(() -> broadcasts("CONN_LOST") == 1);
        assertEquals("Receiver", rowName(0));
    }

    @Test
    public void bondedDeviceConnectsHalfASecondLater() throws Exception {
        // A bond change for the receiver makes the screen connect to it after a delay.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, receiver));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        // There is no socket yet at 200 ms; the link comes later, within waitFor's limit.
        assertNull(ReceiverStandIn.current());
        waitFor(() -> received("AT#LINK") == 1);
    }

    @Test
    public void backArrowOpensMainAndBackTwiceLeaves() {
        // The back arrow opens the main screen.
        activity.findViewById(R.id.bt_back).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(activity));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertEquals(activity.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second back right after the first, inside two seconds, sends the app home and finishes
        // the screen.
        activity.dispatchKeyEvent(back);
        assertTrue(startedHome(shadowOf(activity).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }
}
