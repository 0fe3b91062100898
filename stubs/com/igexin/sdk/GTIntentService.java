// Stand-in for the Getui push SDK 2.x (not served by any registry): base of the app's service that
// receives Getui push events (client id, messages). The stand-in sends no events, so the base holds no
// callbacks; a subclass is an ordinary android Service.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GTIntentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
