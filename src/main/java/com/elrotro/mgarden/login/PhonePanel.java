/*
 * Builds the password reset form from LoginForms parts: a header whose back action returns to the
 * account panel, a phone row that sends the code, fields for the SMS code and the new password,
 * and a confirm button. Pressing confirm reads all three fields. Only when LoginForms.filledIn
 * accepts them does it hide the keyboard and post them through UserApi.getBackPwd. On success the
 * account panel logs in with the same phone and new password; on failure a toast shows the
 * server's description. The font is owned here and is released by dispose.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.PhoneCodeGroup;
import com.elrotro.mgarden.utils.widgets.Toast;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeFontPaint;
import net.mwplay.nativefont.NativeTextField;

/**
 * Password reset by SMS code: the phone row sends the code (resend locked for 60 s), then phone,
 * code and the new password are posted to userAction_getBackPwd.do and the user is logged in with
 * the new password.
 */
public class PhonePanel extends Group implements Disposable {
    final LoginScreen screen;
    NativeFont font;
    PhoneCodeGroup phoneGroup;
    NativeTextField codeField;
    NativeTextField passwordField;

    /**
     * phone is handed to phoneRow as the phone row's starting text.
     */
    public PhonePanel(final LoginScreen screen, String phone) {
        this.screen = screen;
        font = new NativeFont(new NativeFontPaint(30, LoginForms.TEXT_COLOR));
        LoginForms.frame(this, font, "找回密码", new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                screen.switchPanel(PhonePanel.this, screen.accountPanel);
            }
        });
        TextField.TextFieldStyle style = LoginForms.fieldStyle(font);
        phoneGroup = LoginForms.phoneRow(this, style, phone, 330);
        codeField = LoginForms.field(this, style, "请输入验证码", 250, false);
        passwordField = LoginForms.field(this, style, "请输入新密码", 170, true);

        final IconButton confirmButton = new IconButton(LoginForms.atlas().findRegion("button_user_determine_identifying_code"));
        confirmButton.setPosition(getWidth() / 2, 50, Align.bottom);
        confirmButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                resetPassword(confirmButton);
            }
        });
        addActor(confirmButton);
    }

    void resetPassword(final IconButton button) {
        final String phone = phoneGroup.phoneField.getText(), code = codeField.getText(), password = passwordField.getText();
        if (LoginForms.filledIn(screen, phone, code, password)) {
            Gdx.input.setOnscreenKeyboardVisible(false);
            // ActorUtils.showLoadingOn(button) is given to the callback, which ties the request's
            // loading display to the confirm button.
            UserApi.getBackPwd(phone, password, code, new NetClient.NetCallback<NetResult>(ActorUtils.showLoadingOn(button)) {
                @Override
                public void success(NetResult result) {
                    Toast.show(screen, "密码修改成功");
                    // The same button is passed to login, so the follow-up login request is tied
                    // to the button the user pressed.
                    screen.accountPanel.login(phone, password, button);
                }

                @Override
                public void fail(NetResult result) {
                    Toast.show(screen, "密码修改失败 " + result.getDescription());
                }
            });
        }
    }

    @Override
    public void dispose() {
        // font is nulled after it is disposed, so a second dispose call does nothing.
        if (font != null) {
            font.dispose();
            font = null;
        }
    }
}
