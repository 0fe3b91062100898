/*
 * Loading stage that queues its own animations and the video atlas in the constructor. Each act
 * polls the shared asset queue and widens the progress fill. When loading completes, it builds the
 * target screen and every pending screen, then starts a transition to the target. buildUi must run
 * before load or act, because both touch progressFill. load sets up each new run by resetting the
 * fill and the loaded flag.
 */
package com.elrotro.mgarden.screen;

import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;
import com.elrotro.mgarden.utils.widgets.SpineActor;

public class LoadingScreen extends BaseStage {

    private BaseStage targetScreen;
    private DisposableImage progressTrack;
    private DisposableImage progressFill;
    /**
     * Screens whose UI is built along with the target, although the transition only goes to the
     * target.
     */
    private Array<BaseStage> pendingScreens = new Array<BaseStage>();
    private boolean loaded;
    /**
     * Three looping Spine animations placed side by side above the progress bar.
     */
    private SpineActor[] animations = new SpineActor[3];

    public LoadingScreen() {
        assets.loadGroup(R.loading.class);
        assets.loadFile("classes/videos/video.atlas");
    }

    public void load(BaseStage target, BaseStage... screens) {
        targetScreen = target;
        // Clearing first keeps screens from a previous load call from being built again.
        pendingScreens.clear();
        for (BaseStage screen : screens) {
            pendingScreens.add(screen);
        }
        // Twenty pixels is the nine-patch's combined left and right caps (10 + 10), the smallest
        // width at which the fill still draws its ends.
        progressFill.setWidth(20);
        loaded = false;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (!loaded) {
            // Once update() reports the queue is done, every queued screen is built in one frame,
            // and the loaded flag stops any rebuild.
            if (assets.update()) {
                targetScreen.buildUi();
                for (BaseStage screen : pendingScreens) {
                    screen.buildUi();
                }
                loaded = true;
                ScreenTransition.lastTransitionTime = 0;
                disposeNextStage(this);
                ScreenTransition.start(this, targetScreen, null);
                // Dropping the target reference means this stage no longer holds it after handing
                // off.
                targetScreen = null;
            }
            // Maps progress onto the space past the 20 px minimum: with a 300 px track, 0 gives
            // 20, 0.5 gives 0.5 * 280 + 20 = 160, and 1 gives 300.
            progressFill.setWidth(assets.getProgress() * (progressTrack.getWidth() - 20) + 20);
        }
    }

    @Override
    public void buildUi() {
        // Positions are fractions of the stage size, so the layout scales with the screen.
        animations[0] = new SpineActor("loading/anim/dache_01052.json");
        animations[1] = new SpineActor("loading/anim/maoche052.json");
        animations[2] = new SpineActor("loading/anim/xiongche052.json");
        animations[0].setPosition(getWidth() * 0.5f, getHeight() * 0.35f);
        animations[1].setPosition(getWidth() * 0.32f, getHeight() * 0.4f);
        animations[2].setPosition(getWidth() * 0.68f, getHeight() * 0.4f);
        animations[0].play("idle", true);
        animations[1].play("idle", true);
        animations[2].play("idle", true);
        addActors(animations);

        // This relies on the atlas queued in the constructor already being loaded.
        TextureAtlas atlas = assets.get("classes/videos/video.atlas");
        NinePatchDrawable backgroundDrawable = new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_progress_bar_small"), 10, 10, 5, 5));
        NinePatchDrawable progressDrawable = new NinePatchDrawable(new NinePatch(atlas.findRegion("progress_bar_time_v_small"), 10, 10, 5, 5));
        progressTrack = new DisposableImage(backgroundDrawable);
        progressFill = new DisposableImage(progressDrawable);
        progressTrack.setPosition(getWidth() * 0.5f, getHeight() * 0.32f, Align.center);
        // Align.left puts the fill's left edge at the track's left, centred vertically on it.
        progressFill.setPosition(progressTrack.getX(), progressTrack.getY(Align.center), Align.left);
        addActors(progressTrack, progressFill);
    }
}
