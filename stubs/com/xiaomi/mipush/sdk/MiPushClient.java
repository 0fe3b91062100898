// Stand-in for the Xiaomi MiPush SDK (not served by any registry): registerPush is accepted and the app
// id and key are kept (getRegisteredAppId, getRegisteredAppKey); nothing is sent anywhere.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static volatile String appId;
    private static volatile String appKey;

    public static void registerPush(Context context, String id, String key) {
        appId = id;
        appKey = key;
    }

    public static String getRegisteredAppId() {
        return appId;
    }

    public static String getRegisteredAppKey() {
        return appKey;
    }
}
