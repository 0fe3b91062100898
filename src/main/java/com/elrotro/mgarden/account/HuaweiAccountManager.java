/*
 * Drives Huawei ID sign-in through an HMS HuaweiApiClient for one Activity. The caller constructs
 * it, calls connect with a listener, waits for onReady, and then calls signIn. A sign-in result
 * either succeeds at once or carries an Intent that the Activity launches with one of the request
 * codes below. The host Activity must forward onActivityResult to handleActivityResult, which
 * either retries signIn or reports to the listener. Every path ends in one of the SignInListener
 * calls. release disconnects the client and drops the listener and the Activity, after which no
 * callback reaches the caller.
 */
package com.elrotro.mgarden.account;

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

public class HuaweiAccountManager implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener
{

    /**
     * onReady means the client is connected and signIn may be called. Each sign-in attempt ends in
     * exactly one of onSignInSuccess or onSignInFailed.
     */
    public interface SignInListener
    {
        void onSignInFailed();
        void onSignInSuccess(SignInHuaweiId signInHuaweiId);
        void onReady();
    }

    /**
     * The codes work out to 280 for error resolution, 281 for the login screen, 288 for
     * authorization and 289 for the password check. handleActivityResult dispatches only on these
     * values, so the host Activity must not reuse them for its own requests.
     */
    private static final int REQUEST_SIGN_IN_BASE  = 280;
    private static final int REQUEST_CODE_SIGN_IN_AUTH  = REQUEST_SIGN_IN_BASE + 8;
    private static final int REQUEST_CODE_SIGN_IN_UNLOGIN = REQUEST_SIGN_IN_BASE + 1;
    private static final int REQUEST_CODE_SIGN_IN_CHECK_PASSWORD = REQUEST_SIGN_IN_BASE + 9;
    private static final int REQUEST_CODE_RESOLVE_ERR = REQUEST_SIGN_IN_BASE;

    private HuaweiApiClient apiClient;
    private SignInListener listener;
    private Activity activity;
    /**
     * Set when a resolution activity is launched and cleared only when its 280 result comes back.
     * While it is set, further connection failures are ignored.
     */
    private boolean resolvingError = false;

    public HuaweiAccountManager(Activity activity) {
        this.activity = activity;
        HuaweiIdSignInOptions signInOptions = new HuaweiIdSignInOptions
                .Builder(HuaweiIdSignInOptions.DEFAULT_SIGN_IN)
                .build();

        // The client is built on the application context. The Activity field is used only to
        // launch resolution and sign-in screens.
        apiClient = new HuaweiApiClient.Builder(activity.getApplicationContext())
                .addApi(HuaweiId.SIGN_IN_API, signInOptions)
                .addScope(HuaweiId.HUAEWEIID_BASE_SCOPE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Replaces any earlier listener. If the client is already connected, onReady fires
     * synchronously inside this call.
     */
    public void connect(SignInListener signInListener) {
        listener = signInListener;
        connectOrNotify();
    }

    public void setListener(SignInListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while a connection is in progress, because onConnected will notify the listener
     * when that attempt finishes.
     */
    void connectOrNotify() {
        if (apiClient.isConnected()) {
            if (listener!=null)
                listener.onReady();
        } else if (!apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    /**
     * Silently does nothing when the client is not connected, so call it only after onReady.
     */
    public void signIn() {
        if (apiClient.isConnected()) {
            HuaweiId.HuaweiIdApi.signIn(apiClient).setResultCallback(new SignInResultCallback());
        }
    }

    /**
     * The result goes to SignOutResultCallback, which takes no further action.
     */
    public void signOut() {
        if (apiClient.isConnected()) {
            HuaweiId.HuaweiIdApi.signOut(apiClient).setResultCallback(new SignOutResultCallback());
        }
    }

    /**
     * The finally block always clears the listener and the Activity, even when disconnect throws.
     */
    public void release() {
        try {
            if ((apiClient!=null && apiClient.isConnected()) || apiClient.isConnecting())
                apiClient.disconnect();
        } catch (Exception e) {

        } finally {
            listener = null;
            activity = null;
        }
    }

    @Override
    public void onConnected() {
        if (listener!=null)
            listener.onReady();
    }

    @Override
    public void onConnectionSuspended(int i) {
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!resolvingError) { // Avoid starting more than one Activity for the failure resolution
            // A user-resolvable error launches the HMS resolution UI under code 280, and its
            // outcome arrives in handleActivityResult. Any other error fails the sign-in
            // immediately.
            if (HuaweiApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
                resolvingError = true;
                HuaweiApiAvailability.getInstance().resolveError(activity,
                        connectionResult.getErrorCode(),
                        REQUEST_CODE_RESOLVE_ERR);
            } else {
                if (listener!=null) listener.onSignInFailed();
                ToastUtils.showToast("连接华为服务失败！！ ");
            }
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 281: after the user-login screen returns OK, signIn runs again and gets a fresh
        // result.
        if (requestCode == REQUEST_CODE_SIGN_IN_UNLOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                signIn();
            } else {
                if (listener!=null) listener.onSignInFailed();
            }
        } else if (requestCode == REQUEST_CODE_SIGN_IN_AUTH) {
            // Code 288: the sign-in result is read from the returned Intent instead of calling
            // signIn again.
            if (resultCode == Activity.RESULT_OK) {
                SignInResult result =  HuaweiId.HuaweiIdApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    SignInHuaweiId huaweiAccount = result.getSignInHuaweiId();
                    if (listener!=null) listener.onSignInSuccess(huaweiAccount);
                } else {
                    ToastUtils.showToast("授权失败:" + result.getStatus().toString());
                    if (listener!=null) listener.onSignInFailed();
                }
            } else {
                ToastUtils.showToast("用户未授权");
                if (listener!=null) listener.onSignInFailed();
            }
        } else if (requestCode == REQUEST_CODE_SIGN_IN_CHECK_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                ToastUtils.showToast("登录成功");
                signIn();
            } else {
                ToastUtils.showToast("登录失败");
                if (listener!=null) listener.onSignInFailed();
            }
        } else if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
            // The flag is cleared before the outcome is examined, so a later connection failure
            // can start a new resolution.
            resolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                // The extra defaults to 0 when it is absent. Only 0 leads to a reconnect. Codes 13
                // and 8 show their own toasts, and every other value just reports failure.
                int errCode =
                        data.getIntExtra("intent.extra.RESULT", 0);
                if (errCode == 0) {
                    // 重连HMS Core APK
                    connectOrNotify();
                }
                else if (errCode == 13) {
                    if (listener!=null) listener.onSignInFailed();
                    ToastUtils.showToast("取消操作");
                }

                else if (errCode == 8) {
                    if (listener!=null) listener.onSignInFailed();
                    ToastUtils.showToast("确认网络连接是否正常，进行重试");
                }
                else {
                    if (listener!=null) listener.onSignInFailed();
                }

            } else {
                ToastUtils.showToast("操作失败");
                if (listener!=null) listener.onSignInFailed();
            }
        }
    }

