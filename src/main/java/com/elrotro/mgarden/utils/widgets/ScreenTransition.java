/*
 * Guards and runs a switch between stages. start refuses a call that comes too soon after the last
 * one, then either shows the new stage at once or fades the old one out first. Touch is disabled
 * on each stage while it fades, and the end of the fade-in resets the timer so the next switch may
 * begin at once.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.elrotro.mgarden.game.MainGame;

/**
 * Switches the game from one stage to another: the old stage fades out, the new one becomes the
 * game's screen and fades in, then it is told it is shown (enableTouch) and onDone runs.
 */
public class ScreenTransition {
    static final float FADE_SECONDS = 0.2f;
    /**
     * A switch within this many ms of the start of one still running is refused; set
     * lastTransitionTime to 0 to allow one at once. A finished switch allows the next at once.
     */
    static final long MIN_INTERVAL_MS = 500;
    public static long lastTransitionTime;

    /** Returns false, doing nothing, when a switch started less than MIN_INTERVAL_MS ago. */
    public static boolean start(BaseStage from, final BaseStage to, final Runnable onDone) {
        long now = System.currentTimeMillis();
        // With lastTransitionTime at 1000, a call at 1300 is refused (300 < 500) and a call at
        // 1600 goes ahead; a null target is refused without changing the timer.
        if (to == null || now - lastTransitionTime < MIN_INTERVAL_MS) return false;
        lastTransitionTime = now;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                MainGame.getInstance().setScreen(to);
                // The new stage starts transparent and untouchable, so the fade-in has something
                // to fade and no tap can land on it mid-fade.
                to.getRoot().getColor().a = 0;
                to.getRoot().setTouchable(Touchable.disabled);
                to.addAction(Actions.sequence(Actions.fadeIn(FADE_SECONDS), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        lastTransitionTime = 0;
                        to.enableTouch();
                        if (onDone != null) onDone.run();
                    }
                })));
            }
        };
        // With no old stage, or when switching to the stage already shown, there is nothing to
        // fade out.
        if (from == null || from == to) {
            show.run();
        } else {
            // Stops taps on the old stage while it fades out.
            from.getRoot().setTouchable(Touchable.disabled);
            from.addAction(Actions.sequence(Actions.fadeOut(FADE_SECONDS), Actions.run(show)));
        }
        return true;
    }
}
