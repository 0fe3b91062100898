/*
 * Follows the store page from the home screen through all its links in one test on one AppHost.
 * The shop icon's Intent must carry the signed-in user's uid and server token in the page URL. A
 * pay link reaches PayActivity and ends paid with the PayTask result the test set, after which the
 * page gets its callback and then loads the prize page. A checkout the page starts itself ends at
 * the cancel message. A share link reports the share to the server. Any other intent link becomes
 * an action of this package. Each step works on what the previous one left, so the order matters.
 */
package com.elrotro.mgarden.web;

import static com.elrotro.mgarden.web.Pages.dialog;
import static com.elrotro.mgarden.web.Pages.follow;
import static com.elrotro.mgarden.web.Pages.open;
import static com.elrotro.mgarden.web.Pages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.bean.GoodsBean;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.PayActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.widget.ShareDialog;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The store page (JOBS G5-G7, G4): opened from the game with uid and token; its pay and share links. */
@RunWith(RobolectricTestRunner.class)
public class StorePageTest {
    AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void storeFromTheGamePaysAndSharesAndShowsThePrizeAfterPaying() {
        // Signed in before start(), so the game opens already logged in and can reach the home
        // screen.
        JSONObject user = host.signedIn("13900000021", "secret21").getJSONObject("info");
        String uid = user.getString("uid");
        host.start();
        assertTrue(host.playUntilStage(HomeScreen.class, 60));

        // the shop icon opens the store page with the user's uid and token
        Intent opened = Pages.tapForActivity(host, "main/imgs/ic_elrotro.png");
        // tapForActivity returns the Intent without starting it; the activity is built from it by
        // open() below.
        assertEquals(CourseCenterActivity.class.getName(), opened.getComponent().getClassName());
        Uri url = Uri.parse(opened.getStringExtra("url"));
        assertTrue(url.getPath().endsWith("favorable.html"));
        assertEquals(uid, url.getQueryParameter("uid"));
        // The token must be the one the test server issued for this uid, not just any token.
        assertEquals(host.server.tokenOf(uid), url.getQueryParameter("token"));
        CourseCenterActivity store = open(CourseCenterActivity.class, opened);
        // The activity loads exactly the URL it was given, with nothing added to it.
        assertEquals(opened.getStringExtra("url"), shadowOf(webView(store)).getLastLoadedUrl());

        // pay link -> checkout (PayActivity through the action com.elrotro.pay)
        assertTrue(follow(store, "intent://com.elrotro.pay?good_id=k_ma&title=Math&content=all&price=3000"));
        ShadowActivity.IntentForResult checkout = shadowOf(store).getNextStartedActivityForResult();
        assertEquals(2184, checkout.requestCode);
        assertEquals("com.elrotro.pay", checkout.intent.getAction());
        // The checkout Intent names only an action. The package manager must resolve it to
        // PayActivity through the manifest's intent filter, or a real device would start nothing.
        assertEquals(PayActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(checkout.intent, 0).activityInfo.name);
        assertEquals("k_ma", ((GoodsBean) checkout.intent.getParcelableExtra("goods")).getKernel_id());
        // A copy of the Intent, so the PayActivity built here does not share its Intent object
        // with the recorded result request.
        PayActivity pay = open(PayActivity.class, new Intent(checkout.intent));
        assertEquals("Math", ((TextView) pay.findViewById(R.id.payDes)).getText().toString());
        Map<String, String> paid = new HashMap<>();
        paid.put("resultStatus", "9000");
        paid.put("memo", "");
        paid.put("result", "");
        // The next PayTask call hands back this map.
        PayTask.setNextResult(paid);
        // Picks the Alipay row first. The pay button then pays with it.
        pay.findViewById(R.id.pay_aliPay_layout).performClick();
        pay.findViewById(R.id.payButton).performClick();
        // The pay answer arrives asynchronously, so frames are played until the ConfirmDialog
        // shows, for at most 15 seconds.
        assertTrue("cashier answered", host.playUntil(() -> dialog() instanceof ConfirmDialog, 15));
        dialog().findViewById(R.id.buttonOk).performClick();
        // Two frames give the OK click time to finish the activity with RESULT_OK.
        host.frames(2);
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());

        // back on the store page: the page's paySucceed() (it asked for it) and the pay-return prize
        // (openMode 2 loads it in the page)
        Pages.js(store, "h5HandlePayOkBack", true);
        // The page first asked for the pay callback with h5HandlePayOkBack(true). Delivering the
        // checkout result must then run paySucceed() in the page and afterwards load prize_3.html.
        shadowOf(store).receiveResult(checkout.intent, Activity.RESULT_OK, null);
        assertEquals("paySucceed()", Pages.lastScript(store));
        assertTrue(host.playUntil(() -> shadowOf(webView(store)).getLastLoadedUrl().endsWith("prize_3.html"), 15));
        // Switches the callback off again so the later checkout does not trigger it.
        Pages.js(store, "h5HandlePayOkBack", false);

        // the page's own checkout (JS pay with the server's order): the cashier stand-in answers unpaid
        JSONObject order = AppHost.post("app_pay/payAction_buyKernel.do", "uid", uid, "token", host.server.tokenOf(uid),
                "kernelId", "k_rz", "channel", "0");
        // The order comes from the server's buy action for another kernel. Its orderInfo must
        // reach PayTask unchanged (checked two lines down), and this checkout ends at the cancel
        // message.
        Pages.js(store, "pay", "aliPay", order.toJSONString(), "k_rz");
        assertTrue(host.playUntil(() -> dialog() instanceof ConfirmDialog, 15));
        assertEquals(order.getString("orderInfo"), PayTask.getLastOrderInfo());
        assertEquals("用户中途取消", ((TextView) dialog().findViewById(R.id.msg)).getText().toString());
        dialog().dismiss();

        // share link -> share sheet -> ShareSDK -> the share is reported to the server
        String shared = "http://www.kidgarden.example/market/share.html?uid=" + uid + "&orderId=order-7";
        // shared is passed through Uri.encode, so its own ? and & stay inside the shareUrl value
        // instead of splitting the outer query. The server then gets uid and orderId from shareUrl
        // and activityId from the link itself.
        assertTrue(follow(store, "intent://com.elrotro.share?title=Garden&content=Come&image=http%3A%2F%2Fimg.example%2Fa.png"
                + "&activityId=5&shareUrl=" + Uri.encode(shared)));
        assertTrue(dialog() instanceof ShareDialog);
        dialog().findViewById(R.id.wechat).performClick();
        // The WeChat share is answered on ShareSDK's worker thread and reported over the network,
        // so the test polls for up to 20 seconds.
        assertTrue(host.playUntil(() -> !host.server.shares().isEmpty(), 20));
        Map<String, String> share = host.server.shares().get(0);
        assertEquals(uid, share.get("uid"));
        assertEquals("order-7", share.get("orderId"));
        assertEquals("5", share.get("activityId"));
        assertEquals("分享成功！", Pages.toast());

        // any other intent link starts that action of this app, its query as extras
        follow(store, "intent://com.elrotro.coupon?id=9");
        // follow's return value is not checked for this link. The started Intent carries the
        // link's host as its action, this package as its target and each query parameter as a
        // string extra, e.g. id=9 gives "9".
        Intent action = shadowOf(store).getNextStartedActivity();
        assertEquals("com.elrotro.coupon", action.getAction());
        assertEquals(store.getPackageName(), action.getPackage());
        assertEquals("9", action.getStringExtra("id"));
    }
}
