package com.elrotro.mgarden.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.PayActivity;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** JOBS H3 WeChat pay and H4 its result activity (with H6's refresh), from the lesson map's store page. */
@RunWith(RobolectricTestRunner.class)
public class WechatPayTest {
    final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /** WeChat's answer as the OpenSDK channel delivers it to &lt;applicationId&gt;.wxapi.WXPayEntryActivity. */
    WXPayEntryActivity wechatAnswers(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = Store.app().getPackageName();
        args.targetClassName = args.targetPkgName + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        assertTrue(MMessageActV2.send(Store.app(), args));
        Intent sent = shadowOf(Store.app()).getNextStartedActivity();
        assertEquals("com.elrotro.appstore.lo.wxapi.WXPayEntryActivity", sent.getComponent().getClassName());
        assertEquals(WXPayEntryActivity.class.getName(), Store.app().getPackageManager().resolveActivity(sent, 0).activityInfo.targetActivity);
        return Robolectric.buildActivity(WXPayEntryActivity.class, sent).setup().get();
    }

    boolean payOkSent() {
        for (Intent i : shadowOf(Store.app()).getBroadcastIntents()) if ("com.elrotro.payok".equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void wechatOrderFindsNoWechatAndTheResultActivityRunsFailureAndSuccess() {
        String uid = Store.signIn(host, "13900000093");
        CourseCenterActivity store = Store.open(host);
        assertTrue(Store.follow(store, Store.payLink(store, "k_lo")));
        ShadowActivity.IntentForResult checkout = Store.startedForResult(store, 2184);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent(checkout.intent)).setup().get();

        // H3: WeChat chosen (the row's own install check says "not installed" under Robolectric, so the box
        // is set as the row sets it where WeChat is installed): the order is made, the SDK finds no WeChat
        ((CheckBox) pay.findViewById(R.id.pay_wx)).setChecked(true);
        pay.findViewById(R.id.payButton).performClick();
        assertTrue(host.playUntil(() -> "支付失败：未安装微信".equals(Store.toast()), 15));
        Map<String, String> order = host.server.lastRequest("payAction_buyKernel.do");
        assertEquals("1", order.get("channel"));
        assertEquals("k_lo", order.get("kernelId"));
        assertEquals(uid, order.get("uid"));
        assertFalse(pay.isFinishing());
        assertFalse(Store.unlockedInGame());

        // H4: a cancelled answer: its dialog, no pay-ok broadcast, checkout stays, nothing unlocked
        WXPayEntryActivity cancelled = wechatAnswers(-2);
        assertEquals("支付取消", Store.dialogText());
        Store.dialog().findViewById(R.id.buttonOk).performClick();
        host.frames(2);
        assertTrue(cancelled.isFinishing());
        assertFalse(pay.isFinishing());
        assertFalse(payOkSent());
        assertFalse(Store.unlockedInGame());

        // a paid answer: the result dialog, the lessons unlocked and refetched (ClassObservable), then
        // PayFinishEvent closes checkout and the pay-ok broadcast goes out
        ClassResult.ClassInfo listed = Store.lessonInfo();
        WXPayEntryActivity paid = wechatAnswers(0);
        assertEquals("支付成功", Store.dialogText());
        assertTrue(Store.unlockedInGame());
        assertTrue(host.playUntil(() -> Store.lessonInfo() != listed, 15));
        Store.dialog().findViewById(R.id.buttonOk).performClick();
        host.frames(2);
        assertTrue(paid.isFinishing());
        assertTrue(payOkSent());
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }
}
