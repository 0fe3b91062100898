/*
 * Drives the hub's icon bar and popups as a guest user, then binds a phone and checks that the hub
 * is built again for the new user. opens taps an icon, answers the parent gate when asked, and
 * returns the url extra of the activity it starts. js reaches the WebView's JavaScript interface
 * through Robolectric's shadow and calls it by reflection, as the page's script would. The second
 * test shows that the rebuild does not depend on the login arriving before the user comes back.
 */
package com.elrotro.mgarden.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.account.ui.ParentsMenuScreen;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.popup.CouponPopup;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.popup.PopupAdActor;
import com.elrotro.mgarden.popup.PrizeActor;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.widgets.BaseStage;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * JOBS D6, D7, D8 (a claim the server refuses), D13 (back hides the ad), D14: each icon of the bar
 * and the server's menu icon reach their pages (behind the parent gate where the hub asks for it);
 * a guest account binds its phone on the web page and the hub starts again as that user.
 */
@RunWith(RobolectricTestRunner.class)
public class IconBarTest {
    final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void iconsReachTheirPagesAndABoundPhoneSignsTheHubIn() throws Exception {
        String uid = Hub.signIn(host, "13900000065");
        // a guest account (signed in without a phone; its stored number starts with 4)
        Hub.prefs("user").edit().putString("phone", "40000000065").commit();
        Hub.guidesSeen("house", "guidepost", "slide");
        Hub.start(host);
        Hub.home(host);
        assertTrue(host.playUntil(() -> Hub.allPopupsShown(host), 20));
        host.play(1.2f);

        // D8: the coupon on screen was claimed meanwhile on the user's other device: the server
        // refuses this claim as already received, and the hub takes the coupon as claimed
        AppHost.post("myt_activity/couponAction_receiveCoupon.do", "uid", uid, "token", host.server.tokenOf(uid), "couponId", "501");
        // The coupon is tapped only once it is the top-most popup, so a prize above it is closed
        // first.
        if (Hub.popup(host, PrizeActor.class) > Hub.popup(host, CouponPopup.class)) closePrize();
        host.tap(host.find("/coupon/"));
        assertTrue(host.playUntil(() -> host.find("main/imgs/ic_receive_success.png") != null, 10));
        assertEquals(Collections.singletonList("501"), host.server.claimedCoupons(uid));
        // The stored coupon data, under the uid followed by "1", now records isGet 1.
        assertTrue(Hub.prefs("settings").getString(uid + "1", "").contains("\"isGet\":1"));
        host.play(0.5f);
        int before = host.startedActivities.size();
        host.tap("#receiveResult");
        assertTrue(Hub.started(host, before).getStringExtra("url").contains("/html/coupon.html"));

        // D13: back hides the popup ad and the app stays
        host.back();
        assertFalse(host.launcher.isFinishing());
        // The popup ad is gone within the wait, and the prize may still be left to close.
        assertTrue(host.playUntil(() -> Hub.popup(host, PopupAdActor.class) < 0, 3));
        if (Hub.popup(host, PrizeActor.class) >= 0) closePrize();

        // D6: the icons
        assertTrue(opens("main/imgs/ic_activity.png", false, WebViewActivity.class).contains("/market/CourseCenter/MessageCenter.html"));
        assertTrue(opens("main/imgs/ic_curriculum.png", true, CourseCenterActivity.class).contains("/market/CourseCenter/CourseHome.html"));
        // Opening the curriculum is reported to the server as user action 1.
        assertTrue(host.playUntil(() -> host.server.actions().stream().anyMatch(a -> uid.equals(a.get("uid")) && "1".equals(a.get("actionId"))), 5));
        assertTrue(opens("main/imgs/ic_elrotro.png", false, CourseCenterActivity.class).contains("/market/CourseCenter/html/favorable.html"));
        assertTrue(opens("main/imgs/ic_learn_report.png", false, WebViewActivity.class).contains("/das/journal/journal.html?uid=" + uid));
        // D7: the server's menu icon opens its page behind the gate (the menu asks for it)
        assertTrue(opens("-cache/menu/", true, WebViewActivity.class).contains("/market/activity/menu_1.html"));
        host.tap("main/imgs/ic_parent.png");
        Hub.gate(host);
        assertTrue(host.playUntilStage(ParentsMenuScreen.class, 20));
        host.play(0.6f);
        host.back();
        assertTrue(host.playUntilStage(HomeScreen.class, 10));
        // Keeps the current HomeScreen so the later check can tell a rebuilt hub from this one.
        BaseStage home = host.stage();

        // D6, D14: the guest binds a phone on the web page, which reports the phone account's
        // login (syncOK); back in the game the hub starts again as that user
        String bindUrl = opens("main/imgs/ic_sync.png", true, WebViewActivity.class);
        assertTrue(bindUrl.contains("/myt_market/h5LoginView/html/bind_phone.html"));
        // Robolectric only records the started intent, so the WebViewActivity is built and set up
        // from it here.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, host.startedActivities.get(host.startedActivities.size() - 1)).setup().get();
        // registered creates the phone account and returns its login JSON, which the page passes
        // on.
        JSONObject login = host.registered("13900000066", "secret66");
        js(page, "syncOK", login.toJSONString());
        String phoneUid = login.getJSONObject("info").getString("uid");
        // UserInfo already holds the phone account's uid before the game comes back.
        assertEquals(phoneUid, UserInfo.get().getUid());
        Hub.comeBack(host);
        // Waits for a new, shown HomeScreen that is not the one kept before.
        assertTrue(host.playUntil(() -> host.stage() instanceof HomeScreen && host.stage() != home && host.shown(), 30));
        assertTrue(host.game().homeStage == host.stage());
        // No subjects are stored for the new uid, and the hub shows only the LO page.
        assertEquals(Arrays.asList("siwei"), Hub.pages(host));
    }

