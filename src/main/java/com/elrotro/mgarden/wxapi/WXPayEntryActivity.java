package com.elrotro.mgarden.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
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

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onReq(BaseReq req) {
        if (req.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            showLoading("支付中···");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        api = WXAPIFactory.createWXAPI(this, DeviceInfo.getWxAppId(getApplicationContext()));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(final BaseResp resp) {
        dismissLoading();
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            final PayResp payResp = (PayResp) resp;
            if (payResp.errCode == BaseResp.ErrCode.ERR_OK) {
                handlePayResult(payResp);
                Map<String, String> map = new HashMap<>();
                map.put("goodsID", PreferencesUtils.getStringOrDefault(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                map.put("type", "wxPay");
                map.put("channel", StorageManager.getInstance().getPlatform().getChannel());
                MobclickAgent.onEvent(this, "kernel_pay_event", map);
                ClassObservable.getInstance().notifyObservers();
            }

            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setOkText("确定");

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    WXPayEntryActivity.this.finish();
                    if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        BusHelper.post(new PayFinishEvent());
                        WXPayEntryActivity.this.sendBroadcast(new Intent("com.elrotro.payok"));
                    }
                    overridePendingTransition(0, 0);
                }
            });
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                ActionReporter.reportAction(ActionReporter.actionType3 + "");
            } else if (BaseResp.ErrCode.ERR_COMM == resp.errCode) {
                ActionReporter.reportAction(ActionReporter.actionType7 + "");
            } else {
                ActionReporter.reportAction(ActionReporter.actionType6 + "");
            }
            dialog.showWithImage(getString(resp.errCode == BaseResp.ErrCode.ERR_OK ? R.string.pay_ok : (BaseResp.ErrCode.ERR_COMM == resp.errCode) ? R.string.pay_error : R.string.pay_cancel), null, R.drawable.bg_recharge01);

        }
    }

    void handlePayResult(PayResp payResp) {
        String extData = payResp.extData;
    }
}
