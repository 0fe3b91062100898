/*
 * Sends form-encoded POST requests to the game server and downloads files over HTTP with OkHttp,
 * reporting outcomes through callback objects. doPost and doPostBackground refresh the base
 * address, add four device fields plus the caller's parameters, enqueue on the shared httpClient,
 * parse the JSON reply into the callback's type argument and post handling to the libGDX render
 * thread. There, a numeric result code picks success, fail, error or, in doPost only, a forced
 * return to the login screen. download streams a GET response into a file on its own single-thread
 * client and calls its callback straight from that network thread.
 */
package com.elrotro.mgarden.utils.netutils;

import com.alibaba.fastjson.JSON;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NetClient {
    /**
     * Request paths are appended to this value with no separator, so it has to end with a slash;
     * on Android it is replaced by updateBaseUrl before every post.
     */
    public static String baseUrl = "http://10.0.1.26/";
    /**
     * Keeps up to five idle connections alive for 60 seconds, shared by httpClient.
     */
    public static ConnectionPool connectionPool = new ConnectionPool(5, 60, TimeUnit.SECONDS);

    /**
     * The dispatcher's thread count equals the processor count, with a floor of one; doPost and
     * doPostBackground both enqueue here.
     */
    public static OkHttpClient httpClient = new OkHttpClient
            .Builder()
            .dispatcher(new Dispatcher(Executors.newFixedThreadPool(Math.max(Runtime.getRuntime().availableProcessors(), 1))))
            .connectionPool(connectionPool)
            .build();

    /**
     * One thread and one pooled connection, so downloads run one at a time in queue order and
     * never take threads from the post client.
     */
    static OkHttpClient backgroundClient = new OkHttpClient
            .Builder().connectionPool(new ConnectionPool(1, 60, TimeUnit.SECONDS))
            .dispatcher(new Dispatcher(Executors.newFixedThreadPool(1)))
            .build();

    /**
     * Called at the start of each post, so a host change reported by the platform takes effect on
     * the next request; elsewhere the static default stays.
     */
    public static void updateBaseUrl() {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            baseUrl = StorageManager.getInstance().getPlatform().getServerHost();
        }
    }

    /**
     * The reply type is read from the callback's generic superclass, so the callback must be a
     * direct subclass that fixes T, e.g. new NetCallback<LoginResult>() {...} parses into
     * LoginResult; otherwise the cast throws inside the try and the request ends in failed.
     */
    public static <T extends NetResult> void doPost(final String nodeUrl, Map<String, String> params, final NetCallback<T> callback) {
        updateBaseUrl();
        // The wait actor's user object must be the Group that shows it; the group stays
        // untouchable until unwait re-enables it.
        if (callback.wait != null) {
            ((Group) callback.wait.getUserObject()).addActor(callback.wait);
            ((Group) callback.wait.getUserObject()).setTouchable(Touchable.disabled);
        }
        // Common device fields go first and caller parameters follow; FormBody keeps duplicates,
        // so a caller key with the same name is sent twice rather than replacing the common one.
        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add("deviceType", StorageManager.getInstance().getPlatform().getPlatformName());
        paramsBuilder.add("app_pkg_name", StorageManager.getInstance().getPlatform().getPackageName());
        paramsBuilder.add("app_channel", StorageManager.getInstance().getPlatform().getChannel());
        paramsBuilder.add("client_version", StorageManager.getInstance().getPlatform().getVersionCode() + "");
        if (params != null) {
            for (String key : params.keySet()) {
                paramsBuilder.add(key, params.get(key));
            }
        }
        Gdx.app.log("doPost", baseUrl + nodeUrl + " " + paramsBuilder);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.post(paramsBuilder.build());
        reqBuilder.url(baseUrl + nodeUrl);
        // enqueue returns at once; both handlers below run on a dispatcher thread, not the render
        // thread.
        httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Every outcome is posted to the render thread, and unwait runs first so the
                // overlay is gone before the callback reacts.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        callback.unwait();
                        callback.failed(e);
                    }
                });
            }

            @SuppressWarnings("unused")
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once.
                    final String ret = response.body().string();
                    Gdx.app.log("onResponse", baseUrl + nodeUrl + "#####" + ret);
                    // An empty body with a 2xx status is reported as a network failure, not passed
                    // to the parser.
                    if (ret == null || ret.length() == 0) {//返回为空
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                callback.unwait();
                                callback.failed(new IOException("网络异常"));
                            }
                        });
                    } else {//正常返回数据
                        try {
                            // Parsing happens on the network thread, so only the finished object
                            // is handed to the render thread.
                            final T result = JSON.parseObject(ret, ((ParameterizedType) callback.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);//将json字符串转成想要的对象
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    callback.unwait();
                                    // Codes: -2 goes to error (which defaults to fail), -1 means
                                    // the session is invalid, 0 goes to fail and 1 to success; any
                                    // other value ends after unwait with no callback method
                                    // called.
                                    switch (result.getResult()) {
                                        case -2:
                                            callback.error(result);
                                            break;
                                        case -1://登陆失败
                                            // Drops the token in memory and the stored token and
                                            // password; flush writes the preferences so a restart
                                            // does not log in again with them.
                                            UserInfo.get().setToken(null);
                                            Preferences userPrefs = AppPreferences.getUserPrefs();
                                            userPrefs.remove("token");
                                            userPrefs.remove("password");
                                            userPrefs.flush();
                                            // With no login screen yet, one is created, flagged as
                                            // logged in elsewhere and loaded through the loading
                                            // stage before the transition; the callback itself
                                            // gets no notification for this code.
                                            if (MainGame.getInstance().loginScreen == null) {
                                                MainGame.getInstance().loginScreen = new LoginScreen();
                                                MainGame.getInstance().loginScreen.setLoggedInElsewhere(true);
                                                MainGame.getInstance().loadingStage.load(MainGame.getInstance().loginScreen);
                                                final BaseStage stage = MainGame.getInstance().getScreen();
                                                ScreenTransition.lastTransitionTime = 0;
                                                ScreenTransition.start(stage, MainGame.getInstance().loadingStage, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The stage that was showing is disposed only after
                                                        // the transition finishes.
                                                        stage.dispose();
                                                    }
                                                });
                                            } else if (MainGame.getInstance().getScreen() != MainGame.getInstance().loginScreen) {
                                                final BaseStage stage = MainGame.getInstance().getScreen();
                                                MainGame.getInstance().loginScreen.setLoggedInElsewhere(true);
                                                ScreenTransition.lastTransitionTime = 0;
                                                ScreenTransition.start(stage, MainGame.getInstance().loginScreen, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        stage.dispose();
                                                    }
                                                });
                                            }
                                            break;
                                        case 0:
                                            callback.fail(result);
                                            break;
                                        case 1:
                                            callback.success(result);
                                            break;
                                    }
                                }
                            });
                        } catch (final Exception e) {//正常返回解析异常
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    callback.unwait();
                                    callback.failed(e);
                                }
                            });
                        }
                    }
                } else {// HTTP错误
                    // Reading the error body here consumes and closes it; the callback then gets
                    // failed with the HTTP status code in the message.
                    Gdx.app.log("onResponse异常", baseUrl + nodeUrl + "#####" + response.body().string());
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            callback.unwait();
                            callback.failed(new IOException("网络异常：" + response.code()));
                        }
                    });
                }
            }
        });
    }

    /**
     * Methods are called on the download client's thread, not the render thread, so UI work inside
     * them must be posted by the caller; only onSuccess is required.
     */
    public abstract static class DownloadCallback {
        public abstract void onSuccess(File file);

        public void onProgress(float progress) {
        }

        public void onError(String msg) {
        }

        public void onCancelled() {
        }
    }

    /**
     * Returns the Call so the caller can cancel it; the request is tagged with its URL.
     */
    public static Call download(final String url, final File file, final DownloadCallback callback) {
        Call call = backgroundClient.newCall(new Request.Builder().tag(url).get().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any partial file is removed first, and finally makes sure the callback still
                // fires if the delete throws.
                try {
                    file.delete();
                } finally {
                    // A cancel before or during connection arrives here with isCanceled true and
                    // becomes onCancelled instead of onError.
                    if (call.isCanceled()) {
                        callback.onCancelled();
                    } else {
                        callback.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    InputStream in = new BufferedInputStream(response.body().byteStream());
                    OutputStream out = null;
                    long totalBytes = 0;
                    long fileLen;
                    try {
                        // A missing or non-numeric Content-Length throws and falls back to
                        // available(), which counts only bytes readable without blocking and may
                        // be 0; a length of 0 or less switches off the progress updates in the
                        // loop.
                        fileLen = Long.parseLong(response.header("Content-Length"));
                    } catch (Exception e) {
                        fileLen = in.available();
                    }
                    try {
                        // Parent directories are created only when the file does not already
                        // exist.
                        if (!file.exists()) {
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                        }
                        // FileOutputStream truncates an existing file, so an earlier copy is
                        // overwritten, not appended to.
                        out = new BufferedOutputStream(new FileOutputStream(file));
                        byte[] buf = new byte[2048];
                        int len;
                        long sTime = 0;

                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            totalBytes += len;

                            // report progress at most about every 18 ms
                            if (fileLen > 0 && (System.currentTimeMillis() - sTime) > 18) {
                                // E.g. 250,000 of 1,000,000 bytes reports 0.25; sTime starts at 0,
                                // so the first chunk always reports.
                                callback.onProgress(1.0f * totalBytes / fileLen);
                                sTime = System.currentTimeMillis();
                            }
                        }
                        out.flush();
                        // The final 1 is sent even when the length was unknown and no earlier
                        // progress was reported.
                        callback.onProgress(1);
                        // A cancel during reading usually throws into the catch below; this check
                        // covers a cancel that lands after the last read completed.
                        if (call.isCanceled()) {
                            file.delete();
                            callback.onCancelled();
                        } else {
                            callback.onSuccess(file);
                        }
                    } catch (Exception e) {
                        // Any failure while writing leaves no partial file behind.
                        file.delete();
                        callback.onError(e.toString());
                    } finally {
                        // Close errors are swallowed so they cannot replace the outcome already
                        // reported.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    // The body is closed unread to free the connection, then the status is
                    // reported as code and reason, e.g. "404:Not Found".
                    response.close();
                    callback.onError(response.code() + ":" + response.message());
                }
            }
        });
        return call;
    }

    /**
     * Holds an optional wait actor shown while a request runs; the post methods read its type
     * argument by reflection, so subclasses must fix T directly.
     */
    public static abstract class NetCallback<T extends NetResult> {
        private Actor wait;
        private boolean onUiThread = true;

        public NetCallback() {
        }

        public NetCallback(boolean onUiThread) {
            this.onUiThread = onUiThread;
        }

        /**
         * The actor's user object must be the Group it will be added to and whose touch input is
         * toggled.
         */
        public NetCallback(Actor wait) {
            this.onUiThread = true;
            this.wait = wait;
        }

        /**
         * Re-enables touch on the owning group and detaches the overlay; does nothing without a
         * wait actor.
         */
        public void unwait() {
            if (wait != null) {
                ((Actor) wait.getUserObject()).setTouchable(Touchable.enabled);
                wait.remove();
            }
        }

        public Actor getWait() {
            return this.wait;
        }

        public abstract void success(T t);

        /**
         * Does nothing by default; error and failed both route here, so overriding fail alone
         * covers every non-success outcome.
         */
        public void fail(NetResult t) {

        }

        public void error(NetResult t) {
            fail(t);
        }

        /**
         * Wraps the throwable into a NetResult with result 0 and a fixed message and passes it to
         * fail; the throwable itself is dropped, so override this to inspect it.
         */
        public void failed(Throwable t) {
            NetResult ret = new NetResult();
            ret.setResult(0);
            ret.setDescription("网络错误，请检查设备是否联网");
            fail(ret);
        }

        public void cancelled() {

        }
    }

    /**
     * Same request flow as doPost on the same httpClient, but the wait group is not made
     * untouchable and code -1 goes to fail without clearing credentials or changing screens.
     */
    public static <T extends NetResult> void doPostBackground(final String nodeUrl, Map<String, String> params, final NetCallback<T> callback) {
        updateBaseUrl();
        if (callback.wait != null) {
            ((Group) callback.wait.getUserObject()).addActor(callback.wait);
        }
        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add("deviceType", StorageManager.getInstance().getPlatform().getPlatformName());
        paramsBuilder.add("app_pkg_name", StorageManager.getInstance().getPlatform().getPackageName());
        paramsBuilder.add("app_channel", StorageManager.getInstance().getPlatform().getChannel());
        paramsBuilder.add("client_version", StorageManager.getInstance().getPlatform().getVersionCode() + "");
        if (params != null) {
            for (String key : params.keySet()) {
                paramsBuilder.add(key, params.get(key));
            }
        }
        Gdx.app.log("doPostBackground", baseUrl + nodeUrl + " " + paramsBuilder);
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.post(paramsBuilder.build());
        reqBuilder.url(baseUrl + nodeUrl);
        httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        callback.unwait();
                        // Unlike doPost, the message passed on includes the original exception's
                        // text.
                        callback.failed(new IOException("网络异常：" + e.getMessage()));
                    }
                });
            }

            @SuppressWarnings("unused")
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String ret = response.body().string();
                    Gdx.app.log("---onResponse", baseUrl + nodeUrl + "#####" + ret);
                    if (ret == null || ret.length() == 0) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                callback.unwait();
                                callback.failed(new IOException("网络异常"));
                            }
                        });
                    } else {
                        try {
                            final T result = JSON.parseObject(ret, ((ParameterizedType) callback.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);//将json字符串转成想要的对象
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    callback.unwait();
                                    switch (result.getResult()) {
                                        case -2:
                                            callback.error(result);
                                            break;
                                        // Here -1 is treated exactly like 0.
                                        case -1:
                                            callback.fail(result);
                                            break;
                                        case 0:
                                            callback.fail(result);
                                            break;
                                        case 1:
                                            callback.success(result);
                                            break;
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    callback.unwait();
                                    callback.failed(e);
                                }
                            });
                        }
                    }
                } else {
                    // The body is closed unread, and the failure message carries the HTTP reason
                    // phrase rather than the status code.
                    response.close();
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            callback.unwait();
                            callback.failed(new IOException("网络异常：" + response.message()));
                        }
                    });
                }
            }
        });
    }

}
