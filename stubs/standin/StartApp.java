/*
 * The test sets Bluetooth state through Robolectric shadows before any activity exists, then
 * resolves each screen's class from its intent's component name and drives it through setup, with
 * the second screen taken from whatever the splash started once the main looper is idled.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * Starts the app in its host, Robolectric, doing the phone's part and no more: Bluetooth on, the
 * stand-in receiver bonded, the launcher activity started through its launcher intent, the
 * splash's 2 s passed, and the screen that shows printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The phone's part before the app starts: Bluetooth on and the stand-in receiver bonded. */
    public static BluetoothDevice bondReceiver() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice receiver = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(receiver).setName("Receiver");
        shadowOf(receiver).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(receiver));
        return receiver;
    }

    @Test
    public void start() throws Exception {
        bondReceiver();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = show(launch);
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        show(shadowOf(splash).getNextStartedActivity());
    }

    private static Activity show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        System.out.println("Screen showing: " + type.getSimpleName());
        return controller.get();
    }
}
