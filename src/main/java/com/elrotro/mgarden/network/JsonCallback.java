/*
 * Handles an OkHttp response on a worker thread: a successful status has its body read, optionally
 * saved to a cache file, and parsed with Gson into the given bean class, while a failed status, a
 * parse error or a network error becomes an IOException. Either outcome is posted to the main
 * thread, where onSuccess gets the bean or onError gets the exception before an error toast.
 */
package com.elrotro.mgarden.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Callback;
import okhttp3.Response;

import com.google.common.io.Files;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.error.ApiErrorException;
import com.elrotro.mgarden.utils.ToastUtils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

public abstract class JsonCallback<T extends BResponceBean> implements Callback {
    private Class<T> beanClass;
    /**
     * Static, so every instance posts to the same main-thread queue and subclass callbacks run on
     * the UI thread.
     */
    private static final Handler mainHandler=new Handler(Looper.getMainLooper());
    public JsonCallback(Class<T> beanClass) {
        this.beanClass=beanClass;
    }

    // 在主线程分发结果：IOException走错误回调，其余按解析结果处理
    private void dispatchResult(final Object result) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The toast is picked by exception type after onError runs; parse failures are
                // wrapped in a plain IOException and get the generic toast.
                if(result instanceof IOException) {
                    onError((IOException) result);
                    if (result instanceof UnknownHostException) {
                        ToastUtils.showToast("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
                    } else if (result instanceof ApiErrorException) {
                        ToastUtils.showToast("\u7f51\u7edc\u5f02\u5e38[" + ((ApiErrorException) result).getMessage() + "]");
                    } else {
                        ToastUtils.showToast("\u7f51\u7edc\u5f02\u5e38");
                    }
                } else
                    onSuccess((T)result);
            }
        },0L);
    }

    public abstract void onSuccess(T bean);
    public void onError(IOException ex){}

    // 缓存文件名，为空时不缓存
    private String cacheKey="";
    private void saveToCache(String json) {
        if (!TextUtils.isEmpty(cacheKey)) {
            try {
                Files.write(json.getBytes(), new File(MGardenApplication.instance.getCacheDir().getAbsolutePath()+ File.separator+cacheKey));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(okhttp3.Call call, Response response) {
        if(response.isSuccessful()){
            try {
                String result=response.body().string();
                Logger.i(result);
                saveToCache(result);
                // An empty body makes Gson return null, so getResult throws and the catch below
                // turns it into a failure.
                T bean= new com.google.gson.Gson().fromJson(result, beanClass);
                if (bean.getResult() == -1) {
                    // The logout is queued before the bean, so it runs before onSuccess, which
                    // still receives the bean.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MGardenApplication.instance.logout();
                        }
                    },0L);
                }
                dispatchResult(bean);
            } catch (Exception e) {
                onFailure(call,new IOException(e));
            }
        } else {
            // For example, a 404 with message Not Found becomes an ApiErrorException with message
            // Not Found:404, which appears in its toast.
            onFailure(call, new ApiErrorException(response.message()+":"+response.code()));
        }
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        Logger.e(e, "Exception msg: %s", e.getMessage());
        dispatchResult(e);
    }
}
