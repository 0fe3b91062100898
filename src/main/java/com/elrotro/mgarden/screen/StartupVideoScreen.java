package com.elrotro.mgarden.screen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.video.VideoPlayer;

/**
 * After a short delay, plays the startup video. On completion it builds the pending screens' UI
 * and then the next screen's UI.
 */
public class StartupVideoScreen extends BaseStage {

    private BaseStage nextScreen;
    private Array<BaseStage> pendingScreens = new Array<BaseStage>();
    /**
     * Set and read in act(). Once set, the delay branch never runs again.
     */
    volatile boolean started;
    float elapsed = 0;
    float delay = 0.3f;
    private VideoPlayer video;
    boolean finished;
    Texture blankTexture;

    public StartupVideoScreen(BaseStage nextScreen, BaseStage... screens) {
        this.nextScreen = nextScreen;
        for (BaseStage screen : screens) {
            pendingScreens.add(screen);
        }
        // A 3x3 white nine-patch with 1 px borders stretches to fill the whole stage.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        NinePatchDrawable drawable = new NinePatchDrawable(new NinePatch(blankTexture = new Texture(pixmap), 1, 1, 1, 1));
        // The pixmap is released once uploaded. blankTexture is kept for dispose().
        pixmap.dispose();
        DisposableImage background = new DisposableImage(drawable);
        background.setName("background");
        background.setSize(getWidth(), getHeight());
        addActor(background);
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

    @Override
    public void act(float delta) {
        if (!started) {
            // elapsed grows only before start. With delay 0.3 the video is built on the first
            // frame at or past 0.3 s.
            if (elapsed >= delay) {
                started = true;
                buildUi();
            } else {
                elapsed += delta;
            }
        } else {
            if (finished) {
                // The completion listener sets finished. Clearing it here makes the UI build run
                // once.
                finished = false;
                // Blocks until every queued asset is loaded, since the buildUi calls below need
                // them.
                assets.finishLoading();
                for (BaseStage screen : pendingScreens) {
                    screen.buildUi();
                }
                nextScreen.buildUi();
            }
        }
        super.act(delta);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (video != null) video.dispose();
        if (MainGame.getInstance().launchAdActor != null) {
            MainGame.getInstance().launchAdActor.dispose();
            MainGame.getInstance().launchAdActor = null;
        }
        if (blankTexture != null) blankTexture.dispose();
    }

    @Override
    public void buildUi() {
        video = StorageManager.getInstance().getPlatform().createVideoPlayer();
        video.setPreparedCallback(new Runnable() {
            @Override
            public void run() {
                video.play();
                // The white background stays in front for 0.3 s after play starts, then moves
                // behind the video.
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Actor actor = getRoot().findActor("background");
                        if (actor != null) {
                            actor.toBack();
                        }
                    }
                }, 0.3f);

            }
        });
        video.setCompletionCallback(new Runnable() {
            @Override
            public void run() {
                finished = true;
            }
        });
        video.load(AssetLoader.getInstance().resolve("videos/startup.mp4"));
        // Width excludes an inset on each side, and height scales by width/1423. With no inset and
        // a 1423 px wide stage, height equals the stage height.
        video.setSize(getWidth() - getLeftInset() * 2, getHeight() * ((getWidth() - getLeftInset() * 2) / 1423f));
        video.setPosition(getLeftInset(), (getHeight() - video.getHeight()) / 2f);
        addActor(video);
        // Starts behind the background until the timer above moves the background back.
        video.toBack();
    }
}
