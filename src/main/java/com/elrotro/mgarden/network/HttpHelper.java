/*
 * Sends POST requests through one shared OkHttp client, as URL-encoded forms or, for a file
 * upload, as a multipart form. Each public method logs the URL, merges the caller's map with
 * device and build values from addCommonParams, copies every entry into the body, and sets the
 * same User-Agent header and a URL tag. postFormSync blocks and returns the Response, while the
 * other three enqueue the call and return it, so their callbacks run on an OkHttp worker thread.
 */
package com.elrotro.mgarden.network;

import android.os.Build;
import android.text.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.elrotro.mgarden.BuildConfig;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.LocationHelper;
import com.elrotro.mgarden.utils.DeviceIdUtils;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpHelper {
    /**
     * All requests share this one client and the connection pool held by NetClient; connect, read
     * and write each time out after 20 seconds, and failed connections are retried.
     */
    static OkHttpClient httpClient =new OkHttpClient.Builder()
            .followRedirects(true)
            .connectionPool(NetClient.connectionPool)
           .retryOnConnectionFailure(true)
            .readTimeout(20L, TimeUnit.SECONDS).writeTimeout(20L,TimeUnit.SECONDS)
            .connectTimeout(20L,TimeUnit.SECONDS).build();
    /**
     * Stays empty if the encoding below throws, so requests then carry an empty User-Agent.
     */
    static String userAgent ="";

    static {
        try {
            // URL-encoded so characters in device names fit the header. For example, model "Pixel
            // 7", product "panther" and SDK 34 give "Pixel+7_panther_34_2.7.2_62". The trailing 62
            // matches client_version.
            userAgent =URLEncoder.encode(Build.MODEL+"_"+Build.PRODUCT+"_"+Build.VERSION.SDK_INT+"_"+BuildConfig.VERSION_NAME+"_"+BuildConfig.VERSION_CODE,"utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread until the response arrives or an IOException is thrown, so it
     * cannot run on Android's main thread; the caller must close the returned Response.
     */
    public static Response postFormSync(String url, Map<String, String> params) throws IOException {
        Logger.i("\u8bf7\u6c42\u5730\u5740\uff1a%s", url);
        FormBody.Builder body =new FormBody.Builder();
        //添加请求参数
        if(params!=null){
            // Only reached with a non-null map; a null map sends an empty form with no common
            // values.
            addCommonParams(params);
            for(String key : params.keySet()){
                body.add(key,params.get(key));
            }
        }
        // The URL doubles as the request tag, so a call can be matched to its address among
        // running or queued calls.
        Request request =new Request.Builder().url(url).post(body.build()).tag(url).header("User-Agent", userAgent).build();
        return httpClient.newCall(request).execute();
    }

    public static Call uploadFile(String url, File file, Map<String, String> params,JsonCallback callback){
        Logger.i("\u8bf7\u6c42\u5730\u5740\uff1a%s", url);
        MultipartBody.Builder builder =new MultipartBody.Builder().setType(MultipartBody.FORM);
        //添加请求参数
        if(params!=null){
            addCommonParams(params);
            for(String key : params.keySet()){
                builder.addFormDataPart(key,params.get(key));
            }
        }
        // The file part goes after all form fields, with a generic binary media type.
        builder.addFormDataPart("headPortrait",file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"),file));
            Request request = new Request.Builder()
		            .url(url)
		            .post(builder.build())
		            .tag(url)
		            .header("User-Agent",userAgent)
		            .build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
        return call;
    }

    public static Call postFormCallback(String url, Map<String, String> params,Callback callback){
        Logger.i("\u8bf7\u6c42\u5730\u5740\uff1a%s", url);
        FormBody.Builder body =new FormBody.Builder();
        //添加请求参数
        if(params!=null){
            addCommonParams(params);
            for(String key : params.keySet()){
                body.add(key,params.get(key));
            }
        }
        Request request =new Request.Builder().url(url).post(body.build()).tag(url).header("User-Agent", userAgent).build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
        return call;
    }

    private static String cachedChannel;
    public static Call postFormJsonCallback(String url, Map<String, String> params,JsonCallback callback){
        Logger.i("\u8bf7\u6c42\u5730\u5740\uff1a%s", url);
        FormBody.Builder body =new FormBody.Builder();
        //添加请求参数
        if(params!=null){
            addCommonParams(params);
            for(String key : params.keySet()){
                body.add(key,params.get(key));
            }
        }
        Request request =new Request.Builder().url(url).post(body.build()).tag(url).header("User-Agent", userAgent).build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
        return call;
    }

    static String orEmpty(String value) {
        if (TextUtils.isEmpty(value)) return "";
        return value;
    }

    /**
     * Writes the common values into the caller's map and returns that same map, so the map must be
     * mutable and any caller keys with these names are overwritten. The channel is looked up once
     * and kept, and looked up again only while it is still empty. Each looked-up value passes
     * through orEmpty, so a null becomes an empty string.
     */
    static Map<String,String> addCommonParams(Map<String,String> params){
        if (TextUtils.isEmpty(cachedChannel)) {
            cachedChannel = DeviceInfo.getUmengChannel(MGardenApplication.instance);
        }
        params.put("app_pkg_name", orEmpty(BuildConfig.APPLICATION_ID));
        params.put("app_channel", orEmpty(cachedChannel));
        params.put("mac", orEmpty(DeviceInfo.getMacAddress()));
        params.put("deviceImei", orEmpty(DeviceInfo.getDeviceId(MGardenApplication.instance)));
        params.put("Location", orEmpty(LocationHelper.getAddress()));
        params.put("location", orEmpty(LocationHelper.getAddress()));
        params.put("client_version", orEmpty(""+BuildConfig.VERSION_CODE));
        params.put("accountType", orEmpty("50"));
        params.put("deviceVersion", orEmpty(""+Build.PRODUCT));
        params.put("diviceId", orEmpty(DeviceIdUtils.deviceId));
        params.put("deviceType", "Android");
        params.put("client_type", "2");
        Logger.i(params.toString());
        return params;
    }
}
