/*
 * Lists Bluetooth devices for the user to pick, and connects to the chosen one through the shared
 * client held by AppContext. Tapping the scan button fills the list with bonded devices and then
 * starts discovery. The receiver registered in onStart appends each newly found named device and
 * brings the scan button back when discovery ends. Tapping a row shows a progress dialog, queues a
 * 15-second timeout message on timeoutHandler and calls connect. A "HAND_SHANK_OK" broadcast
 * cancels the timeout, closes the dialog and opens MainActivity; the timeout, or back in the
 * dialog, calls disconnect instead.
 */
package com.cyleto.basic.maxsonic.acyivity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyleto.basic.maxsonic.R;
import com.cyleto.basic.maxsonic.adapter.CommonViewHolder;
import com.cyleto.basic.maxsonic.adapter.DividerItemDecoration;
import com.cyleto.basic.maxsonic.adapter.MultiItemTypeSupport;
import com.cyleto.basic.maxsonic.adapter.MultiTypeAdapter;
import com.cyleto.basic.maxsonic.util.WindowHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanAcitivity extends Activity {
    private RecyclerView recyclerView;
    private ImageView loadingView;
    private Button scanButton;
    private TextView titleView;
    private ImageView backButton;

    /**
     * Backing list shared with adapter: each add or clear here is followed by a notify call on
     * adapter, as in the receiver and loadBondedDevices.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private MultiTypeAdapter adapter;
    private Animation tipAnimation = null;
    private BluetoothAdapter bluetoothAdapter;

    private ProgressDialog progressDialog = null;

    /**
     * Last device passed to connect, set both by a row tap and by the delayed connect after
     * bonding.
     */
    private BluetoothDevice connectingDevice = null;
    // Message 0 fires when a connection attempt has not completed in time
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(getString(R.string.conn_timeout));
            AppContext.getInstance().bluetoothClient.disconnect();
        }
    };

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two plain string actions match the custom actions added to the filter in
            // onStart.
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only the change into BOND_BONDED is handled; other bond states pass through
                    // the switch untouched.
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_BONDED: {
                            // Connect runs 500 ms later on a Timer thread; unlike a row tap, this
                            // path shows no progress dialog and queues no timeout.
                            new Timer().schedule(new TimerTask() {
                                public void run() {
                                    AppContext.getInstance().bluetoothClient.connect(device, false);
                                    connectingDevice = device;
                                }
                            }, 500);
                            break;
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // BluetoothDevice equality compares addresses, so a bonded device already
                    // added by loadBondedDevices is not listed twice; devices with a null or empty
                    // name are skipped.
                    if (!devices.contains(foundDevice) && (foundDevice.getName() != null) && (!foundDevice.getName() .equals(""))) {
                        devices.add(foundDevice);
                        // Only the new last row is announced, so rows already shown are not bound
                        // again.
                        adapter.notifyItemInserted(devices.size() - 1);
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // Discovery ended, either by itself or after cancelDiscovery, so the spinner
                    // is swapped back for the scan button.
                    if(tipAnimation != null){
                        loadingView.clearAnimation();
                    }
                    scanButton.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);

                    break;
                case "HAND_SHANK_OK":
                    // The connection finished in time, so removing message 0 keeps the timeout
                    // from later disconnecting a working link.
                    if (timeoutHandler.hasMessages(0)) {
                        timeoutHandler.removeMessages(0);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Binding every row again lets convert add the connected suffix to the new
                    // device.
                    adapter.notifyDataSetChanged();
                    Intent mainIntent = new Intent(ScanAcitivity.this, MainActivity.class);
                    startActivity(mainIntent);
                    break;
                case "CONN_LOST":
                    // Binding again drops the connected suffix from the device that was lost.
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * With -1, the first back press is always more than 2000 ms after the last one, so it only
     * shows the tip.
     */
    private long lastBackPressTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowHelper.apply(this,false);
        requestLocationPermission();
        setContentView(R.layout.scan_layout);
        initViews();
        // The toast must exist before showToast is first called; one Toast is reused, and each
        // call only changes its text.
        toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                long currentTime = System.currentTimeMillis();
                // Example: presses at t=10000 and t=11500 are 1500 ms apart, so the second goes
                // home; a press at t=12500 instead would show the tip again and restart the
                // window.
                if ((currentTime - lastBackPressTime) > 2000) {
                    showToast(getString(R.string.exit_tip));
                    lastBackPressTime = currentTime;
                } else {
                    // Opens the launcher home screen, then finishes this activity.
                    Intent homeIntent = new Intent();
                    homeIntent.setAction(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    this.startActivity(homeIntent);
                    finish();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void initViews() {
        // The dialog is set not cancelable, so super.onBackPressed leaves it on screen, and this
        // override shows the cancel text inside it.
        progressDialog = new ProgressDialog(this) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                if (isShowing()) {
                    AppContext.getInstance().bluetoothClient.disconnect();
                    if (timeoutHandler.hasMessages(0)) {
                        timeoutHandler.removeMessages(0);
                    }
                    // Also removes message 1 queued on the app-wide handler held by AppContext.
                    AppContext.getInstance().messageHandler.removeMessages(1);
                    setMessage(getString(R.string.cancel_conn));
                    // The cancel text stays up for 1000 ms; then the dialog is dismissed and
                    // disconnect is called a second time, from the Timer thread.
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            progressDialog.dismiss();
                            AppContext.getInstance().bluetoothClient.disconnect();
                        }
                    }, 1000);
                }
            }
        };
        progressDialog.setCancelable(false);

        recyclerView = findViewById(R.id.scan_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // There is a single view type, so every row uses scan_item.
        MultiItemTypeSupport typeSupport = new MultiItemTypeSupport() {
            @Override
            public int getLayoutId(int viewType) {
                return R.layout.scan_item;
            }

            @Override
            public int getViewTypeForItem(int position, Object item) {
                return 0;
            }
        };
        adapter = new MultiTypeAdapter(this, devices, typeSupport) {
            @Override
            public void convert(CommonViewHolder holder, Object item, int position) {
                // The stored address is read when the row is bound and captured by both listeners,
                // which is why each change in connection calls notifyDataSetChanged.
                String address = AppContext.getInstance().getDeviceAddress();
                final BluetoothDevice device = (BluetoothDevice) item;
                String nameStr = getString(R.string.connected);
                // A row counts as connected only when the stored address is non-empty and equals
                // the device address, and getState() returns 3; such a row shows its name with the
                // connected string appended.
                holder.setText(R.id.bt_name_item, (!address.equals("") && address.equals(device.getAddress())
                        && AppContext.getInstance().bluetoothClient.getState() == 3) ?
                        (device.getName() + nameStr) : device.getName());
                holder.setText(R.id.bt_addr_item, device.getAddress());
                holder.setOnLongClickListener(R.id.item_layout, new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        // On rows that are not connected, a long press does nothing but still
                        // returns true, so the event is consumed.
                        if (!address.equals("") && address.equals(device.getAddress())
                                && AppContext.getInstance().bluetoothClient.getState() == 3) {
                            new android.support.v7.app.AlertDialog.Builder(ScanAcitivity.this)
                                    .setMessage(getString(R.string.disconnect))
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            }

                                    )
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            AppContext.getInstance().bluetoothClient.disconnect();
                                            // Binding again drops the connected suffix from this
                                            // row.
                                            adapter.notifyDataSetChanged();
                                        }
                                    }).show();
                        }
                        return true;
                    }
                });
                holder.setOnClickListener(R.id.item_layout, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(tipAnimation != null){
                            loadingView.clearAnimation();
                        }
                        scanButton.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.INVISIBLE);
                        // A row that is already connected just opens MainActivity; any other row
                        // starts a new connection.
                        if (!address.equals("") && address.equals(device.getAddress())
                                && AppContext.getInstance().bluetoothClient.getState() == 3) {
                            Intent intent = new Intent(ScanAcitivity.this, MainActivity.class);
                            startActivity(intent);
                        } else {
                            progressDialog.setMessage(getString(R.string.conn) + device.getName());
                            progressDialog.show();
                            // The timeout is queued before connect. HAND_SHANK_OK or back in the
                            // dialog removes it; otherwise handleMessage disconnects after 15000
                            // ms.
                            timeoutHandler.sendEmptyMessageDelayed(0, 15000);
                            AppContext.getInstance().bluetoothClient.connect(device, false);
                            connectingDevice = device;
                        }
                    }
                });
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        this.tipAnimation = AnimationUtils.loadAnimation(this, R.anim.tip);
        // The linear interpolator runs the spinner animation at an even speed.
        tipAnimation.setInterpolator(new LinearInterpolator());

        loadingView = findViewById(R.id.iv_loading);
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling discovery also sends ACTION_DISCOVERY_FINISHED, whose handler repeats
                // this same UI reset.
                bluetoothAdapter.cancelDiscovery();
                if(tipAnimation != null){
                    loadingView.clearAnimation();
                }
                scanButton.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
        scanButton = findViewById(R.id.bt_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanButton.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                // Bonded devices load first because loadBondedDevices clears the list and cancels
                // any running discovery; in the other order it would stop the scan just started.
                loadBondedDevices();
                bluetoothAdapter.startDiscovery();
                if (tipAnimation != null) {
                    loadingView.startAnimation(tipAnimation);
                }
            }
        });

        titleView = findViewById(R.id.tv_title);

        backButton = findViewById(R.id.bt_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ScanAcitivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadBondedDevices() {
        devices.clear();
        // Cancelling here stops results from a previous scan from landing in the freshly cleared
        // list.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Every bonded device is appended once, in the set's iteration order.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            devices.add(device);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so broadcasts reach the list and dialog only
        // while the screen is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction("CONN_LOST");
        intentFilter.addAction("HAND_SHANK_OK");
        registerReceiver(scanReceiver, intentFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(scanReceiver);
    }

    void requestLocationPermission() {
        // Runtime permissions apply from API 23, where discovery results need location permission.
        // Only coarse location is checked, but all three permissions are requested together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    public void showToast(String msg) {
        toast.setText(msg);
        toast.show();
    }

    public Toast toast;
}
