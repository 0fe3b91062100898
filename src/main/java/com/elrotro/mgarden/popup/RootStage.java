/*
 * Group that runs a one-off onReady task from act. The task runs on the first frame where the
 * group is touchable and has no GuideHalo among its direct children; until then it stays pending
 * and is checked again every frame.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.elrotro.mgarden.utils.widgets.GuideHalo;

/**
 * Root group of the home stage. It runs the onReady task once the stage is ready for the next
 * step: it takes touches and shows no guide.
 */
public class RootStage extends Group {
    private Runnable onReady;

    @Override
    public void setStage(Stage stage) {
        super.setStage(stage);
    }

    /** Runs once, on the first frame the stage is ready; null cancels a pending task. */
    public void setOnReady(Runnable onReady) {
        this.onReady = onReady;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (onReady != null && isTouchable() && !hasGuide()) {
            // The field is cleared before the task runs, so a task that sets a new onReady keeps
            // it instead of having it wiped.
            Runnable task = onReady;
            onReady = null;
            task.run();
        }
    }

    private boolean hasGuide() {
        for (Actor child : getChildren()) {
            if (child instanceof GuideHalo) {
                return true;
            }
        }
        return false;
    }
}
