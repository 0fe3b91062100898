/*
 * Takes one user through registration, sign-out, sign-in with a password and a session ended on
 * another device. Each step checks the screens, the toasts and the user and settings preferences.
 * The screens are driven by helpers inherited from UserFlow. The server the host talks to issues
 * the codes and tokens and can end a session, so expected values are read back from it.
 */
package com.elrotro.mgarden.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elrotro.mgarden.popup.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login screen, menu and panels, sign-in and sign-out against the server stand-in (JOBS C1-C6, C10, C12-C16). */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends UserFlow {
    /**
     * The phone used for registration and for both sign-ins.
     */
    static final String PHONE = "13912345678";

    /**
     * C1-C6, C10, C12-C16: without a session  the login screen shows; WeChat sign-in without WeChat only toasts; register with an SMS code
     * (resend locked; a wrong code refused; the agreement on the way), the user is stored and home shows; the parent gate (failed once) opens the
     * parents menu and its settings, whose sign-out returns to login; after the help text and the reset panel (code still locked), a wrong password is refused
     * and the right one signs in again. When the session then ends elsewhere, the next change
     * the parent makes returns to login with the warning and the account panel.
     */
    @Test
    public void registerLogOutAndLogInWithThePassword() {
        host.start();
        reach(LoginScreen.class, 40);
        // anniu1052 opens the menu with the sign-in choices; it is tapped again after the WeChat
        // attempt closes it.
        tapAndSettle("anniu1052");
        tapAndSettle("login/img/ic_login_weixin.png");
        // Without WeChat installed, the only result is a toast.
        assertTrue("WeChat sign-in only toasts", host.log().stream().anyMatch(l -> l.startsWith("toast") && l.contains("未安装微信")));
        assertNull("menu closed", host.find("login/img/ic_register.png"));
        tapAndSettle("anniu1052");
        tapAndSettle("login/img/ic_register.png");
        tapAndSettle("《用户协议》");
        assertNotNull(host.find("即表示您同意本用户协议"));
        tapAndSettle("ic_remove");
        fill("请输入手机号", PHONE);
        host.tap("获取验证码");
        // The server keeps the code it sent, so the test can use the real one.
        assertTrue(host.playUntil(() -> host.server.lastCode(PHONE) != null, 5));
        replied();
        assertEquals("resend locked", Touchable.disabled, host.find("获取验证码").getTouchable());
        // The countdown appears as a quoted value from 50s to 69s, for example "59s"; (?s) lets
        // the match run across the screen's lines.
        assertTrue(host.screen().matches("(?s).*\"[56]\\ds\".*"));
        String code = host.server.lastCode(PHONE);
        // A code that is surely wrong: 4321 when the real one is 1234, otherwise 1234.
        fill("请输入验证码", code.equals("1234") ? "4321" : "1234");
        fill("请输入密码", "secret1");
        host.tap("login/img/ic_enter.png");
        see("验证码错误", 5);
        refill("请输入验证码", code);
        host.tap("login/img/ic_enter.png");
        reach(HomeScreen.class, 40);
        SharedPreferences user = prefs("user");
        String uid = user.getString("uid", "");
        assertEquals(PHONE, user.getString("phone", null));
        // The stored token must match the one the server issued for this uid, and the uid is also
        // copied into settings.
        assertEquals(host.server.tokenOf(uid), user.getString("token", null));
        assertEquals(uid, prefs("settings").getString("SP_UID_KEY", null));
        // The gate status arrives after home shows, so the test waits for it.
        assertTrue("gate status fetched", host.playUntil(() -> prefs("settings").contains("PARENT_PASSWORD_STATUS"), 5));

        openParentScreen(true, true);
        tapTab("sidebar_account_unselected");
        host.tap("parents/button_sign_out.png");
        reach(LoginScreen.class, 20);
        // Signing out empties the stored token.
        assertEquals("", prefs("user").getString("token", ""));

        tapAndSettle("anniu1052");
        tapAndSettle("login/img/ic_login.png");
        tapAndSettle("登录帮助");
        assertNotNull(host.find("60秒内只能发送一次"));
        tapAndSettle("ic_remove");
        tapAndSettle("忘记密码");
        // The code sent at registration still holds the resend lock in this panel.
        assertEquals("the 60 s lock holds in the reset panel too", Touchable.disabled, host.find("获取验证码").getTouchable());
        tapAndSettle("ic_remove");
        fill("请输入手机号", PHONE);
        fill("请输入密码", "secret2");
        host.tap("login/img/ic_enter.png");
        see("密码错误", 5);
        refill("请输入密码", "secret1");
        host.tap("login/img/ic_enter.png");
        reach(HomeScreen.class, 40);

        // C14: the session ends elsewhere; the next change the parent makes returns to login with the warning.
        host.server.expireSession(prefs("user").getString("uid", ""));
        openParentScreen(true);
        host.tap("parents/txt_nickname.png");
        host.play(0.6f);
        fill("输入昵称", "Tom");
        host.tap("button_user_determine_identifying_code");
        reach(LoginScreen.class, 20);
        see("您的账号在其他设备登录", 3);
        assertEquals("", prefs("user").getString("token", ""));
        // The login screen opens on the account panel with the phone filled in.
        assertNotNull("account panel with the phone", host.find("field \"" + PHONE + "\""));
    }
}
