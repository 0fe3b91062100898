/*
 * Draws a texture as a strip that scrolls left without end. Each act moves the offset by 0.5
 * units. draw paints two copies side by side, wrapped by the actor's width, so one always fills
 * the gap left by the other. When staged, the actor takes the texture's size and sits 40 below the
 * stage top.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class ScrollingBackground extends Actor {
    float scrollOffset = 0.0f;
    private Texture texture;

    public ScrollingBackground(Texture texture) {
        this.texture = texture;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // The step is fixed per act call and is not scaled by delta, so the scroll speed follows
        // the frame rate.
        scrollOffset -= 0.5f;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The % keeps the first copy's x between -width and 0; for example, with width 800 and
        // offset -1000 it draws at -200, and the second copy at 600 covers the rest. The actor's x
        // position is not used.
        batch.draw(texture, scrollOffset % getWidth(), getY(),
                getWidth(), getHeight(), 0, 1, 1, 0);
        batch.draw(texture, scrollOffset % getWidth() + getWidth(), getY(),
                getWidth(), getHeight(), 0, 1, 1, 0);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setSize(texture.getWidth(), texture.getHeight());
            setY(stage.getHeight() - getHeight() - 40);
        }
    }
}
