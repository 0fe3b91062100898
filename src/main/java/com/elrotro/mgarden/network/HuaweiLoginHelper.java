/*
 * Drives Huawei ID sign-in through an HMS API client bound to one Activity. setListener stores the
 * listener and connects; once connected, onReady fires and the caller can call signIn, which does
 * nothing while disconnected. A sign-in result either reports to the listener directly or starts a
 * screen with request code 281, 288 or 289, and a resolvable connection error starts one with code
 * 280. The host Activity must pass its results to handleActivityResult, which signs in again,
 * reconnects or reports. resolvingError is shared between onConnectionFailed and the 280 result.
 */
package com.elrotro.mgarden.network;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.hwid.HuaweiId;
import com.huawei.hms.support.api.hwid.HuaweiIdSignInOptions;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.huawei.hms.support.api.hwid.SignInResult;
import com.huawei.hms.support.api.hwid.SignOutResult;
import com.elrotro.mgarden.utils.ToastUtils;

/**
 * 华为登录帮助类
 */
public class HuaweiLoginHelper implements HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {
    private HuaweiApiClient apiClient;
    private Activity activity;

    /**
     * True while a resolution screen started by onConnectionFailed is open; it is cleared when its
     * 280 result arrives.
     */
    private boolean resolvingError = false;

    private SignInListener listener;

