/*
 * Builds and sends form-encoded HTTP POST requests on one shared OkHttp client, either blocking
 * (get) or queued with a callback (getAsync, getAsyncWithCallback, uploadFile). Each entry point
 * first merges the device and app fields from addCommonParams into the caller's map. It then
 * copies every entry into the body, tags the request with its URL and sets the URL-encoded
 * User-Agent built once in the static block. The channel value is fetched lazily and cached in a
 * static field shared by all calls.
 */
package com.elrotro.mgarden.account;

import android.os.Build;
import android.text.TextUtils;

import com.elrotro.mgarden.BuildConfig;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.DeviceIdUtils;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.LocationHelper;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.orhanobut.logger.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ApiClient {
    /**
     * Shared by every request here. A connect, read or write that stalls longer than 20 seconds
     * fails with an IOException. The connection pool is the one held by NetClient.
     */
    static OkHttpClient httpClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .connectionPool(NetClient.connectionPool)
            .retryOnConnectionFailure(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Filled on first use by addCommonParams and looked up again on each call while it is still
     * empty.
     */
    private static String channel;
    /**
     * Stays empty if the encoding below throws, so requests then carry an empty User-Agent.
     */
    static String userAgent = "";

    static {
        try {
            // Model, product, SDK level, version name and version code are joined by underscores,
            // then URL-encoded as UTF-8. Spaces become '+' and other unsafe characters become
            // percent escapes, so a model "Pixel 5" starts the value as "Pixel+5_".
            userAgent = URLEncoder.encode(Build.MODEL + "_" + Build.PRODUCT + "_" + Build.VERSION.SDK_INT + "_" + BuildConfig.VERSION_NAME + "_" + BuildConfig.VERSION_CODE, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread until the response arrives, so it must not run on the Android main
     * thread, and the caller must close the returned Response. The parameters travel as a POST
     * form body. With null params no common fields are added and the body is empty.
     */
    public static Response get(String url, Map<String, String> params) throws IOException {
        Logger.i("请求地址：%s", url);
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            // Writes into the caller's map, so the common fields remain there afterwards and
            // overwrite any caller values stored under the same keys.
            addCommonParams(params);
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                builder.add(key, params.get(key));
            }
        }
        Request request = new Request
                .Builder()
                .url(url)
                .post(builder.build())
                .tag(url)
                .header("User-Agent", userAgent)
                .build();
        return httpClient.newCall(request).execute();
    }

    /**
     * Builds the same request as get but queues it on OkHttp's dispatcher. The callback runs on a
     * background thread, and the returned Call can be used to cancel it.
     */
    public static Call getAsync(String url, Map<String, String> params, BaseResponseCallback callback) {
        Logger.i("请求地址：%s", url);
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            addCommonParams(params);
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                builder.add(key, params.get(key));
            }
        }
        Request request = new Request
                .Builder()
                .url(url)
                .post(builder.build())
                .tag(url)
                .header("User-Agent", userAgent)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Identical to getAsync except that it accepts any OkHttp Callback.
     */
    public static Call getAsyncWithCallback(String url, Map<String, String> params, Callback callback) {
        Logger.i("请求地址：%s", url);
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            addCommonParams(params);
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                builder.add(key, params.get(key));
            }
        }
        Request request = new Request
                .Builder()
                .url(url)
                .post(builder.build())
                .tag(url)
                .header("User-Agent", userAgent)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
        return call;
    }

    // Adds the device and app parameters sent with every request.
    static Map<String, String> addCommonParams(Map<String, String> map) {
        // TextUtils.isEmpty treats null and "" alike, so a channel lookup that returned nothing is
        // tried again on the next request.
        if (TextUtils.isEmpty(channel)) {
            channel = DeviceInfo.getUmengChannel(MGardenApplication.instance);
        }
        map.put("app_pkg_name", nullToEmpty(BuildConfig.APPLICATION_ID));
        map.put("app_channel", nullToEmpty(channel));
        map.put("mac", nullToEmpty(DeviceInfo.getMacAddress()));
        map.put("deviceImei", nullToEmpty(DeviceInfo.getDeviceId(MGardenApplication.instance)));
        map.put("Location", nullToEmpty(LocationHelper.getAddress()));
        // Both key spellings carry the same address value.
        map.put("location", nullToEmpty(LocationHelper.getAddress()));
        map.put("client_version", nullToEmpty("" + BuildConfig.VERSION_CODE));
        map.put("accountType", nullToEmpty("50"));
        map.put("deviceVersion", nullToEmpty(Build.PRODUCT + ""));
        map.put("diviceId", nullToEmpty(DeviceIdUtils.deviceId));
        map.put("deviceType", "Android");
        map.put("client_type", "2");
        Logger.i(map.toString());
        return map;
    }

    /**
     * Turns null into "" so no null value reaches the form builders; an empty input also yields
     * "".
     */
    static String nullToEmpty(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    /**
     * Sends params as multipart text parts, then the file as a part named headPortrait, typed
     * application/octet-stream and named after the file. The file is read when OkHttp writes the
     * body on its background thread, so it must stay on disk until the call finishes. With null
     * params no common fields are sent.
     */
    public static Call uploadFile(String url, File file, Map<String, String> params, BaseResponseCallback callback) {
        Logger.i("请求地址：%s", url);
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (params != null) {
            addCommonParams(params);
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                builder.addFormDataPart(key, params.get(key));
            }
        }
        builder.addFormDataPart("headPortrait", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request
                .Builder()
                .url(url)
                .post(builder.build())
                .tag(url)
                .header("User-Agent", userAgent)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
        return call;
    }
}
