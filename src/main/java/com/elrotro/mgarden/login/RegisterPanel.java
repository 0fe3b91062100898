/*
 * Builds the registration form from LoginForms parts: a header whose back action hides this panel,
 * an empty phone row that sends the code, fields for the SMS code and the password, a link to the
 * agreement panel, and an enter button. Pressing enter reads the three fields. Only when
 * LoginForms.filledIn accepts them does it hide the keyboard and post them through
 * UserApi.register. On success the account panel logs in with the same phone and password; on
 * failure a toast shows the server's description. The font is owned here and is freed by dispose.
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
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.PhoneCodeGroup;
import com.elrotro.mgarden.utils.widgets.Toast;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeFontPaint;
import net.mwplay.nativefont.NativeTextField;

/**
 * Registration: phone with an SMS code, and a password, posted to userAction_register.do. The new
 * account is then logged in the same way as the account panel does.
 */
public class RegisterPanel extends Group implements Disposable {
    final LoginScreen screen;
    NativeFont font;
    PhoneCodeGroup phoneGroup;
    NativeTextField codeField;
    NativeTextField passwordField;

    public RegisterPanel(final LoginScreen screen) {
        this.screen = screen;
        font = new NativeFont(new NativeFontPaint(30, LoginForms.TEXT_COLOR));
        LoginForms.frame(this, font, "注册", new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Unlike the reset panel, the back action calls hidePanel on this panel instead of
                // switching to another panel.
                screen.hidePanel(RegisterPanel.this);
            }
        });
        TextField.TextFieldStyle style = LoginForms.fieldStyle(font);
        phoneGroup = LoginForms.phoneRow(this, style, "", 350);
        codeField = LoginForms.field(this, style, "请输入验证码", 270, false);
        passwordField = LoginForms.field(this, style, "请输入密码", 190, true);

        LoginForms.link(this, font, "注册即同意《用户协议》", getWidth() / 2, 140, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                screen.switchPanel(RegisterPanel.this, screen.agreementPanel);
            }
        });

        final IconButton registerButton = new IconButton("login/img/ic_enter.png");
        registerButton.setPosition(getWidth() / 2, 30, Align.bottom);
        registerButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                register(registerButton);
            }
        });
        addActor(registerButton);
    }

    void register(final IconButton button) {
        final String phone = phoneGroup.phoneField.getText(), code = codeField.getText(), password = passwordField.getText();
        if (LoginForms.filledIn(screen, phone, code, password)) {
            Gdx.input.setOnscreenKeyboardVisible(false);
            // The callback is typed on RegisterResult, yet fail receives a plain NetResult that
            // carries the server's description.
            UserApi.register(phone, password, code, new NetClient.NetCallback<UserResult.RegisterResult>(ActorUtils.showLoadingOn(button)) {
                @Override
                public void success(UserResult.RegisterResult result) {
                    // login runs with the phone and password the user typed, not with anything in
                    // the result, and the button goes along to that request.
                    screen.accountPanel.login(phone, password, button);
                }

                @Override
                public void fail(NetResult result) {
                    // The description is shown alone with no prefix, unlike the reset panel's
                    // failure toast.
                    Toast.show(screen, result.getDescription());
                }
            });
        }
    }

    @Override
    public void dispose() {
        // Nulling font after disposal makes repeated dispose calls do nothing.
        if (font != null) {
            font.dispose();
            font = null;
        }
    }
}
