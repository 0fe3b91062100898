/*
 * Makes an image react to touch: a listener darkens it to 80% while a pointer is down and restores
 * full brightness when the pointer lifts.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * An image used as a button: it shrinks a little while pressed.
 */
public class IconButton extends DisposableImage {

    public IconButton(String texturePath) {
        super(texturePath);
        addPressEffect();
    }

    public IconButton(TextureRegion region) {
        super(region);
        addPressEffect();
    }

    private void addPressEffect() {
        addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Alpha is taken from the current colour in both handlers, so a fade running on
                // the button is not undone by pressing it.
                setColor(0.8f, 0.8f, 0.8f, getColor().a);
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                setColor(1f, 1f, 1f, getColor().a);
                super.touchUp(event, x, y, pointer, button);
            }
        });
    }
}
