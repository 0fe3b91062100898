// Stand-in for the Getui push SDK 2.x (not served by any registry): the app's push service hands its
// life cycle here; the stand-in only remembers whether a push service is running.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GTServiceManager {
    private static final GTServiceManager INSTANCE = new GTServiceManager();

    private volatile Service running;

    public static GTServiceManager getInstance() {
        return INSTANCE;
    }

    public void onCreate(Service service) {
        running = service;
    }

    public int onStartCommand(Service service, Intent intent, int flags, int startId) {
        running = service;
        return Service.START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        running = null;
    }

    public void onLowMemory() {
    }

    /** The push service between its onCreate and onDestroy, else null. */
    public Service getRunningService() {
        return running;
    }
}
