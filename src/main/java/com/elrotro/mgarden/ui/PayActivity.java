/*
 * Runs the checkout screen for one goods item, which arrives as a parcelable under "goods" from
 * the launching intent or from saved state. Tapping a payment row ticks its check box and clears
 * the other one. The WeChat row falls back to Alipay when WeChat is missing or too old to pay. The
 * pay button then sends an order request, through PaymentHelper, on the channel whose box is
 * ticked. The payStarted flag decides whether leaving asks for confirmation, and a PayFinishEvent
 * on the event bus closes the screen with RESULT_OK.
 */
package com.elrotro.mgarden.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.pay.PaymentHelper;
import com.elrotro.mgarden.bean.GoodsBean;
import com.elrotro.mgarden.event.BusHelper;
import com.elrotro.mgarden.event.PayFinishEvent;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate before any view is bound, and saved again in onSaveInstanceState, so every
     * later method can assume it is non-null.
     */
    GoodsBean goods;

    TextView payDesText;
    TextView amountText;

    CheckBox wxCheckBox;
    CheckBox aliPayCheckBox;

    FrameLayout wxLayout;
    FrameLayout aliPayLayout;

    /**
     * The check boxes pick the branch, and WeChat wins if both are ticked. Each branch sends uid
     * and token from preferences, a channel code ("1" WeChat, "0" Alipay) and the kernel id. It
     * then records the goods id in preferences, sets payStarted and logs a "user_click_pay"
     * analytics event. If neither box is ticked, only a toast is shown.
     */
    void pay(String kernelId, String couponId, HashMap<String, String> params) {
        if (wxCheckBox.isChecked()) {
            Map<String, String> map = new HashMap<>();
            map.put("uid", PreferencesUtils.getString(MGardenApplication.instance, "SP_UID_KEY"));
            map.put("token", PreferencesUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));
            map.put("channel", "1");
            map.put("kernelId", kernelId);
            // An empty or null coupon id is left out of the request, not sent as a blank value.
            if (!TextUtils.isEmpty(couponId)) map.put("couponId", couponId);
            // Extra params are merged last, so a key such as "channel" or "uid" in params
            // overrides the value set above.
            if (null != params && !params.isEmpty()) map.putAll(params);
            PaymentHelper.requestWechatOrder(this, map);
            PreferencesUtils.putString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", goods.getKernel_id());
            // Once an order has been requested, onBackPressed skips the abandon-payment dialog.
            payStarted = true;
            Map<String, String> clickPayMap = new HashMap<>();
            clickPayMap.put("goodsID", goods.getKernel_id());
            clickPayMap.put("type", "wxPay");
            clickPayMap.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));
            MobclickAgent.onEvent(this, "user_click_pay", clickPayMap);
        } else if (aliPayCheckBox.isChecked()) {
            Map<String, String> map = new HashMap<>();
            map.put("uid", PreferencesUtils.getString(MGardenApplication.instance, "SP_UID_KEY"));
            map.put("token", PreferencesUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));
            map.put("channel", "0");
            map.put("kernelId", kernelId);
            if (!TextUtils.isEmpty(couponId)) map.put("couponId", couponId);
            if (null != params && !params.isEmpty()) map.putAll(params);
            PreferencesUtils.putString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", goods.getKernel_id());
            PaymentHelper.requestAlipayOrder(this, map);
            // Same flag as the WeChat branch, so Back leaves without asking once an Alipay order
            // has been requested.
            payStarted = true;
            Map<String, String> clickPayMap = new HashMap<>();
            clickPayMap.put("goodsID", goods.getKernel_id());
            clickPayMap.put("type", "aliPay");
            clickPayMap.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));
            MobclickAgent.onEvent(this, "user_click_pay", clickPayMap);
        } else {
            ToastUtils.showToast("选择支付方式");
        }
    }

    /**
     * Bus events may be delivered off the main thread, so finishing is posted to the UI thread,
     * and the caller receives RESULT_OK.
     */
    @Subscribe
    public void finishPayWindowEvent(PayFinishEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else and unregistered in onDestroy, so finish events reach
        // this screen for its whole life.
        BusHelper.register(PayActivity.this);

        if (savedInstanceState != null) {
            goods = savedInstanceState.getParcelable("goods");
        } else {
            goods = getIntent().getParcelableExtra("goods");
        }

        // Logging "pay_begin" only on first creation keeps rotation or process restore from
        // counting the same checkout twice.
        if(savedInstanceState == null) {
            Map<String, String> beginPayMap = new HashMap<>();
            beginPayMap.put("goodsID", goods.getKernel_id());
            beginPayMap.put("channel",DeviceInfo.getUmengChannel(getApplicationContext()));
            MobclickAgent.onEvent(getApplicationContext(),"pay_begin",beginPayMap);
        }

        setContentView(R.layout.activity_pay);
        findViewById(R.id.payButton).setOnClickListener(this);
        wxLayout = (FrameLayout) findViewById(R.id.pay_wx_layout);
        wxLayout.setOnClickListener(this);
        aliPayLayout = (FrameLayout) findViewById(R.id.pay_aliPay_layout);
        aliPayLayout.setOnClickListener(this);

        payDesText = (TextView) findViewById(R.id.payDes);
        amountText = (TextView) findViewById(R.id.amount);

        wxCheckBox = (CheckBox) findViewById(R.id.pay_wx);
        aliPayCheckBox = (CheckBox) findViewById(R.id.pay_aliPay);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_class_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        payDesText.setText(goods.getTitle());

        // The price is in hundredths and is divided as a float: 1999 shows "19.99元" and 100 shows
        // "1.0元".
        amountText.setText(goods.getPrice() / 100f + "元");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payButton:
                pay(goods.getKernel_id(), goods.getCouponId(), goods.getParams());
                break;
            case R.id.pay_wx_layout: {
                // The WeChat row is only selected if the WeChat app is installed and supports
                // payment; otherwise a toast explains why.
                IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
                if (!api.isWXAppInstalled()) {
                    ToastUtils.showToast("未安装微信");
                    // Re-entering onClick with the Alipay row selects Alipay instead, so a payment
                    // method stays chosen.
                    onClick(aliPayLayout);
                    break;
                }
                // minimum WeChat API level that supports payment
                if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
                    onClick(aliPayLayout);
                    ToastUtils.showToast("当前微信版本不支持支付功能");
                    break;
                }
                // The check box is read as the second child of its row layout, so the layout must
                // keep that child order.
                CheckBox wxCheckBox = (CheckBox) wxLayout.getChildAt(1);
                // Ticking one row clears the other, so at most one box is checked after any row
                // tap.
                if (!wxCheckBox.isChecked()) wxCheckBox.setChecked(true);
                CheckBox aliPayCheckBox = (CheckBox) aliPayLayout.getChildAt(1);
                if (aliPayCheckBox.isChecked()) aliPayCheckBox.setChecked(false);
                break;
            }
            case R.id.pay_aliPay_layout: {
                CheckBox aliPayCheckBox = (CheckBox) aliPayLayout.getChildAt(1);
                if (!aliPayCheckBox.isChecked()) aliPayCheckBox.setChecked(true);
                CheckBox wxCheckBox = (CheckBox) wxLayout.getChildAt(1);
                if (wxCheckBox.isChecked()) wxCheckBox.setChecked(false);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusHelper.unregister(PayActivity.this);
    }

    /**
     * Starts false on every creation; it is not saved in the bundle, so a recreated screen asks
     * for confirmation again.
     */
    boolean payStarted = false;

    @Override
    public void onBackPressed() {
        // Before an order is requested, Back opens a confirm dialog instead of leaving.
        if (!payStarted) {
            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setOkText("放弃");
            dialog.setCancelText("再想想");
            dialog.showWithImage("(>﹏<。)～呜呜呜……，您要放弃支付吗？", new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    switch (v.getId()){
                        // Only the OK button leaves, by calling the base implementation to skip
                        // this override. Any other button does nothing here, so the user stays on
                        // the page.
                        case R.id.buttonOk:
                            PayActivity.super.onBackPressed();
                            break;
                    }
                }
            }, R.drawable.bg_recharge01);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key onCreate reads, so goods survives recreation without the
        // intent.
        outState.putParcelable("goods", goods);
    }
}
