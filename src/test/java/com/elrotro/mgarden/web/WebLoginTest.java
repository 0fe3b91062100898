/*
 * Signs a user in through the H5 login page and checks that the game follows. The login screen
 * preloads the page. The login button starts WebViewActivity, and each third-party sign-in behind
 * the bridge's otherLogin is tried. The page's login call takes the game to the home screen and
 * stores the uid. Finally a bind-phone page's syncOK replaces the logged-in user. Sign-in outcomes
 * come from ShareSDK.setUser and HuaweiId.setSignInAccount, which are static, so stop resets both.
 */
package com.elrotro.mgarden.web;

import static com.elrotro.mgarden.web.Pages.js;
import static com.elrotro.mgarden.web.Pages.lastScript;
import static com.elrotro.mgarden.web.Pages.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Gdx;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.huawei.hms.support.api.hwid.HuaweiId;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** H5 login (JOBS C7, C8, D14): the login page from the login screen, its third-party sign-in, login and syncOK. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    AppHost host = new AppHost();

    @After
    public void stop() {
        // Clears the static sign-in users so that a later test in this JVM starts with nobody
        // signed in on QQ or Huawei.
        ShareSDK.setUser(QQ.NAME, null, null);
        HuaweiId.setSignInAccount(null);
        host.stop();
    }

    @Test
    public void loginPageSignsInThroughQqAndLogsTheUserIntoTheGame() {
        host.start();
        assertTrue(host.playUntilStage(LoginScreen.class, 40));
        // the preloaded login page finishes loading (AndroidLauncher.preloadH5Login)
        WebView preload = AppHost.viewOf(host.launcher.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(preload).getLastLoadedUrl().endsWith("/h5LoginView/html/index.html"));
        shadowOf(preload).getWebViewClient().onPageStarted(preload, shadowOf(preload).getLastLoadedUrl(), null);
        shadowOf(preload).getWebViewClient().onPageFinished(preload, shadowOf(preload).getLastLoadedUrl());

        // the login button opens the H5 login page
        Intent opened = Pages.tapForActivity(host, "anniu1052");
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The URL must start with this exact prefix, including the explicit :80 and the query that
        // follows.
        assertTrue(opened.getStringExtra("url").startsWith("http://www.kidgarden.example:80/myt_market/h5LoginView/html/index.html?"));
        WebViewActivity page = open(WebViewActivity.class, opened);

        // third-party sign-in: no WeChat app here; QQ and Huawei through their sign-in stand-ins
        js(page, "otherLogin", "weixin");
        // There is no WeChat app under Robolectric, so the toast shows during the js call itself
        // and needs no frames.
        assertEquals("未安装微信", Pages.toast());
        js(page, "otherLogin", "qq");
        // No QQ user is set yet, so ShareSDK answers with onCancel on its worker thread. Frames
        // are played until the resulting toast appears.
        assertTrue(host.playUntil(() -> "取消第三方登录".equals(Pages.toast()), 5));
        HuaweiId.setSignInAccount(new SignInHuaweiId("hw-open-1", "Hua", "http://img.example/h.png", "hw-token", 1, 0, "CN"));
        js(page, "otherLogin", "huawei");
        // With a Huawei account set, the page gets an otherLoginCallback(...) script carrying that
        // account's open id.
        assertTrue(host.playUntil(() -> lastScript(page) != null && lastScript(page).contains("hw-open-1"), 5));
        assertTrue(lastScript(page).startsWith("otherLoginCallback("));
        HashMap<String, Object> qqUser = new HashMap<>();
        qqUser.put("nickname", "Lily");
        ShareSDK.setUser(QQ.NAME, "qq-open-1", qqUser);
        js(page, "otherLogin", "qq");
        // Now that a QQ user is set, the same call gets onComplete with a copy of the user info.
        // The callback script carries both the open id and the nickname.
        assertTrue(host.playUntil(() -> lastScript(page).contains("qq-open-1") && lastScript(page).contains("Lily"), 5));

        // the page logs in at the server with that identity and hands the reply to the game
        JSONObject reply = AppHost.post("myt_market/userAction_thirdPathLogin.do", "openId", "qq-open-1", "thirdPath", "2", "alias", "Lily");
        // The reply from the test's own third-party login POST is what the page would pass on.
        // After login, the game must reach the home screen, store the reply's uid in UserInfo and
        // preferences, and finish the page.
        js(page, "login", reply.toJSONString());
        assertTrue(host.playUntilStage(HomeScreen.class, 60));
        String uid = reply.getJSONObject("info").getString("uid");
        assertEquals(uid, UserInfo.get().getUid());
        assertEquals(uid, PreferencesUtils.getString(RuntimeEnvironment.getApplication(), "SP_UID_KEY"));
        assertTrue(page.isFinishing());

        // D14: a page that binds a phone reports the new login with syncOK, and the home screen takes it
        Intent bind = Pages.callForActivity(host, () -> StorageManager.getInstance().getPlatform()
                .openUrl(Gdx.app, NetClient.baseUrl + "myt_market/h5LoginView/html/bind_phone.html"));
        // openUrl is called on the GL thread through the platform, as the game calls it. It starts
        // the WebViewActivity whose Intent is opened here.
        WebViewActivity bindPage = open(WebViewActivity.class, bind);
        JSONObject phoneUser = host.registered("13900000031", "secret31");
        // syncOK switches UserInfo and the stored token to the new user during the call itself,
        // since the asserts below play no frames.
        js(bindPage, "syncOK", phoneUser.toJSONString());
        String phoneUid = phoneUser.getJSONObject("info").getString("uid");
        assertEquals(phoneUid, UserInfo.get().getUid());
        assertEquals(phoneUser.getJSONObject("info").getString("token"), PreferencesUtils.getString(RuntimeEnvironment.getApplication(), "SP_TOKEN_KEY"));
    }
}
