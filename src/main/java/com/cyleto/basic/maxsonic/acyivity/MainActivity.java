/*
 * Shows a keypad whose buttons each carry a command string. A short press plays a tip sound and
 * queues the command for writing through the shared BluetoothClient, but only while the client
 * state is 3. A repeat writes the command with H appended. The Set and Exit labels instead open
 * the scan screen or go to the home screen. stateReceiver closes the screen when the adapter turns
 * off, and leaving with the back key needs two presses within two seconds.
 */
package com.cyleto.basic.maxsonic.acyivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cyleto.basic.maxsonic.R;
import com.cyleto.basic.maxsonic.util.WindowHelper;
import com.cyleto.basic.maxsonic.view.MenuViewItem;

public class MainActivity extends AppCompatActivity implements MenuViewItem.Listener {

    private BluetoothAdapter bluetoothAdapter;

    private final int pressDelay = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowHelper.apply(this, false);
        setContentView(R.layout.activity_main);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initViews();
        // One Toast is created here and reused by showToast, which only swaps its text rather than
        // creating a new toast each time.
        toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("CONN_LOST");
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity, not only while it is visible.
        registerReceiver(stateReceiver, filter);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // At most one stream plays at a time. Loading is asynchronous, so a press right after
        // start may play nothing until the sound is ready.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        tipsSoundId = soundPool.load(this, R.raw.tips_vol, 1);
    }

    /**
     * 初始化views
     */
    private void initViews() {

        muteButton = findViewById(R.id.btn_mute);
        // Each button gets this activity as listener, the shared delay, the string later handed to
        // onClick or onRepeat, and a flag that is true only for the center and four direction
        // keys.
        muteButton.configure(this, pressDelay, "AT#12", false);


        switchButton = findViewById(R.id.btn_switch);
        switchButton.configure(this, pressDelay, "AT#13", false);

        wordMButton = findViewById(R.id.word_m);
        wordMButton.configure(this, pressDelay, "AT#14", false);

        setButton = findViewById(R.id.set);
        // Set and Exit are labels, not commands, and onClick matches these exact strings, so
        // renaming either here breaks navigation.
        setButton.configure(this, pressDelay, "Set", false);

        plusButton = findViewById(R.id.plus);
        plusButton.configure(this, pressDelay, "AT#15", false);

        centerButton = findViewById(R.id.center);
        centerButton.configure(this, pressDelay, "AT#16", true);

        leftButton = findViewById(R.id.left);
        leftButton.configure(this, pressDelay, "AT#17", true);

        rightButton = findViewById(R.id.right);
        rightButton.configure(this, pressDelay, "AT#18", true);

        topButton = findViewById(R.id.top);
        topButton.configure(this, pressDelay, "AT#19", true);

        bottomButton = findViewById(R.id.bottom);
        bottomButton.configure(this, pressDelay, "AT#20", true);

        oneButton = findViewById(R.id.one);
        oneButton.configure(this, pressDelay, "AT#01", false);

        twoButton = findViewById(R.id.two);
        twoButton.configure(this, pressDelay, "AT#02", false);

        threeButton = findViewById(R.id.three);
        threeButton.configure(this, pressDelay, "AT#03", false);

        fourButton = findViewById(R.id.four);
        fourButton.configure(this, pressDelay, "AT#04", false);

        fiveButton = findViewById(R.id.five);
        fiveButton.configure(this, pressDelay, "AT#05", false);

        sixButton = findViewById(R.id.six);
        sixButton.configure(this, pressDelay, "AT#06", false);

        sevenButton = findViewById(R.id.seven);
        sevenButton.configure(this, pressDelay, "AT#07", false);

        eightButton = findViewById(R.id.eight);
        eightButton.configure(this, pressDelay, "AT#08", false);

        nineButton = findViewById(R.id.nine);
        nineButton.configure(this, pressDelay, "AT#09", false);

        equalsButton = findViewById(R.id.word_eq);
        equalsButton.configure(this, pressDelay, "AT#10", false);

        zeroButton = findViewById(R.id.zero);
        zeroButton.configure(this, pressDelay, "AT#00", false);

        recyclerButton = findViewById(R.id.recycler);
        recyclerButton.configure(this, pressDelay, "AT#11", false);

        exitButton = findViewById(R.id.exit);
        exitButton.configure(this, pressDelay, "Exit", false);
    }

    @Override
    public void onPress() {

    }

    @Override
    public void onClick(String str) {
        if (str.equals("Set")) {
            startActivity(new Intent(MainActivity.this, ScanAcitivity.class));
        } else if(str.equals("Exit")){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            // Exit goes to the home screen and finishes this activity, the same as a second back
            // press.
            finish();
        }else {
            Log.e("TAG",str + ":" + "  短按");
            // 3: connected
            if (AppContext.getInstance().bluetoothClient.getState() == 3) {
                // Plays the tip at full left and right volume with priority 0, no loop and normal
                // rate.
                soundPool.play(tipsSoundId, 1, 1f, 0, 0, 1.0f);
                // The bytes go through dataHandler with zero delay, so the write runs on a later
                // turn of the main loop rather than inside the click callback.
                dataHandler.sendMessageDelayed(dataHandler.obtainMessage(0, str.getBytes()), 0);
            }

        }
    }

    @Override
    public void onRepeat(String str) {
        Log.e("TAG",str + ":" + "  长按");
        // Appends H, so holding the key configured with AT#17 writes AT#17H. Unlike onClick, this
        // writes directly, with no state check and no sound.
        AppContext.getInstance().bluetoothClient.write((str + "H").getBytes());
    }

    /**
     * Treats the obj of every message as the byte array to write, whatever its what code.
     */
    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] byteArray = (byte[]) msg.obj;
            AppContext.getInstance().bluetoothClient.write(byteArray);

        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Defaults to 0 when the extra is missing; 0 matches no adapter state, so
                    // nothing happens.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        // The client is stopped before the screen closes, so the connection ends
                        // together with the adapter.
                        AppContext.getInstance().bluetoothClient.stop();
                        MainActivity.this.finish();
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            break;

                        case BluetoothDevice.BOND_BONDING:
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            AppContext.getInstance().bluetoothClient.connect(device, false);
                            break;
                    }
                // The CONN_LOST broadcast from AppContext arrives here but changes nothing.
                case "CONN_LOST":


                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
        // Releases the pool loaded in onCreate; no tip sound can play after this.
        soundPool.release();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK: {
                long currentTime = System.currentTimeMillis();
                // Because lastBackPressTime starts at -1, the first press always shows the tip.
                // Presses at 10000 and 11500 ms are 1500 ms apart and leave the screen, while
                // presses at 10000 and 12500 ms show the tip again.
                if ((currentTime - lastBackPressTime) > 2 * 1000) {
                    showToast(getString(R.string.exit_tip));
                    lastBackPressTime = currentTime;
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    finish();
                }
            }
            // The back key is consumed in both branches, so the default back handling never runs;
            // other keys go to the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private long lastBackPressTime = -1;

    public void showToast(String str) {
        toast.setText(str);
        toast.show();
    }

    public Toast toast;
    private MenuViewItem twoButton;
    private MenuViewItem threeButton;
    private MenuViewItem fourButton;
    private MenuViewItem fiveButton;
    private MenuViewItem sixButton;
    private MenuViewItem sevenButton;
    private MenuViewItem eightButton;
    private MenuViewItem nineButton;
    private MenuViewItem equalsButton;
    private MenuViewItem zeroButton;
    private MenuViewItem recyclerButton;
    private MenuViewItem muteButton;
    private MenuViewItem switchButton;
    private MenuViewItem centerButton;
    private MenuViewItem leftButton;
    private MenuViewItem rightButton;
    private MenuViewItem topButton;
    private MenuViewItem bottomButton;
    private MenuViewItem wordMButton;
    private MenuViewItem setButton;
    private MenuViewItem plusButton;
    private MenuViewItem oneButton;
    private MenuViewItem exitButton;
    private Vibrator vibrator;
    private SoundPool soundPool;
    private int tipsSoundId;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
