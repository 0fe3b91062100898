/*
 * Starts an update check through the platform's checkAppUpdate. When a button triggered the check,
 * that button is locked for BUTTON_LOCK_SECONDS. A delayed action on the button itself lifts the
 * lock, so the lock only ends while the button is being acted on by its stage.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.BaseStage;

/**
 * Checks for a newer app version through the platform's update service, which shows its own
 * dialog when there is one.
 */
public class AppUpdater {
    /** How long the button that asked stays untouchable, so repeated taps start one check. */
    static final float BUTTON_LOCK_SECONDS = 2f;

    /**
     * feedback true also tells the user when the app is up to date or the check fails (a check
     * the user asked for); false stays silent (the check at start). button may be null.
     */
    public static void check(BaseStage stage, boolean feedback, final Actor button) {
        // The lock is set before the check starts, so taps that arrive while the check is being
        // started find the button untouchable.
        if (button != null) {
            button.setTouchable(Touchable.disabled);
            button.addAction(Actions.delay(BUTTON_LOCK_SECONDS, Actions.run(new Runnable() {
                @Override
                public void run() {
                    button.setTouchable(Touchable.enabled);
                }
            })));
        }
        StorageManager.getInstance().getPlatform().checkAppUpdate(Gdx.app, feedback);
    }
}
