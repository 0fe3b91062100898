/*
 * Collects device and app facts: the current process name, values from the manifest meta-data,
 * network addresses, permission state, the device ID and the default input method. Most methods
 * catch failures and return a fallback, such as an empty string, "official" or false, rather than
 * throwing. getLocalIpAddress is the exception and returns null. getMacAddress chains
 * getLocalIpAddress and bytesToMacString, getDeviceId checks READ_PHONE_STATE through
 * checkPermission first, and isHuawei builds on getUmengChannel.
 */
package com.elrotro.mgarden.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class DeviceInfo {
    /**
     * Matches this process's pid against the running app processes. Returns "" when there is no
     * ActivityManager, no process list, or no matching entry.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null == activityManager) {
            return "";
        }

        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
        if (null != runningAppProcessInfos) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningAppProcessInfos) {
                if (appProcessInfo.pid == pid) {
                    return appProcessInfo.processName;
                }
            }
        }

        return "";
    }

    /**
     * Reads WX_APP_ID from the application meta-data, giving "" when the key is absent. Only
     * NameNotFoundException is caught here.
     */
    public static String getWxAppId(Context context) {
        String appid = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            appid = bundle.getString("WX_APP_ID", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appid;
    }

    /**
     * Falls back to "official" both when the UMENG_CHANNEL key is missing and when any exception
     * occurs, since every Exception is caught.
     */
    public static String getUmengChannel(Context context) {
        String channel = "official";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("UMENG_CHANNEL", "official");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Reads the first_issue boolean from the meta-data, which defaults to false when absent.
     */
    public static boolean isFirstIssue(Context context) {
        boolean isFirstIssue = false;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            isFirstIssue = bundle.getBoolean("first_issue", false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isFirstIssue;
    }

    /**
     * The comparison ignores case, so a channel of "Huawei" or "HUAWEI" also returns true.
     */
    public static boolean isHuawei(Context context){
        String channel = getUmengChannel(context);
        return channel.equalsIgnoreCase("huawei");
    }

    /**
     * Reads HUA_WEI_PAY_RSA_KEY_PUBLIC into the local appid and returns "" when the key is absent.
     */
    public static String getHuaweiPayPublicKey(Context context){
        String appid = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            appid = bundle.getString("HUA_WEI_PAY_RSA_KEY_PUBLIC", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appid;
    }

    /**
     * Takes the first non-loopback address, finds the NetworkInterface that owns it, and formats
     * that interface's hardware address. If any step throws, the exception is printed and result
     * stays "".
     */
    public static String getMacAddress(){
        String result = "";
        try {
            String ip = getLocalIpAddress();
            InetAddress inetAddress = InetAddress.getByName(ip);
            NetworkInterface ne=NetworkInterface.getByInetAddress(inetAddress);
            byte[] mac=ne.getHardwareAddress();
            result=bytesToMacString(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Formats each byte as two lowercase hex digits joined by colons. For example, {0x0A, (byte)
     * 0xFF} becomes "0a:ff". Null or empty input gives "".
     */
    static String bytesToMacString(byte[] mac){
        StringBuilder sb=new StringBuilder();

        if(mac!=null && mac.length>0){
            for (byte i = 0; i < mac.length; i++) {
                // The & 0xff mask turns a negative byte such as -1 into 255, so toHexString
                // returns "ff" rather than "ffffffff".
                String hexString = Integer.toHexString(mac[i] & 0xff);
                // Pads single-digit values, for example 0x0A gives "a", which is written as "0a".
                if (1 == hexString.length()) {
                    sb.append(0);
                }
                sb.append(hexString);

                if(i < mac.length-1)
                    sb.append(":");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the host address of the first non-loopback address found, walking interfaces in
     * enumeration order. It may be IPv4 or IPv6. Returns null when none is found or listing throws
     * SocketException.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * From API 23 on, this uses the runtime check. Older versions ask PackageManager whether this
     * package holds the permission.
     */
    public static boolean checkPermission(Context context, String permissionName) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = (context.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
        } else {
            hasPermission = context.getPackageManager().checkPermission(permissionName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }

        return hasPermission;
    }

    /**
     * Returns "" for a null context, when READ_PHONE_STATE is not granted, when there is no
     * TelephonyManager, or on any exception.
     */
    public static String getDeviceId(Context context) {
        try {
            //得到设备DEVICE_ID
            if (null == context || !checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return "";
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return null != telephonyManager ? telephonyManager.getDeviceId() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stays "" for a null context or on an exception. Otherwise it returns whatever the
     * DEFAULT_INPUT_METHOD secure setting holds, which Settings.Secure.getString may return as
     * null.
     */
    public static String getDefaultInputMethod(Context context){
        String input = "";
        try{
            if (null != context) {
                input = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return input;
    }

    /** The HMS app id from the manifest meta-data "com.huawei.hms.client.appid"; "" when absent. */
    public static String getHuaweiAppId(Context context) {
        String appid = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = appInfo.metaData.get("com.huawei.hms.client.appid");
            // Concatenating with "" gives the string form of whatever type the meta-data holds.
            // This matters because Android stores an all-digit manifest value as a number rather
            // than a String.
            appid = value == null ? "" : "" + value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appid;
    }
}
