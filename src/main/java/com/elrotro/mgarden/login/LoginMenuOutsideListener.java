/*
 * Listener for the area around the login menu: any full click on it, as ClickListener judges one,
 * calls menu.close().
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Closes the menu on click.
 */
class LoginMenuOutsideListener extends ClickListener {
    final LoginMenu menu;

    LoginMenuOutsideListener(LoginMenu menu) {
        this.menu = menu;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        menu.close();
    }
}
