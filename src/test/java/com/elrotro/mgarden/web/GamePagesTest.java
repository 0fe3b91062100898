/*
 * Checks the pages the game opens through PlatformBridge once a user is signed in, then drives the
 * share page and the message center inside their activities. Pages.callForActivity runs each
 * bridge call and yields the started Intent. assertPage then checks the target class, the path and
 * the uid, token and client_version parameters. The uid comes from the sign-in answer, and the
 * token from the server after the host reaches HomeScreen.
 */
package com.elrotro.mgarden.web;

import static com.elrotro.mgarden.web.Pages.callForActivity;
import static com.elrotro.mgarden.web.Pages.dialog;
import static com.elrotro.mgarden.web.Pages.follow;
import static com.elrotro.mgarden.web.Pages.js;
import static com.elrotro.mgarden.web.Pages.open;
import static com.elrotro.mgarden.web.Pages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.ShareActivity;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.bridge.PlatformBridge;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.widget.ShareDialog;

import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pages opened from the game (JOBS G6, G7, G8, G10, and the bridge calls that need a user): uid and token, the share page. */
@RunWith(RobolectricTestRunner.class)
public class GamePagesTest {
    AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The bridge is the platform object StorageManager holds for the game.
     */
    static PlatformBridge bridge() {
        return StorageManager.getInstance().getPlatform();
    }

    @Test
    public void gamePagesCarryTheUserAndTheSharePageShares() {
        String uid = host.signedIn("13900000041", "secret41").getJSONObject("info").getString("uid");
        host.start();
        assertTrue(host.playUntilStage(HomeScreen.class, 60));
        // Read from the server after start, because the pages must carry the token the server
        // holds for this uid.
        String token = host.server.tokenOf(uid);

        // the learning report (the report icon's call): uid only, and no pull to refresh
        Intent journal = callForActivity(host, () -> bridge().openJournal(Gdx.app));
        Uri url = Uri.parse(journal.getStringExtra("url"));
        assertEquals("/das/journal/journal.html", url.getPath());
        assertEquals(uid, url.getQueryParameter("uid"));
        // The journal is opened without pull to refresh, so its refresh view is disabled. Its URL
        // is checked for uid only.
        assertFalse(open(WebViewActivity.class, journal).findViewById(R.id.refresh).isEnabled());

        // the other pages the game opens carry uid and token; foreign pages stay as they are
        assertPage(callForActivity(host, () -> bridge().openCoupon(Gdx.app)), WebViewActivity.class, "/market/CourseCenter/html/coupon.html", uid, token);
        assertPage(callForActivity(host, () -> bridge().openWeixinCourse(Gdx.app)), WebViewActivity.class, "/market/CourseCenter/html/weixin.html", uid, token);
        // The argument picks the page: "2" opens CourseCenter.html and "1" opens CourseHome.html,
        // both in CourseCenterActivity.
        assertPage(callForActivity(host, () -> bridge().openCourseCenter(Gdx.app, "2")), CourseCenterActivity.class, "/market/CourseCenter/CourseCenter.html", uid, token);
        assertPage(callForActivity(host, () -> bridge().openCourseCenter(Gdx.app, "1")), CourseCenterActivity.class, "/market/CourseCenter/CourseHome.html", uid, token);
        Intent messages = callForActivity(host, () -> bridge().openMessageCenter(Gdx.app));
        assertPage(messages, WebViewActivity.class, "/market/CourseCenter/MessageCenter.html", uid, token);
        // A URL on the app's own host gets uid and token added and keeps its path, even with an
        // explicit port 80.
        assertPage(callForActivity(host, () -> bridge().openUrl(Gdx.app, "http://www.kidgarden.example:80/myt_market/mytInfo/index.html")),
                WebViewActivity.class, "/myt_market/mytInfo/index.html", uid, token);
        // A URL on another host is passed on unchanged, query included.
        Intent foreign = callForActivity(host, () -> bridge().openUrl(Gdx.app, "http://www.partner.example/ad.html?x=1"));
        assertEquals("http://www.partner.example/ad.html?x=1", foreign.getStringExtra("url"));
        // openUrlInBrowser starts a plain ACTION_VIEW with the URL as its data instead of a web
        // page activity.
        Intent browser = callForActivity(host, () -> bridge().openUrlInBrowser("http://www.partner.example/ad.html"));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.partner.example/ad.html", browser.getDataString());

        // the share page (G8): its share link shares; other links load in the page once
        Intent shareIntent = callForActivity(host, () -> bridge().openShareDialog(Gdx.app, "http://www.kidgarden.example/market/coinShop/index.html"));
        assertPage(shareIntent, ShareActivity.class, "/market/coinShop/index.html", uid, token);
        ShareActivity sharePage = open(ShareActivity.class, shareIntent);
        String loaded = shadowOf(webView(sharePage)).getLastLoadedUrl();
        // false means the WebView loads the link itself. An unchanged last loaded URL shows the
        // page did not also load it.
        assertFalse(follow(sharePage, "http://www.kidgarden.example/market/coinShop/rules.html"));
        assertEquals(loaded, shadowOf(webView(sharePage)).getLastLoadedUrl());
        // The page takes a share link: it decodes shareUrl and opens a ShareDialog.
        assertTrue(follow(sharePage, "intent://com.elrotro.share?title=Coins&content=Earn&shareUrl=" + Uri.encode("http://www.kidgarden.example/s.html")));
        assertTrue(dialog() instanceof ShareDialog);
        dialog().findViewById(R.id.wechatmoments).performClick();
        // The newest entry of ShareSDK's log is the share just made. Its siteUrl is the decoded
        // shareUrl.
        List<HashMap<String, Object>> shares = ShareSDK.getShareLog();
        assertEquals("WechatMoments", shares.get(shares.size() - 1).get("platform"));
        assertEquals("http://www.kidgarden.example/s.html", shares.get(shares.size() - 1).get("siteUrl"));

        // the message center page reports a user action, then logs out
        WebViewActivity messagePage = open(WebViewActivity.class, messages);
        js(messagePage, "uploadUB", "9");
        // uploadUB reports the action id with the signed-in uid. The host plays up to ten seconds
        // for it to reach the server.
        assertTrue(host.playUntil(() -> host.server.actions().stream().anyMatch(a -> "9".equals(a.get("actionId")) && uid.equals(a.get("uid"))), 10));
        // logout finishes the page, shows its argument as a toast and removes the stored token.
        js(messagePage, "logout", "已退出登录");
        assertTrue(messagePage.isFinishing());
        assertEquals("已退出登录", Pages.toast());
        Context app = RuntimeEnvironment.getApplication();
        assertNull(app.getSharedPreferences("settings", 0).getString("SP_TOKEN_KEY", null));
    }

    /**
     * Every in-house page must carry client_version "62" with the uid and token. A wrong class,
     * path or parameter fails here.
     */
    static void assertPage(Intent opened, Class<?> page, String path, String uid, String token) {
        assertEquals(page.getName(), opened.getComponent().getClassName());
        Uri url = Uri.parse(opened.getStringExtra("url"));
        assertEquals(path, url.getPath());
        assertEquals(uid, url.getQueryParameter("uid"));
        assertEquals(token, url.getQueryParameter("token"));
        assertEquals("62", url.getQueryParameter("client_version"));
    }
}
