/*
 * Listener for the menu panel itself, passing each completed click to menu.handleClick() without
 * looking at where it landed.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Forwards the click to menu.handleClick().
 */
class LoginMenuPanelListener extends ClickListener {
    final LoginMenu menu;

    LoginMenuPanelListener(LoginMenu menu) {
        this.menu = menu;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
   menu.handleClick();
    }
}
