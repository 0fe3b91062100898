/*
 * Connects to the Huawei mobile services push API once per process. Once connected, it asks for a
 * push token and then tags the device with the app's version code. getInstance builds the single
 * instance, and the constructor creates and connects the client only in build flavors whose name
 * contains "huawei". In other flavors apiClient stays null and no callback ever fires. The client
 * reports back through this object's own connection callbacks, so onConnected is where the token
 * request and then the tag request are started.
 */
package com.elrotro.mgarden.huaweipush;

import android.content.Context;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HandleTagsResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.elrotro.mgarden.BuildConfig;

import java.util.HashMap;
import java.util.Map;

public class HuaweiPushManager
        implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {

    private HuaweiApiClient apiClient;

    /**
     * Package-visible shared instance, assigned by getInstance on its first call and returned
     * unchanged afterwards.
     */
    static HuaweiPushManager instance;

    private HuaweiPushManager(Context context) {
        if (BuildConfig.FLAVOR.contains("huawei")) {
            initClient(context);
        }
    }

    /**
     * Only the context from the first call is used to build the client; contexts passed on later
     * calls are ignored once instance is set.
     */
    public static HuaweiPushManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HuaweiPushManager.class) {
                instance = new HuaweiPushManager(context);
            }
        }
        return instance;
    }

    private void initClient(Context context) {
        try {
            // This object is registered as both the connected and the failed listener, so the
            // outcome of connect below arrives in onConnected or onConnectionFailed.
            apiClient = new HuaweiApiClient.Builder(context).addApi(HuaweiPush.PUSH_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            apiClient.connect();
        } catch (Exception e) {
            // A failure while building or connecting is only printed, and no push token or tag is
            // requested for this process.
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected() {
        try {
            // The steps run in sequence: the tag request is sent only from inside the token
            // callback, so tags are set on a client that has already answered the token call.
            HuaweiPush.HuaweiPushApi.getToken(apiClient)
                    .setResultCallback(new ResultCallback<TokenResult>() {
                        @Override
                        public void onResult(TokenResult result) {
                            handleToken(result);
                        }

                        public void handleToken(TokenResult result) {
                            try {
                                Map<String, String> tags = new HashMap<>();
                                // The single tag maps "VERSION_CODE" to the build's version code
                                // as text, for example 42 becomes "42".
                                tags.put("VERSION_CODE", String.valueOf(BuildConfig.VERSION_CODE));
                                HuaweiPush.HuaweiPushApi.setTags(apiClient, tags)
                                        .setResultCallback(new ResultCallback<HandleTagsResult>() {
                                            @Override
                                            public void onResult(HandleTagsResult result) {
                                                handleTagsResult(result);
                                            }

                                            public void handleTagsResult(HandleTagsResult result) {
                                            }
                                        });
                            } catch (Exception e) {
                            }
                        }
                    });

        } catch (Exception e) {
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
