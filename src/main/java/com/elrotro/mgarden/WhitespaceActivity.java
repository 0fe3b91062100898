/*
 * Shows a share dialog from a blank activity and reports the result. onCreate reads a HashMap from
 * the "shareParamsM" extra; if it is missing the activity finishes, otherwise a ShareDialog is
 * shown whose listener shares through the ShareSDK platform the user picked. On completion
 * submitShareOrder queues a ShareActivityJob. Completion, error and cancel each show a toast and
 * send a change notification on a share/ok or share/fail path of the provider URI. Dismissing the
 * dialog, or a touch-down that reaches the activity, finishes it.
 */
package com.elrotro.mgarden;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.elrotro.mgarden.jobs.JobQueueManager;
import com.elrotro.mgarden.jobs.ShareActivityJob;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.mgarden.widget.ShareDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 空白页面的Activity，用于弹出分享对话框
 */
public class WhitespaceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is shown only on first creation; an activity recreated with saved state does
        // not show it again.
        if (savedInstanceState == null) {
            HashMap<String, Object> shareParams =
                    (HashMap<String, Object>) getIntent().getSerializableExtra("shareParamsM");
            if (shareParams != null) {
                // Observers of this URI get a notification on share/ok after success, and on
                // share/fail after both error and cancel.
                final Uri shareUri = Uri.parse("content://com.elrotro.appstore.lo.provider");
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.setListener(new ShareDialog.ShareListener() {
                    @Override
                    public void onShare(String platformId) {
                        Platform platform = ShareSDK.getPlatform(platformId);
                        // The ShareSDK params are built from the same map that came in the intent
                        // extra.
                        final Platform.ShareParams params = new Platform.ShareParams(shareParams);
                        platform.setPlatformActionListener(new PlatformActionListener() {
                            @Override
                            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

                                // share 成功
                                HashMap<String, String> textParams = new HashMap<>(shareParams.size());
                                // Each value becomes text through string concatenation, so 42
                                // becomes "42" and a null value becomes "null".
                                for (Map.Entry<String, Object> entry : shareParams.entrySet()) {
                                    textParams.put(entry.getKey(), "" + entry.getValue());
                                }

                                // A missing orderId stays null, so submitShareOrder skips it.
                                final String orderId = shareParams.get("orderId") == null ? null : "" + shareParams.get("orderId");
                                // The uid comes from the stored SP_UID_KEY preference;
                                // submitShareOrder queues nothing unless both it and orderId are
                                // non-empty.
                                submitShareOrder(PreferencesUtils.getString(getApplicationContext(), "SP_UID_KEY"), orderId, textParams);

                                // The toast and the notification are posted to the UI thread with
                                // runOnUiThread, whatever thread ShareSDK calls back on.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast("分享成功！");

                                        MGardenApplication.instance.getContentResolver().notifyChange(
                                                shareUri.buildUpon()
                                                        .appendPath("share")
                                                        .appendPath("ok")
                                                        .build(),
                                                null);
                                    }
                                });
                            }

                            @Override
                            public void onError(Platform platform, int i, final Throwable throwable) {

                                // share 失败
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast("分享失败：" + throwable.getMessage());

                                        MGardenApplication.instance.getContentResolver().notifyChange(
                                                shareUri.buildUpon()
                                                        .appendPath("share")
                                                        .appendPath("fail")
                                                        .build(),
                                                null);
                                    }
                                });
                            }

                            @Override
                            public void onCancel(Platform platform, int i) {

                                // share 取消
                                runOnUiThread(new Runnable() {
                                    // Cancel reports through the same share/fail path as an error,
                                    // so observers can't tell the two apart by URI.
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast("取消分享！");

                                        MGardenApplication.instance.getContentResolver().notifyChange(
                                                shareUri.buildUpon()
                                                        .appendPath("share")
                                                        .appendPath("fail")
                                                        .build(),
                                                null);
                                    }
                                });
                            }
                        });
                        platform.share(params); // 执行分享
                    }
                });

                // However the dialog closes, the activity finishes along with it.
                shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                shareDialog.show();
            } else {
                finish();
            }
        }
    }

    /**
     * Queues a ShareActivityJob only when both uid and orderId are non-empty; an empty or null
     * value for either one drops the report silently.
     */
    void submitShareOrder(String uid, String orderId, HashMap<String, String> params) {
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(orderId)) {
            JobQueueManager.getInstance(getApplicationContext())
                    .addJob(new ShareActivityJob(uid, orderId, params));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN finishes the activity; the event is still passed on to the default
        // handler.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
        }
        return super.onTouchEvent(event);
    }

}
