/*
 * Hosts the libGDX game activity and the Android services around it. onCreate registers a receiver
 * for lesson launch and failure notices, starts MainGame (whose callback installs the Android
 * platform bridge into StorageManager), registers push services depending on granted permissions,
 * and starts a hidden WebView preload of the H5 login page whose outcome is kept in preferences.
 * onResume turns a pending failure notice into a dialog and subscribes to AppStateObservable, and
 * onPause unsubscribes. onDestroy tears down graphics and static references by reflection. The
 * Huawei sign-in, sharing and loading-dialog helpers are called from outside and post their UI
 * work to the main thread.
 */
package com.elrotro.mgarden;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.ObjectMap;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.igexin.sdk.PushManager;
import com.elrotro.mgarden.account.ApiClient;
import com.elrotro.mgarden.account.HuaweiAccountManager;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.getui.GTPushService;
import com.elrotro.mgarden.getui.MTGTIntentService;
import com.elrotro.mgarden.jobs.JobQueueManager;
import com.elrotro.mgarden.jobs.ShareActivityJob;
import com.elrotro.mgarden.ui.base.LoadingDialog;
import com.elrotro.mgarden.utils.AndroidPlatformBridge;
import com.elrotro.mgarden.utils.LocationHelper;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.state.AppStateObservable;
import com.elrotro.mgarden.utils.platform.SoftKeyboardListener;
import com.elrotro.mgarden.utils.bridge.PlatformBridge;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.widget.ShareDialog;
import com.elrotro.mgarden.widget.VideoPlayer;
import com.orhanobut.logger.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.mwplay.nativefont.NativeFont;

