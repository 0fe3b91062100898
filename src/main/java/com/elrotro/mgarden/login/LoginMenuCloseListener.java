/*
 * Close entry of the login menu: the press tints the entry and returns true to keep receiving the
 * release, which resets the tint and then closes the menu.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Dims while pressed. touchUp closes the menu wherever the release lands, since it does not check
 * isOver.
 */
class LoginMenuCloseListener extends ClickListener {
    final LoginMenu menu;

    LoginMenuCloseListener(LoginMenu menu) {
        this.menu = menu;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        event.getListenerActor().getColor().r = .8f;
        return true;
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        event.getListenerActor().getColor().r = 1f;
        // The tint is reset before closing so the entry is not left dimmed after the menu closes.
        menu.close();
    }
}
