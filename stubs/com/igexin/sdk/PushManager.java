// Stand-in for the Getui push SDK 2.x (not served by any registry): initialize and
// registerPushIntentService are accepted and kept (getPushServiceClass, getIntentServiceClass); no
// service is started and nothing is sent anywhere.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private volatile Class<?> pushServiceClass;
    private volatile Class<?> intentServiceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public <T extends Service> void initialize(Context context, Class<T> userPushService) {
        pushServiceClass = userPushService;
    }

    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> userIntentService) {
        intentServiceClass = userIntentService;
    }

    /** The service class given to initialize, or null before it. */
    public Class<?> getPushServiceClass() {
        return pushServiceClass;
    }

    /** The intent service class given to registerPushIntentService, or null before it. */
    public Class<?> getIntentServiceClass() {
        return intentServiceClass;
    }
}
