/*
 * Builds the login choice panel at 640 by 460 and routes each tap to a listener class that is
 * given this menu. Children are stacked from back to front: the outside catcher, the background,
 * the title, the close button and the three choice images. The menu keeps its LoginScreen so close
 * can hand the panel back to it, and it owns the title font, which is freed in dispose.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.DisposableImage;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeFontPaint;
import net.mwplay.nativefont.NativeLabel;

/**
 * The login choices: account (password) login, register, WeChat login and close. A tap outside the
 * panel closes it too.
 */
public class LoginMenu extends Group implements Disposable {
    final LoginScreen screen;
    NativeFont font;

    public LoginMenu(LoginScreen screen) {
        this.screen = screen;
        TextureAtlas atlas = AssetLoader.getInstance().get("parents/user.atlas");
        setSize(640, 460);

        // Catches taps around the panel; it lies behind the panel, so taps on the panel never reach it.
        Actor outside = new Actor();
        // The rectangle reaches one screen width and height beyond each side of the panel, so it
        // covers the whole screen wherever the panel sits; on a 1280 by 720 screen it spans 3200
        // by 1900 from (-1280, -720).
        outside.setBounds(-screen.getWidth(), -screen.getHeight(), getWidth() + 2 * screen.getWidth(), getHeight() + 2 * screen.getHeight());
        outside.addListener(new LoginMenuOutsideListener(this));
        addActor(outside);

        DisposableImage bg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_user"), 20, 20, 20, 20)));
        bg.setSize(getWidth(), getHeight());
        // Gives the background its own listener so a tap on it is taken before it can reach the
        // outside catcher behind it.
        bg.addListener(new LoginMenuPanelListener(this));
        addActor(bg);

        font = new NativeFont(new NativeFontPaint(36, new Color(0x7f5c1fff)));
        NativeLabel title = new NativeLabel("登录", font);
        title.setPosition(getWidth() / 2, getHeight() - 40, Align.top);
        addActor(title);

        DisposableImage close = new DisposableImage(atlas.findRegion("ic_remove"));
        close.setPosition(getWidth() - 10, getHeight() - 10, Align.topRight);
        close.addListener(new LoginMenuCloseListener(this));
        addActor(close);

        DisposableImage account = new DisposableImage("login/img/ic_login.png");
        account.setPosition(getWidth() / 2, getHeight() - 120, Align.top);
        account.addListener(new LoginMenuAccountListener(this));
        addActor(account);

        DisposableImage register = new DisposableImage("login/img/ic_register.png");
        // Each button is placed 20 below the bottom of the one above, so moving or resizing the
        // account image shifts the other two with it.
        register.setPosition(getWidth() / 2, account.getY() - 20, Align.top);
        register.addListener(new LoginMenuRegisterListener(this));
        addActor(register);

        DisposableImage wechat = new DisposableImage("login/img/ic_login_weixin.png");
        wechat.setPosition(getWidth() / 2, register.getY() - 20, Align.top);
        wechat.addListener(new LoginMenuWechatListener(this));
        addActor(wechat);
    }

    /**
     * Slides the menu out and lifts the dim mask.
     */
    public void close() {
        // Only acts while the menu is on a stage, so a close that arrives after the menu was
        // removed does nothing.
        if (getStage() != null) screen.hidePanel(this);
    }

    /**
     * A tap on the panel itself (not on a button) is taken here and does nothing, so only taps
     * outside the panel close the menu.
     */
    public void handleClick() {
    }

    /**
     * The account and register buttons turn touch off while the next panel slides in; the menu
     * takes touches again each time it is shown.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) setTouchable(Touchable.enabled);
    }

    @Override
    public void dispose() {
        if (font != null) {
            font.dispose();
            font = null;
        }
    }
}
