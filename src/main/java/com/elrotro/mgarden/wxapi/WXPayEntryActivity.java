/*
 * Receives WeChat payment callbacks. The SDK handler is created in onCreate and run again in
 * onNewIntent, so each incoming intent is routed to onReq or onResp. A type-5 request shows a
 * loading message. A type-5 response hides it, reports the outcome and shows a confirm dialog
 * whose dismissal finishes the activity. A success also logs an analytics event with the stored
 * goods id and channel and notifies the ClassObservable observers. On dismissal it then posts
 * PayFinishEvent and broadcasts a pay-ok intent.
 */
package com.elrotro.mgarden.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.event.BusHelper;
import com.elrotro.mgarden.event.PayFinishEvent;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.classcache.ActionReporter;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.video.ClassObservable;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class WXPayEntryActivity extends BaseActivity implements com.tencent.mm.opensdk.openapi.IWXAPIEventHandler {
    private com.tencent.mm.opensdk.openapi.IWXAPI api;

    @Override
    public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq req) {
        // 5: pay command
        if (req.getType() == 5) {
            showLoading("支付中···");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this, DeviceInfo.getWxAppId(getApplicationContext()));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes before handleIntent so getIntent returns the new intent rather than the
        // one that created the activity.
        setIntent(intent);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(final com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        // Loading is hidden for every response, including ones that are not payments.
        dismissLoading();
        if (resp.getType() == 5) {
            // The cast relies on type 5 responses being PayResp.
            final com.tencent.mm.opensdk.modelpay.PayResp payResp = (com.tencent.mm.opensdk.modelpay.PayResp) resp;
            if (payResp.errCode == 0) {
                handlePayResult(payResp);
                Map<String, String> map = new HashMap<>();
                // The goods id falls back to an empty string when none is stored.
                map.put("goodsID", PreferencesUtils.getStringOrDefault(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                map.put("type", "wxPay");
                map.put("channel", StorageManager.getInstance().getPlatform().getChannel());
                MobclickAgent.onEvent(this, "kernel_pay_event", map);
                ClassObservable.getInstance().notifyObservers();
            }

            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setOkText("确定");

            // Finishing is deferred to dismissal so the user sees the result before the activity
            // closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    WXPayEntryActivity.this.finish();
                    if(resp.errCode == 0) {
                        BusHelper.post(new PayFinishEvent());
                        WXPayEntryActivity.this.sendBroadcast(new Intent("com.elrotro.payok"));
                    }
                    // Zero animations suppress the exit transition after finish.
                    overridePendingTransition(0, 0);
                }
            });
            // errCode 0 is success and -1 is an error; every other code is handled as a cancel.
            // The same three-way split picks the dialog text below.
            if (resp.errCode == 0) {
                ActionReporter.reportAction(ActionReporter.actionType3 + "");
            } else if (-1 == resp.errCode) {
                ActionReporter.reportAction(ActionReporter.actionType7 + "");
            } else {
                ActionReporter.reportAction(ActionReporter.actionType6 + "");
            }
            dialog.showWithImage(getString(resp.errCode == 0 ? R.string.pay_ok : (-1 == resp.errCode) ? R.string.pay_error : R.string.pay_cancel), null, R.drawable.bg_recharge01);

        }
    }

    void handlePayResult(com.tencent.mm.opensdk.modelpay.PayResp payResp) {
        String extData = payResp.extData;
    }
}
