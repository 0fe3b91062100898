/*
 * Press feedback and action for the menu's account entry: pressing dims the entry, and releasing
 * restores its colour and, when the menu sits on a LoginScreen stage, asks that screen to switch
 * from the menu to its account panel.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Dims the red channel to 0.8 while pressed. touchDown must return true for touchUp to be
 * delivered.
 */
class LoginMenuAccountListener extends ClickListener {
    final LoginMenu menu;

    LoginMenuAccountListener(LoginMenu menu) {
        this.menu = menu;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // The listener actor is tinted, not the menu, so only the entry this listener was added to
        // dims.
        event.getListenerActor().getColor().r = .8f;
        return true;
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        event.getListenerActor().getColor().r = 1f;
        if (menu.getStage() != null && menu.getStage() instanceof LoginScreen) {
            // touchUp fires wherever the release lands. Touch is disabled to block repeat
            // switches; nothing happens off a LoginScreen.
            menu.setTouchable(Touchable.disabled);
            ((LoginScreen) menu.getStage()).switchPanel(menu, ((LoginScreen) menu.getStage()).accountPanel);
        }
    }
}