    /** D14: the bind page reports the phone account's login only after the user is back in the game; the hub still starts again as that user. */
    @Test
    public void aLoginReportedAfterComingBackStillRestartsTheHub() throws Exception {
        Hub.signIn(host, "13900000067");
        Hub.prefs("user").edit().putString("phone", "40000000067").commit();
        Hub.guidesSeen("house", "guidepost", "slide");
        Hub.start(host);
        Hub.home(host);
        Hub.closePopups(host);
        BaseStage home = host.stage();
        opens("main/imgs/ic_sync.png", true, WebViewActivity.class);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, host.startedActivities.get(host.startedActivities.size() - 1)).setup().get();
        Hub.comeBack(host);
        host.play(1);
        // This time the login reaches the bridge only after comeBack and a second of play.
        js(page, "syncOK", host.registered("13900000068", "secret68").toJSONString());
        assertTrue(host.playUntil(() -> host.stage() instanceof HomeScreen && host.stage() != home && host.shown(), 30));
    }

    /** Taps the icon (answering the parent gate when asked) and returns the url of the page it opens. */
    String opens(String icon, boolean gated, Class<?> activity) {
        // Counts started activities first, so Hub.started returns the intent this tap causes.
        int before = host.startedActivities.size();
        host.tap(icon);
        if (gated) Hub.gate(host);
        Intent page = Hub.started(host, before);
        assertEquals(activity.getName(), page.getComponent().getClassName());
        // Plays a little after the activity starts, before the next icon is tapped.
        host.play(0.6f);
        return page.getStringExtra("url");
    }

    void closePrize() {
        // The tap at (5, 5) hits the prize's mask and closes the prize.
        com.elrotro.mgarden.host.GdxRobolectric.tap(host.launcher, 5, 5);
        assertTrue(host.playUntil(() -> Hub.popup(host, PrizeActor.class) < 0, 3));
    }

    /** The page's script calls nativeAndroid.method(arg). */
    static void js(WebViewActivity page, String method, String arg) throws Exception {
        // Gets the object registered as nativeAndroid on the can_content_view WebView.
        Object bridge = shadowOf((WebView) page.findViewById(R.id.can_content_view)).getJavascriptInterface("nativeAndroid");
        Method m = bridge.getClass().getMethod(method, String.class);
        // setAccessible lets the method be invoked even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }
}
