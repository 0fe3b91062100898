/*
 * Shows three fixed help steps on the shared frame; the close button switches back to the screen's
 * account panel rather than hiding this one.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeFontPaint;

/**
 * Login help, opened from the account panel; closing it goes back there.
 */
public class HelpPanel extends Group implements Disposable {
    NativeFont font;

    public HelpPanel(final LoginScreen screen) {
        font = new NativeFont(new NativeFontPaint(26, LoginForms.TEXT_COLOR));
        LoginForms.frame(this, font, "登录帮助", new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                screen.switchPanel(HelpPanel.this, screen.accountPanel);
            }
        });
        LoginForms.textPage(this, font, "1. 用注册时的手机号和密码登录。\n\n"
                + "2. 还没有账号：在登录菜单中点“注册”，用手机收到的验证码注册。\n\n"
                + "3. 忘记密码：点“忘记密码”，用手机验证码设置新密码；验证码60秒内只能发送一次。");
    }

    /**
     * Frees the font that the title and text draw with; setting it to null makes a repeated
     * dispose do nothing.
     */
    @Override
    public void dispose() {
        if (font != null) {
            font.dispose();
            font = null;
        }
    }
}
