/*
 * Entry activity that starts AndroidLauncher and finishes itself. On channels whose name starts
 * with "xiaomi", it first polls until external storage reports mounted.
 */
package com.elrotro.mgarden;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.elrotro.mgarden.utils.DeviceInfo;

public class Launcher extends AppCompatActivity {
    /**
     * The delay between polls starts at 50 ms, and each failed poll lowers it by 10 while it is
     * above 10: 50, 40, 30, 20, 10, then 10 ms from then on.
     */
    public int retryDelayMs = 50;
    /**
     * A static handler on the main looper. onDestroy removes any pending check so polling stops
     * with the activity.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On xiaomi channels, wait until external storage is mounted before starting
        if (DeviceInfo.getUmengChannel(getApplicationContext()).startsWith("xiaomi")) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state))
                startAndroidLauncher();
            else
                mainHandler.postDelayed(checkStorageRunnable, retryDelayMs);
        } else
            startAndroidLauncher();
    }

    Runnable checkStorageRunnable = new Runnable() {
        @Override
        public void run() {
            String state = Environment.getExternalStorageState();
            // check sdcard status if not -> wait
            if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state))
                startAndroidLauncher();
            else {
                if (retryDelayMs > 10) retryDelayMs -= 10;
                mainHandler.postDelayed(checkStorageRunnable, retryDelayMs);
            }
        }
    };

    void startAndroidLauncher() {
        startActivity(new Intent(this, AndroidLauncher.class));
        // Finishing removes this activity from the back stack once the game activity is started.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling if the activity is destroyed before storage is ever mounted.
        mainHandler.removeCallbacks(checkStorageRunnable);
    }
}