    public HuaweiLoginHelper(Activity activity) {
        this.activity = activity;
        HuaweiIdSignInOptions options = new HuaweiIdSignInOptions.Builder(HuaweiIdSignInOptions.DEFAULT_SIGN_IN).build();
        // Built on the application context, while the Activity is kept separately to launch
        // sign-in and resolution screens; this object receives both connection callbacks.
        apiClient = new HuaweiApiClient.Builder(activity.getApplicationContext()).addApi(HuaweiId.SIGN_IN_API, options)
                .addScope(HuaweiId.HUAEWEIID_BASE_SCOPE).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    /**
     * 连接华为服务
     */
    void ensureConnected() {
        // Calls onReady at once when already connected; while a connect is in progress it does
        // nothing, because onConnected will call onReady when it completes.
        if (apiClient.isConnected()) {
            if (listener != null)
                this.listener.onReady();
        } else if (!apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    /**
     * 处理Activity返回结果
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each request code here is one chosen in SignInResultCallback or onConnectionFailed;
        // results with any other code are ignored.
        if (requestCode == 281) {
            // 登录
            if (resultCode == Activity.RESULT_OK) {
                // A successful 281 screen leads to a fresh sign-in attempt rather than a result.
                signIn();
            } else if (listener != null) {
                listener.onSignInFailed();
            }
        } else if (requestCode == 288) {
            // 授权结果获取操作
            if (resultCode == Activity.RESULT_OK) {
                // 用户授权成功，解析授权结果
                SignInResult result = HuaweiId.HuaweiIdApi.getSignInResultFromIntent(intent);
                // For example, a 2002 status from signIn opens a screen with code 288, and an OK
                // result whose intent carries a successful sign-in ends in onSignInSuccess.
                if (result.isSuccess()) {
                    SignInHuaweiId acct = result.getSignInHuaweiId();

                    if (listener != null)
                        listener.onSignInSuccess(acct);
                } else {
                    ToastUtils.showToast("\u6388\u6743\u5931\u8d25:" + result.getStatus().toString());

                    if (listener != null)
                        listener.onSignInFailed();
                }
            } else {
                // 用户未授权
                ToastUtils.showToast("\u7528\u6237\u672a\u6388\u6743");

                if (listener != null)
                    listener.onSignInFailed();
            }
        } else if (requestCode == 289) {
            // Like 281, an OK result here leads to a fresh sign-in to get the account, after a
            // toast.
            if (resultCode == Activity.RESULT_OK) {
                ToastUtils.showToast("\u767b\u5f55\u6210\u529f");
                signIn();
            } else {
                ToastUtils.showToast("\u767b\u5f55\u5931\u8d25");

                if (listener != null)
                    listener.onSignInFailed();
            }
        } else if (requestCode == 280) {
            // 连接错误处理结果
            resolvingError = false;
            // The flag was cleared just above, so any later connection failure can start a new
            // resolution.
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra reads as 0 and leads to a reconnect. Any other non-zero value
                // besides 13 and 8 fails without a toast.
                int autoResultCode = intent.getIntExtra("intent.extra.RESULT", 0);
                if (autoResultCode == 0) {
                    ensureConnected();
                } else if (autoResultCode == 13) {
                    if (listener != null)
                        this.listener.onSignInFailed();

                    ToastUtils.showToast("\u53d6\u6d88\u64cd\u4f5c");
                } else if (autoResultCode == 8) {
                    if (listener != null)
                        this.listener.onSignInFailed();
                    ToastUtils.showToast("\u786e\u8ba4\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\uff0c\u8fdb\u884c\u91cd\u8bd5");
                } else if (listener != null) {
                    listener.onSignInFailed();
                }
            } else {
                ToastUtils.showToast("\u64cd\u4f5c\u5931\u8d25");

                if (listener != null)
                    listener.onSignInFailed();
            }
        }
    }

    /**
     * Setting a listener also starts the connection, so onReady can fire synchronously from here
     * when the client is already connected. A null listener still connects but receives nothing.
     */
    public void setListener(HuaweiLoginHelper.SignInListener listener) {
        this.listener = listener;

        ensureConnected();
    }

    /**
     * 登录
     */
    public void signIn() {
        // Does nothing when not connected, and no listener call is made in that case, so call it
        // only after onReady.
        if (apiClient.isConnected())
            HuaweiId.HuaweiIdApi.signIn(apiClient).setResultCallback(new SignInResultCallback());
    }

    /**
     * 退出登录
     */
    public void signOut() {
        // Also a no-op when not connected; the listener is never told how sign-out ended.
        if (apiClient.isConnected())
            HuaweiId.HuaweiIdApi.signOut(apiClient).setResultCallback(new SignOutResultCallback());
    }

    public void disconnect() {
        try {
            // Disconnects while connected or still connecting; any exception from the client is
            // swallowed.
            if (apiClient != null && apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();
            }
        } catch (Exception e) {

        }
    }

    /**
     * API成功连接
     */
    @Override
    public void onConnected() {
        if (listener != null)
            this.listener.onReady();
    }

    /**
     * API连接失败，进行错误处理
     *
     * @param connectionResult 连接结果
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // While a resolution screen is open, further failures are ignored and the listener is not
        // called.
        if (!resolvingError) {
            if (HuaweiApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
                // 此错误是可解决的，交给SDK处理
                resolvingError = true;
                // The outcome comes back to handleActivityResult under request code 280.
                HuaweiApiAvailability.getInstance().resolveError(activity, connectionResult.getErrorCode(), 280);
            } else {
                if (listener != null)
                    this.listener.onSignInFailed();
                ToastUtils.showToast("\u8fde\u63a5\u534e\u4e3a\u670d\u52a1\u5931\u8d25\uff01\uff01 ");
            }
        }
    }

    /**
     * API断开连接，进行重连操作
     *
     * @param cause 断开原因
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once for any cause; when that succeeds, onConnected calls onReady again.
        apiClient.connect();
    }

    /**
     * 登录结果处理
     */
    private class SignInResultCallback implements ResultCallback<SignInResult> {
        /**
         * Status codes 2001, 2002 and 2004 carry a screen to show, launched with request codes
         * 281, 288 and 289; if that intent is missing, the result counts as a failure. 2005 and
         * every other failure show a toast and call onSignInFailed.
         */
        @Override
        public void onResult(SignInResult result) {
            if (result.isSuccess()) {
                // 账号登录成功
                SignInHuaweiId acct = result.getSignInHuaweiId();

                if (listener != null)
                    listener.onSignInSuccess(acct);
            } else {
                // 以下状态需要启动对应界面，结果在handleActivityResult中处理
                if (result.getStatus().getStatusCode() == 2001) {
                    Intent intent = result.getData();
                    if (intent != null)
                        activity.startActivityForResult(intent, 281);
                    else {
                        ToastUtils.showToast("\u534e\u4e3a\u767b\u5f55\u5931\u8d25\uff1a" + result.getStatus().getStatusMessage());

                        if (listener != null)
                            listener.onSignInFailed();
                    }
                } else if (result.getStatus().getStatusCode() == 2002) {
                    Intent intent = result.getData();
                    if (intent != null)
                        activity.startActivityForResult(intent, 288);
                    else {
                        ToastUtils.showToast("\u534e\u4e3a\u767b\u5f55\u5931\u8d25\uff1a" + result.getStatus().getStatusMessage());

                        if (listener != null)
                            listener.onSignInFailed();
                    }
                } else if (result.getStatus().getStatusCode() == 2004) {
                    Intent intent = result.getData();
                    if (intent != null)
                        activity.startActivityForResult(intent, 289);
                    else {
                        ToastUtils.showToast("\u534e\u4e3a\u767b\u5f55\u5931\u8d25\uff1a" + result.getStatus().getStatusMessage());

                        if (listener != null)
                            listener.onSignInFailed();
                    }
                } else if (result.getStatus().getStatusCode() == 2005) {
                    ToastUtils.showToast("\u7f51\u7edc\u5f02\u5e38");
                    if (listener != null)
                        listener.onSignInFailed();
                } else {
                    // 登录失败
                    ToastUtils.showToast("\u534e\u4e3a\u767b\u5f55\u5931\u8d25\uff1a" + result.getStatus().getStatusMessage());

                    if (listener != null)
                        listener.onSignInFailed();
                }
            }
        }
    }

    /**
     * 退出登录结果回调
     */
    private class SignOutResultCallback implements ResultCallback<SignOutResult> {
        @Override
        public void onResult(SignOutResult result) {
            if (result.getStatus().getStatusCode() == 0) {
            }
        }
    }

    /**
     * onReady can fire more than once, from each setListener while connected and from every
     * successful connect, including reconnects after a suspension. Many failure callbacks follow a
     * toast already shown by this class.
     */
    public interface SignInListener {
        void onReady();

        void onSignInSuccess(SignInHuaweiId huaweiId);

        void onSignInFailed();
    }
}
