/*
 * Registers the app for Xiaomi push with credentials chosen by package name, and only from the
 * app's main process. isMainProcess scans the running processes for one that has this process's
 * pid and a name equal to the package name, which is the default name of an app's main process. A
 * package name not in the list is never registered.
 */
package com.elrotro.xmpush;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushRegistrar {

    /**
     * 注册
     */
    public static void register(Context context) {
        // Secondary processes of the same app carry suffixed names, fail this check and skip
        // registration.
        if(isMainProcess(context)) {
            // Package names are compared ignoring case.
            if(context.getPackageName().equalsIgnoreCase("com.elrotro.appstore.rz"))
                MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID_RZ", "YOUR_MIPUSH_APP_KEY_RZ");
            else if(context.getPackageName().equalsIgnoreCase("com.elrotro.appstore.ma"))
                MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID_MA", "YOUR_MIPUSH_APP_KEY_MA");
            else if(context.getPackageName().equalsIgnoreCase("com.elrotro.appstore.en"))
                MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID_EN", "YOUR_MIPUSH_APP_KEY_EN");
            else if(context.getPackageName().equalsIgnoreCase("com.elrotro.appstore.lo"))
                MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID_LO", "YOUR_MIPUSH_APP_KEY_LO");
            else if(context.getPackageName().equalsIgnoreCase("com.elrotro.mgarden"))
                MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID_MGARDEN", "YOUR_MIPUSH_APP_KEY_MGARDEN");
        }

    }

     static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = Process.myPid();
        // The pid finds this process and the name decides whether it is the main one. If the pid
        // is not listed at all, the result is false.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
