/*
 * Wraps a single Baidu LocationClient to get a street address for the app. startLocation creates
 * the singleton, whose constructor builds the client, registers the listener and applies the
 * options, then starts a request. The listener stores the first non-empty address in the shared
 * static field and in preferences, then stops the client. getAddress answers from that field, then
 * from the client's last known location, then from the saved preference, and finally returns "".
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elrotro.mgarden.MGardenApplication;

public class LocationHelper {
    /**
     * Shared between the listener and getAddress. It is volatile so that a write made by the
     * listener is visible to readers on other threads.
     */
    static volatile String address = "";
    Context context;
    /**
     * Static, but assigned only in the private constructor, so it stays null until getInstance has
     * run once.
     */
    private static LocationClient locationClient;

    private LocationHelper(Context context) {
        this.context = context;
        locationClient = new LocationClient(context);
        //注册监听函数
        locationClient.registerLocationListener(locationListener);

        configureOption(locationClient);
    }

    /**
     * Requests high-accuracy mode, bd09ll coordinates, a 1000 ms scan span, GPS, and both an
     * address and a location description with each fix.
     */
    static void configureOption(LocationClient locationClient) {
        //配置定位参数
        LocationClientOption locationOption = new LocationClientOption();
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationOption.setCoorType("bd09ll");
        locationOption.setScanSpan(1000);
        locationOption.setIsNeedAddress(true);
        locationOption.setOpenGps(true);

        locationOption.setLocationNotify(true);

        locationOption.setIsNeedLocationDescribe(true);

        locationOption.setIgnoreKillProcess(false);

        locationOption.SetIgnoreCacheException(false);

        locationClient.setLocOption(locationOption);
    }

    static LocationHelper instance;

    /**
     * Creation happens under the class lock, so only one instance is ever built. The first context
     * passed is kept and later ones are ignored.
     */
    static LocationHelper getInstance(Context context) {
        synchronized (LocationHelper.class) {
            if (instance == null) instance = new LocationHelper(context);
        }
        return instance;
    }

    /**
     * getInstance must run first because it creates locationClient, which the calls below use.
     */
    public final static void startLocation(Context context) {
        LocationHelper.getInstance(context);
        if (locationClient != null && !locationClient.isStarted()) {
            locationClient.start();
        }
        locationClient.requestLocation();
    }

    public final static void stopLocation() {
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    /**
     * Tries each source in order: the in-memory address, a fresh request, the last known location,
     * and finally the "location" preference. Exceptions are swallowed and the result is "" when
     * every source is empty.
     */
    public static String getAddress() {
        try {
            if (TextUtils.isEmpty(address) && locationClient != null) {
                if (!locationClient.isStarted()) {
                    locationClient.start();
                }
                // This request's answer is delivered to locationListener rather than returned
                // here, so the next check may still find the address empty.
                locationClient.requestLocation();
            }
            if (TextUtils.isEmpty(address) && locationClient != null) {
                BDLocation location = locationClient.getLastKnownLocation();
                if (location != null) {
                    address = location.getAddrStr();
                }
            }

            if (TextUtils.isEmpty(address)) {
                address = PreferencesUtils.getString(MGardenApplication.instance, "location");
            }
        } catch (Exception e) {
        }
        return TextUtils.isEmpty(address)?"":address;
    }

    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Only a non-empty address is kept. It is saved under "location" so getAddress can
            // fall back to it later, and stopLocation ends updates once an address has been
            // received.
            if (!TextUtils.isEmpty(bdLocation.getAddrStr())) {
                address = bdLocation.getAddrStr();
                PreferencesUtils.putString(MGardenApplication.instance, "location", address);
                System.out.println("百度定位地址：" + address);
                stopLocation();
            }
        }
    };
}
