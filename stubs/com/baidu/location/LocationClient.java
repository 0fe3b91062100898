// Stand-in for the Baidu location SDK (not served by any registry): no location service is asked.
// While started, start() and requestLocation() deliver the current fix to the registered listeners,
// posted to the main Looper as the SDK answers asynchronously. The fix is the one a test's own call
// set with LocationClient.setLocation(bdLocation); by default it has no address (no fix known).
// getLastKnownLocation() gives the last fix delivered, or null.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static volatile BDLocation location;

    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private volatile LocationClientOption option;
    private volatile boolean started;
    private volatile BDLocation lastKnown;

    public LocationClient(Context context) {
    }

    /** Test hook: the fix every LocationClient delivers from now on; null = a fix with no address. */
    public static void setLocation(BDLocation fix) {
        location = fix;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * One delivery per call here; with a scanSpan of 1000 ms or more the SDK keeps sending fixes
     * until stop.
     */
    public void start() {
        started = true;
        deliver();
    }

    public void stop() {
        started = false;
    }

    /**
     * Answers only 0 or 1 here; the SDK has further codes, such as 2 when no listener is
     * registered.
     */
    public int requestLocation() {
        if (!started) return 1;
        deliver();
        return 0;
    }

    public BDLocation getLastKnownLocation() {
        return lastKnown;
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                BDLocation fix = location != null ? location : new BDLocation();
                lastKnown = fix;
                for (BDLocationListener listener : listeners) {
                    listener.onReceiveLocation(fix);
                }
            }
        });
    }
}
