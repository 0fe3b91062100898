/*
 * Each particle reads its tuning from the StarParticlePool that created it. setActive(true) draws
 * fresh random start values, act advances position, size, rotation and alpha each frame, and draw
 * renders the pool's texture centred on the actor position. When its life runs out, the particle
 * removes itself from the stage and calls pool.free, whose reset clears the active flag. So a
 * particle must be activated again after each obtain.
 */
package com.elrotro.mgarden.utils.particles;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Pool;

/**
 * One star: once activated it flies off from its position, turning, shrinking and fading, then
 * leaves the stage and returns to its pool.
 */
public class StarParticle extends Actor implements Pool.Poolable {
    /**
     * Supplies the settings and the texture, and is where the particle returns itself.
     */
    private final StarParticlePool pool;
    private boolean active;
    private float life, lifespan;
    private float velocityX, velocityY;
    private float startSize, finishSize;
    private float startRotation, finishRotation;
    private float startAlpha, finishAlpha;

    StarParticle(StarParticlePool pool) {
        this.pool = pool;
        setTouchable(Touchable.disabled);
    }

    /** true starts a new life with fresh random settings; false stops drawing it. */
    public void setActive(boolean active) {
        this.active = active;
        if (!active) return;
        life = 0;
        // The floor keeps a large negative variance from giving a zero or negative life, which
        // would end the particle on its first act.
        lifespan = Math.max(0.05f, vary("particleLifespan", 0.6f));
        // The plist angle is in degrees; 90 points straight up, so speed 120 gives velocity (0,
        // 120).
        float angle = vary("angle", 90f) * MathUtils.degreesToRadians;
        float speed = vary("speed", 120f);
        velocityX = speed * MathUtils.cos(angle);
        velocityY = speed * MathUtils.sin(angle);
        // Sizes are floored at 0 so variance cannot make width and height negative.
        startSize = Math.max(0, vary("startParticleSize", 32f));
        finishSize = Math.max(0, vary("finishParticleSize", 8f));
        startRotation = vary("rotationStart", 0f);
        finishRotation = vary("rotationEnd", 0f);
        // Alpha takes no variance, unlike the other settings.
        startAlpha = pool.get("startColorAlpha", 1f);
        finishAlpha = pool.get("finishColorAlpha", 0f);
        setSize(startSize, startSize);
        setRotation(startRotation);
    }

    public boolean isActive() {
        return active;
    }

    /** The plist value of key plus a random share of its variance. */
    private float vary(String key, float fallback) {
        // Example: value 0.6 with variance 0.2 gives a random result between 0.4 and 0.8.
        return pool.get(key, fallback) + pool.get(key + "Variance", 0f) * MathUtils.random(-1f, 1f);
    }

    @Override
    public void act(float delta) {
        // Actions still run while inactive; only the particle's own motion stops.
        super.act(delta);
        if (!active) return;
        life += delta;
        if (life >= lifespan) {
            remove();
            pool.free(this);
            return;
        }
        // Gravity changes the velocity per second, so it bends the path over the particle's life.
        velocityX += pool.get("gravityx", 0f) * delta;
        velocityY += pool.get("gravityy", 0f) * delta;
        moveBy(velocityX * delta, velocityY * delta);
        // t runs from 0 towards 1. With lifespan 0.6 and life 0.3, t is 0.5, and a star shrinking
        // from 32 to 8 is 20 across.
        float t = life / lifespan;
        setSize(MathUtils.lerp(startSize, finishSize, t), MathUtils.lerp(startSize, finishSize, t));
        setRotation(MathUtils.lerp(startRotation, finishRotation, t));
        getColor().a = MathUtils.lerp(startAlpha, finishAlpha, t);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (!active || pool.texture == null) return;
        // cpy is needed because the batch returns its own color object, which the next setColor
        // changes.
        Color old = batch.getColor().cpy();
        batch.setColor(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha);
        // The position is the star's centre.
        batch.draw(pool.texture, getX() - getWidth() / 2, getY() - getHeight() / 2, getWidth() / 2, getHeight() / 2,
                getWidth(), getHeight(), 1, 1, getRotation(), 0, 0,
                pool.texture.getWidth(), pool.texture.getHeight(), false, false);
        batch.setColor(old);
    }

    @Override
    public void reset() {
        active = false;
        clearActions();
        // act lowers alpha over the particle's life, so a reused particle must start opaque again.
        getColor().a = 1;
    }
}
