/*
 * Shows the agreement text on the shared frame with a 26-point font; the close button does not
 * just hide the panel but switches back to the screen's register panel.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeFontPaint;

/**
 * The user agreement, opened from the register panel; closing it goes back there.
 */
public class AgreementPanel extends Group implements Disposable {
    NativeFont font;

    public AgreementPanel(final LoginScreen screen) {
        font = new NativeFont(new NativeFontPaint(26, LoginForms.TEXT_COLOR));
        LoginForms.frame(this, font, "用户协议", new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                screen.switchPanel(AgreementPanel.this, screen.registerPanel);
            }
        });
        LoginForms.textPage(this, font, "注册并使用本应用，即表示您同意本用户协议。\n\n"
                + "您注册时填写的手机号用于登录和找回密码；请妥善保管您的密码，不要告诉他人。\n\n"
                + "家长可在家长中心修改宝宝信息和密码，或退出登录。");
    }

    /**
     * The frame title and the text page draw with this font, so it is freed only here; the null
     * check makes a second call do nothing.
     */
    @Override
    public void dispose() {
        if (font != null) {
            font.dispose();
            font = null;
        }
    }
}
