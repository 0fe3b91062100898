package com.elrotro.mgarden.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.PayActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.netutils.ClassResult;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** JOBS H1 checkout, H2 Alipay and H6 the refresh after a paid result, from the lesson map's store page. */
@RunWith(RobolectricTestRunner.class)
public class AlipayCheckoutTest {
    final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    static Map<String, String> cashier(String status, String memo, String result) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status);
        answer.put("memo", memo);
        answer.put("result", result);
        return answer;
    }

    ShadowActivity.IntentForResult checkout(CourseCenterActivity store) {
        assertTrue(Store.follow(store, Store.payLink(store, "k_lo")));
        ShadowActivity.IntentForResult started = Store.startedForResult(store, 2184);
        assertEquals(PayActivity.class.getName(), Store.app().getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        return started;
    }

    /** Pays and waits for the cashier's answer dialog. */
    Dialog pay(PayActivity pay) {
        Dialog before = Store.dialog();
        pay.findViewById(R.id.payButton).performClick();
        assertTrue(host.playUntil(() -> Store.dialog() instanceof ConfirmDialog && Store.dialog() != before, 15));
        return Store.dialog();
    }

    @Test
    public void storePayLinkOpensCheckoutAndUnpaidAlipayLeavesTheLessonLocked() {
        String uid = Store.signIn(host, "13900000091");
        CourseCenterActivity store = Store.open(host);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent(checkout(store).intent)).setup().get();
        assertEquals("思维全套课程", ((TextView) pay.findViewById(R.id.payDes)).getText().toString());
        assertEquals("30.0元", ((TextView) pay.findViewById(R.id.amount)).getText().toString());

        // back before paying asks whether to give up; "再想想" stays
        pay.onBackPressed();
        assertEquals("(>﹏<。)～呜呜呜……，您要放弃支付吗？", Store.dialogText());
        Store.dialog().findViewById(R.id.buttonCancel).performClick();
        assertFalse(pay.isFinishing());

        // WeChat is not installed (Robolectric): its row falls back to Alipay
        pay.findViewById(R.id.pay_wx_layout).performClick();
        assertEquals("未安装微信", Store.toast());
        assertTrue(((CheckBox) pay.findViewById(R.id.pay_aliPay)).isChecked());
        assertFalse(((CheckBox) pay.findViewById(R.id.pay_wx)).isChecked());

        // Alipay: the order is made on the server, the cashier (stand-in) answers unpaid
        pay(pay);
        Map<String, String> order = host.server.lastRequest("payAction_buyKernel.do");
        assertEquals("0", order.get("channel"));
        assertEquals("k_lo", order.get("kernelId"));
        assertEquals(uid, order.get("uid"));
        assertTrue(PayTask.getLastOrderInfo(), PayTask.getLastOrderInfo().contains("&total_amount=30.00&"));
        assertEquals("用户中途取消", Store.dialogText());
        Store.dialog().findViewById(R.id.buttonOk).performClick();
        host.frames(2);
        assertFalse(pay.isFinishing());
        // the order's goods are noted, but nothing is unlocked without a paid answer
        assertTrue(MainGame.getInstance().getFlags().contains(Store.LESSON.toUpperCase()));
        assertFalse(Store.unlockedInGame());
        assertEquals(0, Store.lessonInfo().getIs_pay());

        // a failure outside the listed codes, without a result body: the cashier's memo is shown
        PayTask.setNextResult(cashier("4001", "系统繁忙，请稍后再试", ""));
        pay(pay);
        assertEquals("系统繁忙，请稍后再试", Store.dialogText());
        Store.dialog().dismiss();
        assertFalse(Store.unlockedInGame());

        // once an order was asked for, back leaves without the dialog
        pay.onBackPressed();
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }

    @Test
    public void paidAlipayShowsTheResultUnlocksRefreshesAndShowsThePrize() {
        Store.signIn(host, "13900000092");
        CourseCenterActivity store = Store.open(host);
        ShadowActivity.IntentForResult checkout = checkout(store);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent(checkout.intent)).setup().get();
        pay.findViewById(R.id.pay_aliPay_layout).performClick();
        ClassResult.ClassInfo listed = Store.lessonInfo();
        PayTask.setNextResult(cashier("9000", "", "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\"}}"));
        pay(pay);
        assertEquals("支付成功", Store.dialogText());

        // H6: the order's goods list went into MainGame's flags and, with the paid answer, into the tags
        // the lessons read; the lesson map (a ClassObservable observer) fetched its list again
        assertTrue(Store.unlockedInGame());
        assertTrue(host.playUntil(() -> Store.lessonInfo() != listed, 15));
        assertNotSame(listed, Store.lessonInfo());
        // the payment provider's notice for this order reaches the server
        Matcher orderId = Pattern.compile("out_trade_no=([^&]+)").matcher(PayTask.getLastOrderInfo());
        assertTrue(orderId.find());
        assertTrue(host.server.confirmPayment(orderId.group(1)));

        // closing the result posts PayFinishEvent: checkout closes with RESULT_OK
        Store.dialog().findViewById(R.id.buttonOk).performClick();
        host.frames(2);
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());

        // back on the store page: the pay-return prize (actionId 3, openMode 2 loads it in the page)
        shadowOf(store).receiveResult(checkout.intent, Activity.RESULT_OK, null);
        assertTrue(host.playUntil(() -> shadowOf(Store.webView(store)).getLastLoadedUrl().endsWith("prize_3.html"), 15));
        assertEquals("k_lo", host.server.lastRequest("gameAction_getPopupWindow.do").get("goodId"));
    }
}
