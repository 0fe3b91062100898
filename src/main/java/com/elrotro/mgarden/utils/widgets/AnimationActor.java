/*
 * Wraps a SpineActor in a group whose size is measured once, at construction, from the skeleton's
 * setup-pose bounds. Animations that later move beyond those bounds draw outside the group's hit
 * area. All the play and setAnimation variants forward to SpineActor.play with the same arguments.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.esotericsoftware.spine.Skeleton;

/**
 * A Spine animation as a touchable actor: a group sized to the skeleton's setup-pose bounds that
 * holds a SpineActor, so listeners and layout see the drawn area.
 */
public class AnimationActor extends Group {
    private final SpineActor spine;

    public AnimationActor(String skeletonJson) {
        spine = new SpineActor(skeletonJson);
        Skeleton skeleton = spine.getSkeleton();
        skeleton.setPosition(0, 0);
        // World transforms must be current before getBounds, which measures the attachments' world
        // positions.
        skeleton.updateWorldTransform();
        Vector2 offset = new Vector2(), size = new Vector2();
        skeleton.getBounds(offset, size);
        setSize(size.x, size.y);
        // Shifting the spine by the negative offset puts the bounds' lower-left corner at the
        // group origin. Example: offset (-50, 0) with size 100 × 200 gives a 100 × 200 group with
        // the spine at (50, 0).
        spine.setPosition(-offset.x, -offset.y);
        addActor(spine);
    }

    public SpineActor getSpine() {
        return spine;
    }

    public SpineActor getSkeleton() {
        return spine;
    }

    public void play(String animation, boolean loop) {
        spine.play(animation, loop);
    }

    public void setAnimation(String animation, boolean loop) {
        spine.play(animation, loop);
    }

    public void setAnimation(String animation, boolean loop, Runnable onComplete) {
        spine.play(animation, loop, onComplete);
    }

    public void playAnimation(String animation, boolean loop) {
        spine.play(animation, loop);
    }

    public void playAnimation(String animation, boolean loop, Runnable onComplete) {
        spine.play(animation, loop, onComplete);
    }

    public void playAnimation(String animation, boolean loop, float mixDuration, Runnable onComplete) {
        spine.play(animation, loop, mixDuration, onComplete);
    }

    /** Puts the skeleton in its setup pose. */
    public void prepare() {
        spine.getSkeleton().setToSetupPose();
        // Without this update, the pose change only shows after the next world-transform update.
        spine.getSkeleton().updateWorldTransform();
    }

    /** Shows the attachments of the current skin, e.g. after setSkin. */
    public void refresh() {
        // Only the slots return to their setup attachments; the bones keep their current pose.
        spine.getSkeleton().setSlotsToSetupPose();
    }
}
