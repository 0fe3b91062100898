// Stand-in for MobSDK (the base of ShareSDK 3.x; not served by any registry): init keeps the context,
// which getContext() gives back. Nothing is sent anywhere.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static volatile Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
