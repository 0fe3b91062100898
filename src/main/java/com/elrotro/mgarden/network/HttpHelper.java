package com.elrotro.mgarden.network;

import android.os.Build;
import android.text.TextUtils;

import c.aa;
import c.ab;
import c.e_2;
import c.f;
import c.p;
import c.u;
import c.v;
import c.w;
import c.z;

import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.DeviceUtils;
import com.elrotro.mgarden.utils.LocationHelper;
import com.elrotro.mgarden.utils.AppConstants;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpHelper {
    /**
     * One client is built once and shared by every request, with the same 20-second value passed
     * to all three duration settings.
     */
    static w httpClient =new w.a_2()
            .a(true)
            .a(NetClient.connectionPool)
           .b(true)
            .b(20L, TimeUnit.SECONDS).c(20L,TimeUnit.SECONDS)
            .a(20L,TimeUnit.SECONDS).a();
    static String userAgent ="";

    static {
        try {
            // URL-encoded so characters in device names fit the header. For example, model "Pixel
            // 7", product "panther" and SDK 34 give "Pixel+7_panther_34_2.6.5_55". The trailing 55
            // matches client_version.
            userAgent =URLEncoder.encode(Build.MODEL+"_"+Build.PRODUCT+"_"+Build.VERSION.SDK_INT+"_2.6.5_55","utf-8");
        } catch (Exception e) {
            // If encoding fails, requests go out with an empty User-Agent value.
            e.printStackTrace();
        }
    }

    public static ab postFormSync(String url, Map<String, String> params) throws IOException {
        Logger.i("\u8bf7\u6c42\u5730\u5740\uff1a%s", url);
        p.a_2 body =new p.a_2();
        //添加请求参数
        if(params!=null){
            // Common parameters are written into the caller's map, so the map must be mutable, and
            // same-named caller entries are overwritten. With null params, the body has neither
            // caller nor common parameters.
            addCommonParams(params);
            for(String key : params.keySet()){
                body.a(key,params.get(key));
            }
        }
        z request =new z.a_2().a(url).a(body.a()).a((Object) url).b("User-Agent", userAgent).b();
        return httpClient.a(request).a();
    }

    public static e_2 uploadFile(String url, File file, Map<String, String> params,JsonCallback callback){
        Logger.i("\u8bf7\u6c42\u5730\u5740\uff1a%s", url);
        v.a_2 builder =new v.a_2().a(v.e);
        //添加请求参数
        if(params!=null){
            addCommonParams(params);
            for(String key : params.keySet()){
                builder.a(key,params.get(key));
            }
        }
        builder.a("headPortrait",file.getName(), aa.a(u.a("application/octet-stream"),file));
            z request = new z.a_2()
		            .a(url)
		            .a(builder.a())
		            .a((Object) url)
		            .b("User-Agent",userAgent)
		            .b();
        e_2 call = httpClient.a(request);
        call.a(callback);
        return call;
    }

    public static e_2 postFormCallback(String url, Map<String, String> params,f callback){
        Logger.i("\u8bf7\u6c42\u5730\u5740\uff1a%s", url);
        p.a_2 body =new p.a_2();
        //添加请求参数
        if(params!=null){
            addCommonParams(params);
            for(String key : params.keySet()){
                body.a(key,params.get(key));
            }
        }
        z request =new z.a_2().a(url).a(body.a()).a((Object) url).b("User-Agent", userAgent).b();
        e_2 call = httpClient.a(request);
        call.a(callback);
        return call;
    }

    /**
     * Looked up lazily on first use, and again on every call while it is still empty.
     */
    private static String cachedChannel;
    public static e_2 postFormJsonCallback(String url, Map<String, String> params,JsonCallback callback){
        Logger.i("\u8bf7\u6c42\u5730\u5740\uff1a%s", url);
        p.a_2 body =new p.a_2();
        //添加请求参数
        if(params!=null){
            addCommonParams(params);
            for(String key : params.keySet()){
                body.a(key,params.get(key));
            }
        }
        z request =new z.a_2().a(url).a(body.a()).a((Object) url).b("User-Agent", userAgent).b();
        e_2 call = httpClient.a(request);
        call.a(callback);
        return call;
    }

    /**
     * Turns null or empty into "", so no form value is ever null.
     */
    static String orEmpty(String value) {
        if (TextUtils.isEmpty(value)) return "";
        return value;
    }

    static Map<String,String> addCommonParams(Map<String,String> params){
        if (TextUtils.isEmpty(cachedChannel)) {
            cachedChannel = DeviceUtils.getChannel(MGardenApplication.instance);
        }
        params.put("app_pkg_name", orEmpty("com.example.appstore.lo"));
        params.put("app_channel", orEmpty(cachedChannel));
        params.put("mac", orEmpty(DeviceUtils.getMacAddress()));
        params.put("deviceImei", orEmpty(DeviceUtils.getImei(MGardenApplication.instance)));
        params.put("Location", orEmpty(LocationHelper.getLocation()));
        params.put("location", orEmpty(LocationHelper.getLocation()));
        params.put("client_version", orEmpty("55"));
        params.put("accountType", orEmpty("50"));
        params.put("deviceVersion", orEmpty(""+Build.PRODUCT));
        params.put("diviceId", orEmpty(AppConstants.deviceId));
        params.put("deviceType", "Android");
        params.put("client_type", "2");
        Logger.i(params.toString());
        return params;
    }
}
