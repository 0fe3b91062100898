/*
 * Handles an OkHttp response by reading the body as text, logging it, passing it to writeCache,
 * parsing it with Gson into the bean class given to the constructor, and handing the result to the
 * main thread. Every failure ends in onFailure and then deliverResult, whatever its source: a
 * transport error, a non-2xx status, or an exception while reading or parsing. deliverResult calls
 * onNetworkError and shows a toast for an error, and calls onSuccess for a parsed bean. A bean
 * whose result is -1 also queues a logout before it is delivered.
 */
package com.elrotro.mgarden.account;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.error.ApiErrorException;
import com.elrotro.mgarden.utils.ToastUtils;
import com.orhanobut.logger.Logger;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

public abstract class BaseResponseCallback<T extends BResponceBean> implements Callback {

    private Class<T> responseClass;
    /**
     * One static handler on the main looper is shared by every callback instance, so onSuccess and
     * onNetworkError always run on the UI thread even though OkHttp calls in from a background
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String cacheFileName = "";

    public BaseResponseCallback(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e(e, "Exception msg: %s", e.getMessage());
        deliverResult(e);
    }

    /**
     * The Object parameter carries either an IOException or a parsed bean, and the instanceof
     * check picks the path. Anything that is not an IOException is cast to T unchecked.
     */
    private void deliverResult(final Object result) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (result instanceof IOException) {
                    onNetworkError((IOException)result);
                    // ApiErrorException is passed to onFailure, so it is an IOException subclass
                    // and reaches this chain. A non-2xx status therefore produces a toast such as
                    // "网络异常[Not Found:404]".
                    if (result instanceof UnknownHostException) {
                        ToastUtils.showToast("网络不可用，请检查网络设置");
                    } else if (result instanceof ApiErrorException){
                        ToastUtils.showToast("网络异常["+((ApiErrorException)result).getMessage()+"]");
                    } else {
                        ToastUtils.showToast("网络异常");
                    }
                } else {
                    onSuccess((T)result);
                }
            }
        }, 0);
    }

    /**
     * Writes nothing while cacheFileName is empty. A write error is printed and swallowed, so
     * caching never blocks delivery.
     */
    private void writeCache(String string) {
        if (!TextUtils.isEmpty(cacheFileName)) {
            try {
                com.google.common.io.Files.write(string.getBytes(),
                        new File(MGardenApplication.instance.getCacheDir().getAbsolutePath()
                                +File.separator+cacheFileName));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {

            try {

                // The body can be consumed only once, so this single string is reused for logging,
                // caching and parsing.
                String text = response.body().string();
                Logger.i(text);
                writeCache(text);

                T obj = new com.google.gson.Gson().fromJson(text, responseClass);
                // If Gson returns null for an empty body, this dereference throws, and the catch
                // below turns it into a network error.
                if(obj.getResult() == -1){
                    // The logout and the later delivery are posted to the same main-thread queue,
                    // so the logout runs before onSuccess receives the -1 bean.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MGardenApplication.instance.logout();
                        }
                    }, 0);
                }
                deliverResult(obj);
            } catch (Exception e) {
                // Wraps any read or parse exception so subclasses only ever see an IOException.
                onFailure(call, new IOException(e));
            }

        } else {
            onFailure(call, new ApiErrorException(response.message() + ":" + response.code()));
        }
    }

    public abstract void onSuccess(T responseObject);

    /** 当网络发生错误时的回调
     *  @param e exception
     */
    public void onNetworkError(IOException e) {

    }
}
