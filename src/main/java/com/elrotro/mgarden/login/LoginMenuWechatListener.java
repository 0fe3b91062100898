/*
 * Third-party login entry of the login menu: the press tints it, and the release resets the tint,
 * asks the platform to start the login through loginWithWechat, and closes the menu.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.Toast;

/**
 * Dims while pressed. On release, a toast appears if the platform refuses third-party login. The
 * menu closes either way.
 */
class LoginMenuWechatListener extends ClickListener {
    final LoginMenu menu;

    LoginMenuWechatListener(LoginMenu menu) {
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
        // A false return means the platform did not start the login; the toast then goes to the
        // menu's stage before close runs.
        if (!StorageManager.getInstance().getPlatform().loginWithWechat(Gdx.app)) Toast.show(menu.getStage(), "开发中...");


        menu.close();
    }
}
