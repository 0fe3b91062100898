/*
 * Builds the account login form on the shared LoginForms frame and sends the typed phone and
 * password through UserApi.login. Input is checked on the device first, so short input never
 * reaches the server; a failed reply shows the server's description as a toast. The close button
 * and the two links act through the LoginScreen given to the constructor, which also holds the
 * sibling panels.
 */
package com.elrotro.mgarden.login;

import com.alibaba.fastjson.JSON;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.Toast;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeFontPaint;
import net.mwplay.nativefont.NativeTextField;

/**
 * Password login: phone and password are posted to userAction_login.do, and a successful reply
 * goes through LoginScreen.onLoginResponse like the H5 login's. Links lead to the password reset
 * and the help text.
 */
public class AccountPanel extends Group implements Disposable {
    final LoginScreen screen;
    NativeFont font;
    NativeTextField phoneField;
    NativeTextField passwordField;

    public AccountPanel(final LoginScreen screen) {
        this.screen = screen;
        font = new NativeFont(new NativeFontPaint(30, LoginForms.TEXT_COLOR));
        // frame sets the panel to its 720 by 480 size, so it must run before any code below that
        // reads getWidth.
        LoginForms.frame(this, font, "账号登录", new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                screen.hidePanel(AccountPanel.this);
            }
        });
        TextField.TextFieldStyle style = LoginForms.fieldStyle(font);
        phoneField = LoginForms.field(this, style, "请输入手机号", 320, false);
        // The field takes at most 11 digits and login rejects fewer than 11, so only a phone of
        // exactly 11 digits is sent.
        phoneField.setMaxLength(11);
        // The phone of the last signed-in user, kept in the "user" preferences.
        phoneField.setText(AppPreferences.getUserPrefs().getString("phone", ""));
        passwordField = LoginForms.field(this, style, "请输入密码", 240, true);

        // At width 720 the links are centred at x 180 and 540; each is at least 240 wide, so they
        // cover 60–300 and 420–660 and do not overlap.
        LoginForms.link(this, font, "忘记密码", getWidth() * 0.25f, 180, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                screen.switchPanel(AccountPanel.this, screen.phonePanel);
            }
        });
        LoginForms.link(this, font, "登录帮助", getWidth() * 0.75f, 180, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                screen.switchPanel(AccountPanel.this, screen.helpPanel);
            }
        });

        final IconButton loginButton = new IconButton("login/img/ic_enter.png");
        // Centred at x 360 with its bottom 40 above the panel's bottom, below the links at 180.
        loginButton.setPosition(getWidth() / 2, 40, Align.bottom);
        loginButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                login(phoneField.getText(), passwordField.getText(), loginButton);
            }
        });
        addActor(loginButton);
    }

    /**
     * Posts the login; the button's parent takes no touches until the reply arrives. Also used by
     * the register and reset panels once the account is made or its password changed.
     */
    void login(String phone, String password, Actor button) {
        // Only lengths are checked; the phone field's filter keeps its text to digits, but a
        // caller passing other text gets no digit check.
        if (phone == null || phone.length() < 11) {
            Toast.show(screen, "请输入正确的手机号码");
            return;
        }
        if (password == null || password.length() < 6) {
            Toast.show(screen, "密码太短，请重新输入");
            return;
        }
        // The keyboard is closed before the request so it does not stay over the form while the
        // reply is awaited.
        Gdx.input.setOnscreenKeyboardVisible(false);
        UserApi.login(phone, password, new NetClient.NetCallback<UserResult.LoginResult>(ActorUtils.showLoadingOn(button)) {
            @Override
            public void success(UserResult.LoginResult result) {
                // onLoginResponse takes a JSON string, so the parsed result is written back to
                // JSON for it.
                screen.onLoginResponse(JSON.toJSONString(result));
            }

            @Override
            public void fail(NetResult result) {
                Toast.show(screen, result.getDescription());
            }
        });
    }

    @Override
    public void dispose() {
        if (font != null) {
            font.dispose();
            font = null;
        }
    }
}
