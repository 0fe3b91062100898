/*
 * Wraps a Spine skeleton as a scene2d actor. The constructor loads skeleton data from AssetLoader
 * and builds the animation state on track 0. Each frame, act advances and poses the skeleton
 * unless paused, and draw renders it through one renderer shared by all instances. play sets the
 * track-0 animation with a cross-fade from the current one and installs a one-shot completion
 * callback. The position, rotation and scale overrides copy each change onto the skeleton or its
 * root bone.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.SkeletonRendererDebug;

public class SpineActor extends Actor {

    /**
     * Static, so all actors share one renderer, created by the first constructor call with
     * premultiplied alpha turned off.
     */
    private static SkeletonRenderer renderer;
    private SkeletonRendererDebug debugRenderer;
    private Skeleton skeleton;
    private AnimationState animationState;
    private AnimationStateData stateData;
    private SkeletonData skeletonData;
    private Runnable completeCallback;
    private String loopAnimation;
    private float mixDuration = 0.2f;
    private boolean paused = false;
    private boolean oneShot;

    public SpineActor(String skeletonDataPath) {
        if (null == renderer) {
            renderer = new SkeletonRenderer();
            renderer.setPremultipliedAlpha(false);
        }

        skeletonData = AssetLoader.getInstance().get(skeletonDataPath);
        stateData = new AnimationStateData(skeletonData);
        animationState = new AnimationState(stateData);
        skeleton = new Skeleton(skeletonData);

        animationState.addListener(new AnimationState.AnimationStateAdapter() {
            @Override
            public void complete(AnimationState.TrackEntry entry) {
                // A set completion callback takes priority; a one-shot one is cleared before it runs.
                // Otherwise a non-looping track that finishes for the first time switches to
                // loopAnimation, looping.
                if (null != completeCallback) {
                    Runnable callback = completeCallback;
                    if (oneShot) {
                        completeCallback = null;
                    }
                    callback.run();
                } else if (!entry.getLoop() && null != loopAnimation) {
                    play(loopAnimation, true);
                }
            }
        });

        // Sets the default 0.2 s cross-fade for any animation pair without an explicit mix.
        stateData.setDefaultMix(this.mixDuration);
    }

    public Array<Animation> getAnimations() {
        return skeletonData.getAnimations();
    }

    public void setTimeScale(float scale) {
        animationState.setTimeScale(scale);
    }

    public void setCompleteCallback(Runnable complete, boolean oneShot) {
        this.completeCallback = complete;
        this.oneShot = oneShot;
    }

    public void setSkin(String skinName) {
        skeleton.setSkin(skinName);
    }

    public void setMix(String from, String to, float duration) {
        stateData.setMix(from, to, duration);
    }

    /**
     * 播放动作
     *
     * @param animation      动作名
     * @param loop           是否循环播放
     * @param mixDuration    动作混合时间
     * @param completeAction 动作播放完成后的回调
     */
    public void play(String animation, boolean loop, float mixDuration, Runnable completeAction) {
        if (null != animationState.getCurrent(0)) {
            // Stores the blend from the playing animation to the new one, so the duration given
            // here replaces any earlier mix for that pair.
            setMix(animationState.getCurrent(0).getAnimation().getName(), animation, mixDuration);
        }
        animationState.setAnimation(0, animation, loop);
        // The two-argument overload passes null here, so a plain play also clears any earlier
        // completion callback.
        setCompleteCallback(completeAction, true);
    }

    /**
     * 播放动作
     *
     * @param animation      动作名
     * @param loop           是否循环播放
     * @param completeAction 动作播放完成后的回调
     */
    public void play(String animation, boolean loop, Runnable completeAction) {
        play(animation, loop, this.mixDuration, completeAction);
    }

    /**
     * 播放动作
     *
     * @param animation 动作名
     * @param loop      是否循环播放
     */
    public void play(String animation, boolean loop) {
        play(animation, loop, null);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (!paused) {
            // Exceptions from updating or posing the skeleton are swallowed, so a bad frame does
            // not stop the stage's act loop.
            try {
                animationState.update(delta);
                animationState.apply(skeleton);
                skeleton.updateWorldTransform();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public String getCurrentAnimation() {
        return null != animationState.getCurrent(0) ? animationState.getCurrent(0).getAnimation().getName() : "";
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        int src = batch.getBlendSrcFunc();
        int dst = batch.getBlendDstFunc();
        // The tint is the actor colour with its alpha multiplied by the parent's, e.g. alpha 0.5
        // under a 0.5 parent draws at 0.25.
        skeleton.setColor(new Color(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha));

        // The stage batch must be a PolygonSpriteBatch or this cast fails; the blend function is
        // restored afterwards because the renderer may change it.
        renderer.draw((PolygonSpriteBatch) batch, skeleton);
        batch.setBlendFunction(src, dst);
    }


    @Override
    public void drawDebug(ShapeRenderer shapes) {
        // The shape renderer is ended because the Spine debug renderer begins and ends it itself,
        // then restarted for the actor's own debug bounds.
        shapes.end();

        if (debugRenderer == null) {
            debugRenderer = new SkeletonRendererDebug(shapes);
        }
        debugRenderer.draw(skeleton);

        shapes.begin();
        super.drawDebug(shapes);
    }

    @Override
    public void moveBy(float x, float y) {
        super.moveBy(x, y);
        // Shifts the skeleton by the same delta rather than resetting it, which keeps it in step
        // with the actor.
        skeleton.setPosition(skeleton.getX() + x, skeleton.getY() + y);
    }

    @Override
    public void rotateBy(float degrees) {
        super.rotateBy(degrees);
        // The root bone receives the actor's total rotation after the delta is added, not the
        // delta itself.
        skeleton.getRootBone().setRotation(getRotation());
    }

    @Override
    public void setPosition(float x, float y) {
        // With Align.bottom, x is the horizontal centre and y the bottom edge; e.g. a 100-wide
        // actor set to (200, 50) gets actor x 150, while the skeleton origin goes to (200, 50).
        super.setPosition(x, y, Align.bottom);
        skeleton.setPosition(x, y);
    }

    // The alignment argument is ignored.
    @Override
    public void setPosition(float x, float y, int align) {
        setPosition(x, y);
    }

    @Override
    public void setRotation(float degrees) {
        super.setRotation(degrees);
        skeleton.getRootBone().setRotation(degrees);
    }

    @Override
    public void setScale(float scale) {
        setScale(scale, scale);
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        super.setScale(scaleX, scaleY);
        // The same factors go onto the root bone so the drawn skeleton scales with the actor.
        skeleton.getRootBone().setScale(scaleX, scaleY);
    }
}
