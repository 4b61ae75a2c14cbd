/*
 * Splash screen that checks Bluetooth before handing off to MainActivity. On each resume it
 * finishes if the device has no adapter, asks the user to enable Bluetooth if it is off, or else
 * starts A2dpService and schedules MainActivity after 2000 ms on a Timer. onPause cancels that
 * timer, and onActivityResult finishes when the enable request is refused.
 */
package com.cyleto.basic.maxsonic.acyivity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyleto.basic.maxsonic.R;
import com.cyleto.basic.maxsonic.util.WindowHelper;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends AppCompatActivity {

    private BluetoothAdapter bluetoothAdapter;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowHelper.apply(this, true);
        setContentView(R.layout.start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) {
            finish();
        } else if(!bluetoothAdapter.isEnabled()) {
            // onResume runs again when the enable prompt closes, so the adapter check repeats on
            // return; a refusal finishes in onActivityResult instead.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
        } else {
            startService(new Intent(this, A2dpService.class));
            timer = new Timer();
            // The task runs on the Timer's own thread, opens MainActivity and finishes the splash,
            // unless onPause cancels it first.
            timer.schedule(new TimerTask() {
                public void run() {
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The next onResume schedules the main screen again.
        if(timer != null) timer.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the enable prompt sent from onResume.
        if(requestCode == 2 && resultCode != RESULT_OK) finish();
    }
}
