/*
 * Draws a bar that fills from the left: the empty texture covers the whole actor, then a strip of
 * the full texture is drawn over it, as wide as the rating's share of the actor.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * A horizontal rating bar: the empty texture, with the full texture drawn over it from the left
 * for the rated share of its width.
 */
public class RatingBar extends Actor {
    private final Texture empty;
    private final TextureRegion full;
    /**
     * Kept between 0 and 1 by setRating; it starts at 0, which draws only the empty texture.
     */
    private float rating;

    public RatingBar(Texture empty, Texture full) {
        this.empty = empty;
        this.full = new TextureRegion(full);
        setSize(empty.getWidth(), empty.getHeight());
    }

    /** 0 shows the bar empty, 1 full; values outside are held to that range. */
    public void setRating(float rating) {
        this.rating = MathUtils.clamp(rating, 0f, 1f);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Color color = getColor();
        // Multiplying by parentAlpha lets a fading parent fade the bar as well.
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        batch.draw(empty, getX(), getY(), getWidth(), getHeight());
        if (rating > 0) {
            Texture texture = full.getTexture();
            // The region takes the same share of texture pixels as the drawn strip takes of the
            // actor, so the strip is cropped rather than squeezed. A texture 200 pixels wide at
            // rating 0.5 gives a 100-pixel region, drawn at half the actor's width.
            full.setRegion(0, 0, Math.round(texture.getWidth() * rating), texture.getHeight());
            batch.draw(full, getX(), getY(), getWidth() * rating, getHeight());
        }
        // Resets the batch tint so that actors drawn after this one are not tinted.
        batch.setColor(Color.WHITE);
    }
}
