package com.elrotro.mgarden.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.event.EventBus;
import com.elrotro.mgarden.event.PayFinishEvent;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.classcache.ActionReporter;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.SpUtils;
import com.elrotro.mgarden.utils.DeviceUtils;
import com.elrotro.mgarden.video.ClassObservable;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class WXPayEntryActivity extends BaseActivity implements com.e.a.b.h.b_2 {
    private com.e.a.b.h.a_2 api;

    @Override
    public void a(com.e.a.b.d.a_2 req) {
        // 5: pay command
        if (req.a() == 5) {
            showLoading("支付中···");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        api = com.e.a.b.h.d_2.a(this, DeviceUtils.getWechatAppId(getApplicationContext()));
        api.a(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.a(getIntent(), this);
    }

    @Override
    public void a(final com.e.a.b.d.b_2 resp) {
        dismissLoading();
        if (resp.a() == 5) {
            final com.e.a.b.g.b_2 payResp = (com.e.a.b.g.b_2) resp;
            if (payResp.a == 0) {
                handlePayResult(payResp);
                Map<String, String> map = new HashMap<>();
                map.put("goodsID", SpUtils.getString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                map.put("type", "wxPay");
                map.put("channel", StorageManager.getInstance().getDeviceInfo().getChannel());
                MobclickAgent.onEvent(this, "kernel_pay_event", map);
                ClassObservable.getInstance().notifyObservers();
            }

            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setOkText("确定");

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    WXPayEntryActivity.this.finish();
                    if(resp.a == 0) {
                        EventBus.post(new PayFinishEvent());
                        WXPayEntryActivity.this.sendBroadcast(new Intent("com.elrotro.payok"));
                    }
                    overridePendingTransition(0, 0);
                }
            });
            if (resp.a == 0) {
                ActionReporter.reportAction(ActionReporter.actionType3 + "");
            } else if (-1 == resp.a) {
                ActionReporter.reportAction(ActionReporter.actionType7 + "");
            } else {
                ActionReporter.reportAction(ActionReporter.actionType6 + "");
            }
            dialog.showWithImage(getString(resp.a == 0 ? R.string.pay_ok : (-1 == resp.a) ? R.string.pay_error : R.string.pay_cancel), null, R.drawable.bg_recharge01);

        }
    }

    void handlePayResult(com.e.a.b.g.b_2 payResp) {
        String extData = payResp.e;
    }
}