public class AndroidLauncher extends AndroidApplication implements Observer {
    /**
     * A "launcher" broadcast records the class id of the launched lesson and clears any pending
     * error. An "exception" broadcast only sets the flag, so the dialog in onResume names
     * whichever id was recorded last, or shows nothing if no id was ever recorded.
     */
    BroadcastReceiver launchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.elrotro.game.launcher")) {
                pendingLaunchError = false;
                lastLaunchClassId = intent.getStringExtra("SP_LAST_LAUNCH_CLASS_ID");
            } else if (intent.getAction().equalsIgnoreCase("com.elrotro.game.exception")) {
                pendingLaunchError = true;
            }
        }
    };
    /**
     * Both fields are written by launchReceiver and read in onResume. The id is expected to end in
     * three digits, which onResume parses as the lesson number.
     */
    String lastLaunchClassId;
    boolean pendingLaunchError;
    /**
     * Ensures that each activity instance creates only one hidden preload WebView.
     */
    private boolean h5PreloadStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elrotro.game.launcher");
        intentFilter.addAction("com.elrotro.game.exception");
        // Registered here and unregistered first thing in onDestroy, so the receiver lives exactly
        // as long as the activity.
        registerReceiver(launchReceiver, intentFilter);
        setLogLevel(LOG_NONE);
        // When the activity is recreated from saved state, cached assets from the previous
        // instance are dropped before the game is initialized again.
        if (null != savedInstanceState)
            AssetLoader.getInstance().clear();
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // The Runnable handed to MainGame sets the Android platform bridge on StorageManager. The
        // keyboard listener added below does nothing while StorageManager has no platform.
        initialize(new MainGame(new Runnable() {
            @Override
            public void run() {
                StorageManager.setPlatformBridge(new AndroidPlatformBridge());
            }
        }), config);
        // Permissions are only checked here, never requested. The granted count is just logged.
        int storagePermission = getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName());
        boolean storageGranted = storagePermission == PackageManager.PERMISSION_GRANTED;
        int readPermission = getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName());
        boolean readGranted = readPermission == PackageManager.PERMISSION_GRANTED;
        int grantedCount = 0;
        if (storageGranted)
            ++grantedCount;
        if (readGranted)
            ++grantedCount;
        Logger.i("个推权限打开数量" + grantedCount + "/2");
        // 个推注册
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || storageGranted) && readGranted)
            PushManager.getInstance().initialize(this.getApplicationContext(), GTPushService.class);
        // The initialize call above runs only when phone-state access is granted and, from Android
        // M on, storage access too; before M, only phone-state matters. The intent-service
        // registration always runs. If initialize was skipped, onRequestPermissionsResult calls it
        // later for request code 1.
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), MTGTIntentService.class);
        // Any system UI visibility change, such as bars revealed by a swipe, immediately reapplies
        // the full-screen flags.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideSystemUi(getWindow());
            }
        });
        addKeyboardLayoutListener();
        preloadH5Login();
    }

    @Override
    protected void onResume() {
        // Full-screen flags are applied again on every resume, before super.onResume.
        hideSystemUi(getWindow());
        super.onResume();
        if (pendingLaunchError) {
            // The flag is cleared before the dialog is built, so a failure is reported at most
            // once even when building the dialog throws.
            pendingLaunchError = false;
            if (!TextUtils.isEmpty(lastLaunchClassId))
                try {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AndroidLauncher.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                    com.badlogic.gdx.utils.StringBuilder dialogStr = new com.badlogic.gdx.utils.StringBuilder();
                    dialogStr.append("麦田");
                    // The subject word is picked by the first matching substring in the order en,
                    // lo, ma, rz, falling back to pinyin. For example, an id containing "ma" and
                    // ending in "012" gives math, number 12, since parseInt drops leading zeros.
                    // Ids containing "py" use the unit word instead of the lesson word. A short id
                    // or a non-numeric ending throws, the error is caught, and no dialog appears.
                    dialogStr.append(
                            lastLaunchClassId.contains("en") ? "英语"
                                    : lastLaunchClassId.contains("lo") ? "思维"
                                    : lastLaunchClassId.contains("ma") ? "数学"
                                    : lastLaunchClassId.contains("rz") ? "认字"
                                    : "拼音");
                    dialogStr.append("第");
                    dialogStr.append(Integer.parseInt(lastLaunchClassId.substring(lastLaunchClassId.length() - 3)));
                    dialogStr.append(lastLaunchClassId.contains("py") ? "单元" : "课");
                    dialogStr.append("已损坏");
                    alertDialog.setTitle(dialogStr.toString())
                            .setMessage("请您长按课程按钮删除课程后，重新进行下载安装！")
                            .setPositiveButton("知道了", null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        // The observer is added on every resume and removed on every pause, so update only reacts
        // while the activity is in the foreground. resume() is called only after the observer is
        // attached.
        AppStateObservable.getInstance(Gdx.app).addObserver(this);
        AppStateObservable.getInstance(Gdx.app).resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppStateObservable.getInstance(Gdx.app).deleteObserver(this);
        // The observer is removed before pause() is signalled.
        AppStateObservable.getInstance(Gdx.app).pause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before anything else, matching the registration in onCreate.
        unregisterReceiver(launchReceiver);
        // Only when the activity is destroyed without finishing, as in a configuration recreation,
        // this clears the managed graphics caches and invokes AndroidGraphics' non-public destroy
        // method through reflection. A failure is printed and teardown continues.
        if (!isFinishing())
            try {
                graphics.clearManagedCaches();
                Method destroyMethod = AndroidGraphics.class.getDeclaredMethod("destroy");
                destroyMethod.setAccessible(true);
                destroyMethod.invoke(graphics);
            } catch (Exception e) {
                e.printStackTrace();
            }
        try {
            // Releasing and nulling the manager means a later login call creates a fresh
            // HuaweiAccountManager.
            if (null != huaweiLogin) {
                huaweiLogin.release();
                huaweiLogin = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Sets NativeFont's static listener field to null so that the static reference no
            // longer holds onto this instance's listener.
            Field field = NativeFont.class.getDeclaredField("listener");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loading dialog is dismissed before super.onDestroy so it is not left attached to a
        // destroyed window.
        dismissLoading();
        try {
            // Removes this application's entry from libGDX's static ShaderProgram map, which is
            // keyed by application, so the shaders of this instance are no longer tracked.
            Field field = ShaderProgram.class.getDeclaredField("shaders");
            field.setAccessible(true);
            ObjectMap shaders = (ObjectMap) field.get(null);
            shaders.remove(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Created lazily by either login method on the UI thread and shared between them. It is
     * released in onDestroy and forwarded activity results in onActivityResult.
     */
    HuaweiAccountManager huaweiLogin;

    /**
     * Flow: show a loading dialog and connect; onReady triggers signIn; on success, the profile is
     * collected into a map and openId, display name and photo are posted to the backend. The
     * callback gets the profile map and the raw response body only when the response result is 1.
     * Every failure path only shows a toast.
     */
    public void startHuaweiLogin(final PlatformBridge.LoginCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("启动华为HMS...");
                if (huaweiLogin == null)
                    huaweiLogin = new HuaweiAccountManager(AndroidLauncher.this);
                huaweiLogin.connect(new HuaweiAccountManager.SignInListener() {
                    @Override
                    public void onReady() {
                        dismissLoading();
                        // onReady may arrive after onDestroy has released and nulled the manager,
                        // hence the null check.
                        if (huaweiLogin != null)
                            huaweiLogin.signIn();
                    }

                    @Override
                    public void onSignInFailed() {
                        dismissLoading();
                        huaweiLogin.setListener(null);
                    }

                    @Override
                    public void onSignInSuccess(SignInHuaweiId signInHuaweiId) {
                        dismissLoading();
                        HashMap<String, String> huaweiLoginInfo = new HashMap<>();
                        huaweiLoginInfo.put("openId", signInHuaweiId.getOpenId());
                        huaweiLoginInfo.put("disPlayName", signInHuaweiId.getDisplayName());
                        huaweiLoginInfo.put("photoUrl", signInHuaweiId.getPhotoUrl());
                        huaweiLoginInfo.put("accessToken", signInHuaweiId.getAccessToken());
                        huaweiLoginInfo.put("gender", signInHuaweiId.getGender() + "");
                        huaweiLoginInfo.put("status", signInHuaweiId.getStatus() + "");
                        showLoading("登陆中...");
                        Map<String, String> loginParams = new HashMap<>();
                        loginParams.put("openId", signInHuaweiId.getOpenId());
                        loginParams.put("alias", signInHuaweiId.getDisplayName());
                        loginParams.put("avatar", signInHuaweiId.getPhotoUrl());
                        loginParams.put("thirdPath", "3");
                        // OkHttp runs this callback on a background thread, so every toast below
                        // is posted through runOnUiThread.
                        ApiClient.getAsyncWithCallback("http://www.lessons.example:80/market/userAction_thirdPathLogin.do", loginParams, new Callback() {
                            @Override
                            public void onFailure(Call request, final IOException e) {
                                AndroidLauncher.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        ToastUtils.showToast("登录失败：" + e.getMessage());
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call request, final Response response) throws IOException {
                                dismissLoading();
                                if (response.isSuccessful())
                                    try {
                                        // The response body can be read only once, so the raw
                                        // string is kept both for parsing and for the callback.
                                        String string = response.body().string();
                                        final BResponceBean responseBean = JSONObject.parseObject(string, BResponceBean.class);
                                        if (responseBean.getResult() == 1) {
                                            AndroidLauncher.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showToast("登录成功");
                                                }
                                            });
                                            // The login callback runs on the OkHttp thread, not
                                            // the UI thread.
                                            if (callback != null) callback.onLoginSuccess(huaweiLoginInfo, string);
                                        } else
                                            AndroidLauncher.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showToast("登录失败：" + responseBean.getDescription());
                                                }
                                            });
                                    } catch (Exception e) {
                                        AndroidLauncher.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.showToast("登录失败：" + e.getMessage());
                                            }
                                        });
                                    }
                                else
                                    AndroidLauncher.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.showToast("登录失败：" + response.message());
                                        }
                                    });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Connects the shared manager and signs out as soon as it is ready. The sign-in outcome
     * callbacks are deliberately empty, so nothing is reported back.
     */
    public void checkHuaweiLoginStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (huaweiLogin == null)
                    huaweiLogin = new HuaweiAccountManager(AndroidLauncher.this);
                huaweiLogin.connect(new HuaweiAccountManager.SignInListener() {
                    @Override
                    public void onReady() {
                        if (huaweiLogin != null)
                            huaweiLogin.signOut();
                    }

                    @Override
                    public void onSignInFailed() {
                    }

                    @Override
                    public void onSignInSuccess(SignInHuaweiId signInHuaweiId) {
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the Huawei manager so its sign-in screen can complete.
        // This does nothing if no login has been started.
        if (huaweiLogin != null)
            huaweiLogin.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled. grantResults is indexed by each permission's position in
        // the request, and indexOf returning -1 counts as not granted. When the request was
        // cancelled, the count is skipped, but location and push initialization below still run.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length > 0) {
                    List<String> permissionList = Arrays.asList(permissions);
                    int storagePermissionIdx = permissionList.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    boolean storageGranted = -1 != storagePermissionIdx && grantResults[storagePermissionIdx] == PackageManager.PERMISSION_GRANTED;
                    int readPermissionIdx = permissionList.indexOf(Manifest.permission.READ_PHONE_STATE);
                    boolean readGranted = -1 != readPermissionIdx && grantResults[readPermissionIdx] == PackageManager.PERMISSION_GRANTED;
                    int grantedCount = 0;
                    if (storageGranted)
                        ++grantedCount;
                    if (readGranted)
                        ++grantedCount;
                    Logger.i("个推权限打开数量" + grantedCount + "/2");
                }
                // 定位
                if (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                    LocationHelper.startLocation(getApplicationContext());
                // 个推注册
                PushManager.getInstance().initialize(this.getApplicationContext(), GTPushService.class);
            }
        }
    }

    public void hideSystemUi(Window window) {
        // Immersive sticky full screen on API 19+, otherwise full screen with hidden navigation and low profile
        int visibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 5894 : 1799;
        window.getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Watches layout changes of the window's root view to detect the soft keyboard and report it
     * to the listener held by StorageManager.
     */
    private void addKeyboardLayoutListener() {
        final View rootView = getWindow().getDecorView().getRootView();
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // A single Rect is reused across all layout callbacks instead of allocating one each
            // time.
            final Rect visibleFrame = new Rect();

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (StorageManager.getInstance().getPlatform() == null) return;
                // Visible area of the window; a gap of more than 100px below it means the keyboard is shown
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                // Example: a root height of 1920 and a visible bottom of 1200 give a difference of
                // 720, so the keyboard is reported as shown with 1200 as the visible height. A
                // difference of 60, such as a bar, becomes 0, so the keyboard is reported as
                // hidden.
                int heightDiff = rootView.getHeight() - visibleFrame.bottom;
                int canVisibleScreenHeight = visibleFrame.bottom;
                int keyboardHeight = heightDiff > 100 ? heightDiff : 0;
                boolean isKeyboardShown = keyboardHeight > 100;
                SoftKeyboardListener keyboardListener = StorageManager.getInstance().getSoftKeyboardListener();
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardChanged(isKeyboardShown, canVisibleScreenHeight);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Exceptions thrown by the framework here are ignored
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception ignore) {
        }
    }

    /**
     * Loads the H5 login page into a 1x1 WebView attached to the decor view so it renders while
     * unseen. Two preference flags record the result: page start resets both to false, a load
     * error sets ERROR, and page finish sets OK to the inverse of ERROR and then destroys and
     * detaches the view. Readers should treat OK as false while the load is still pending.
     */
    void preloadH5Login() {
        if (!h5PreloadStarted) {
            h5PreloadStarted = true;
            // Built on the application context rather than the activity.
            WebView webView = new WebView(getApplicationContext());
            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setDomStorageEnabled(true);
            webSetting.setDatabaseEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    PreferencesUtils.putBoolean(getApplicationContext(), "SP_IS_H5_PRELOAD_OK", false);
                    PreferencesUtils.putBoolean(getApplicationContext(), "SP_IS_H5_PRELOAD_ERROR", false);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Finishing on this data URL is treated as a failed load, even if
                    // onReceivedError was not called.
                    if (url.equalsIgnoreCase("data:text/html,chromewebdata"))
                        PreferencesUtils.putBoolean(getApplicationContext(), "SP_IS_H5_PRELOAD_ERROR", true);
                    try {
                        if (PreferencesUtils.getBoolean(getApplicationContext(), "SP_IS_H5_PRELOAD_ERROR", false))
                            PreferencesUtils.putBoolean(getApplicationContext(), "SP_IS_H5_PRELOAD_OK", false);
                        else
                            PreferencesUtils.putBoolean(getApplicationContext(), "SP_IS_H5_PRELOAD_OK", true);
                        // Both flags are written before cleanup, so a swallowed exception while
                        // destroying or removing the view leaves the recorded result intact.
                        view.destroy();
                        ((ViewGroup) getWindow().getDecorView()).removeView(view);
                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    PreferencesUtils.putBoolean(getApplicationContext(), "SP_IS_H5_PRELOAD_ERROR", true);
                }
            });
            webView.loadUrl("http://www.lessons.example:80/market/h5LoginView/html/index.html");
            webView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            ((ViewGroup) getWindow().getDecorView()).addView(webView);
        }
    }

    /**
     * Created on first use and reused for every later message.
     */
    LoadingDialog loadingDialog;

    /**
     * Exceptions are printed rather than thrown, for example when the activity window is no longer
     * valid.
     */
    public void showLoading(CharSequence message) {
        try {
            if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
            loadingDialog.showMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a background ShareActivityJob only when both uid and orderId are non-empty. orderObj
     * may be null, as it is when called from share.
     */
    void submitOrderRecord(String uid, String orderId, HashMap<String, String> orderObj) {
        if (!TextUtils.isEmpty(uid)
                && !TextUtils.isEmpty(orderId)
        ) {
            JobQueueManager.getInstance(getApplicationContext()).addJobInBackground(new ShareActivityJob(uid, orderId, orderObj));
        }
    }

    /**
     * Shows a picker dialog. The chosen platform name is resolved through ShareSDK, and params are
     * wrapped in ShareParams. Only a completed share queues the order record; an error or a cancel
     * only shows a toast. Toasts are posted to the UI thread because the listener may be called
     * from another thread.
     */
    public void share(HashMap<String, Object> params, final ShareResult result) {
        ShareDialog shareDialog = new ShareDialog(AndroidLauncher.this);
        shareDialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onShare(String platformName) {

                Platform platform = ShareSDK.getPlatform(platformName);
                platform.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast("分享成功！");
                            }
                        });
                        // Uses the uid and order id carried by the ShareResult, with no order
                        // object.
                        submitOrderRecord(result.getUid(), result.getOrderId(), null);
                    }

                    @Override
                    public void onError(Platform platform, int i, final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast("分享失败：" + throwable.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast("取消分享！");
                            }
                        });
                    }
                });
                platform.share(new Platform.ShareParams(params));
            }
        });
        shareDialog.show();
    }

    @Override
    public void update(Observable o, Object arg) {
        // arg is compared as a string, so an Integer 0 and the string "0" both match. Any other
        // value is ignored.
        if (o instanceof AppStateObservable && arg != null) {
            // "0" plays the five-minute reminder video, "1" the time-out video
            if ("0".equalsIgnoreCase("" + arg)) {
                // The player is created on the UI thread because observer notifications may arrive
                // from another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new VideoPlayer(AndroidLauncher.this).play(Uri.parse("content://com.elrotro.appstore.lo.provider/assets/videos/five_minutes_attention.mp4"));
                    }
                });
            } else if ("1".equalsIgnoreCase("" + arg)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new VideoPlayer(AndroidLauncher.this).play(Uri.parse("content://com.elrotro.appstore.lo.provider/assets/videos/time_out.mp4"));
                    }
                });
            }
        }
    }
}