    /**
     * Maps the sign-in status. 2001, 2002 and 2004 launch the Intent returned with the result
     * under codes 281, 288 and 289 respectively. 2005 shows a network toast. Any other failure, or
     * a missing Intent, reports onSignInFailed.
     */
    private class SignInResultCallback implements ResultCallback {
        @Override
        public void onResult(Object result) {
            handleSignInResult((SignInResult) result);
        }

        public void handleSignInResult(SignInResult result) {
            if (result.isSuccess()) {
                SignInHuaweiId huaweiAccount = result.getSignInHuaweiId();
                if (listener!=null) listener.onSignInSuccess(huaweiAccount);
            } else if (result.getStatus().getStatusCode() == 2001) {
                Intent signIntent = result.getData();
                if (signIntent != null) {
                    activity.startActivityForResult(signIntent, REQUEST_CODE_SIGN_IN_UNLOGIN);
                } else {
                    ToastUtils.showToast("华为登录失败：" + result.getStatus().getStatusMessage());
                    if (listener!=null) {
                        listener.onSignInFailed();
                    }
                }
            } else if (result.getStatus().getStatusCode() == 2002) {
                Intent signIntent = result.getData();
                if (signIntent != null) {
                    activity.startActivityForResult(signIntent, REQUEST_CODE_SIGN_IN_AUTH);
                } else {
                    ToastUtils.showToast("华为登录失败：" + result.getStatus().getStatusMessage());
                    if (listener!=null) {
                        listener.onSignInFailed();
                    }
                }
            } else if (result.getStatus().getStatusCode() == 2004) {
                Intent signIntent = result.getData();
                if (signIntent != null) {
                    activity.startActivityForResult(signIntent, REQUEST_CODE_SIGN_IN_CHECK_PASSWORD);
                } else {
                    ToastUtils.showToast("华为登录失败：" + result.getStatus().getStatusMessage());
                    if (listener!=null) {
                        listener.onSignInFailed();
                    }
                }
            } else if (result.getStatus().getStatusCode() == 2005) {
                ToastUtils.showToast("网络异常");
                if (listener!=null) {
                    listener.onSignInFailed();
                }
            } else {
                ToastUtils.showToast("华为登录失败：" + result.getStatus().getStatusMessage());
                if (listener!=null) {
                    listener.onSignInFailed();
                }
            }
        }
    }

    /**
     * The sign-out status is read but no outcome changes any state or notifies the listener.
     */
    private class SignOutResultCallback implements ResultCallback {
        @Override
        public void onResult(Object result) {
            handleSignOutResult((SignOutResult) result);
        }

        public void handleSignOutResult(SignOutResult result) {
            if (result.getStatus().getStatusCode() == 0) {
            }
        }
    }
}
