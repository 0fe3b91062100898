/*
 * Overlay controls for a PreviewScreen's video. A top bar holds a back button, and a bottom bar
 * holds a play/pause toggle and a seek bar built from the shared video atlas. Both bars rest just
 * off screen: show slides them in and adds this group to the screen, and hide slides them out and
 * removes the group. act polls the player every frame to update the fill and toggle, so setPlayer
 * must run before the first act, show or seek. A press on the seek track moves the thumb, and
 * release converts its position to a time and seeks. The dragging flag keeps setProgress from
 * moving the thumb while a drag is under way.
 */
package com.elrotro.mgarden.screen;

import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.video.VideoPlayer;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;

public class VideoControlBar extends Group {
    /**
     * The atlas is fetched, not loaded, so it must already be in AssetLoader when the bar is
     * built.
     */
    private TextureAtlas atlas;
    private Group topBar;
    private Group bottomBar;
    private DisposableImage dimBackground;
    private DisposableImage progressTrack;
    private DisposableImage progressFill;
    private DisposableImage progressThumb;
    private Button playButton;
    private IconButton backButton;
    private PreviewScreen screen;
    private VideoPlayer player;
    /**
     * True between touchDown and touchUp on the seek bar, so the per-frame progress update leaves
     * the thumb where the finger is.
     */
    private boolean dragging;

    public VideoControlBar(PreviewScreen screen) {
        this.screen = screen;
        atlas = AssetLoader.getInstance().get("classes/videos/video.atlas");
        // The bar spans the screen minus the left inset on both sides, matching the video's width.
        setSize(screen.getWidth() - screen.getLeftInset() * 2, screen.getHeight());
        setPosition(screen.getLeftInset(), 0);

        topBar = new Group();
        bottomBar = new Group();
        topBar.setSize(getWidth(), 100);
        bottomBar.setSize(getWidth(), 120);
        // Align.bottomLeft at y = height and Align.topLeft at y = 0 put both bars just
        // off screen. show() and hide() slide them by swapping the two alignments.
        topBar.setPosition(0, getHeight(), Align.bottomLeft);
        bottomBar.setPosition(0, 0, Align.topLeft);

        dimBackground = new DisposableImage(1, 1);
        // Translucent black strip behind the bottom controls, sized to the bottom bar.
        dimBackground.setColor(0, 0, 0, 0.6f);
        dimBackground.setSize(bottomBar.getWidth(), bottomBar.getHeight());

        TextureRegionDrawable pauseDrawable = new TextureRegionDrawable(atlas.findRegion("stop"));
        TextureRegionDrawable playDrawable = new TextureRegionDrawable(atlas.findRegion("play"));
        // ButtonStyle(up, down, checked): unchecked shows the play icon and checked shows the
        // "stop" icon, so checked means playing.
        playButton = new Button(new Button.ButtonStyle(playDrawable, null, pauseDrawable));
        playButton.setPosition(30, bottomBar.getHeight() * 0.5f, Align.left);
        NinePatchDrawable backgroundDrawable = new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_progress_bar_big"), 20, 20, 10, 10));
        NinePatchDrawable progressDrawable = new NinePatchDrawable(new NinePatch(atlas.findRegion("progress_bar_time_v_big"), 20, 20, 10, 10));
        progressTrack = new DisposableImage(backgroundDrawable);
        progressFill = new DisposableImage(progressDrawable);
        progressThumb = new DisposableImage(atlas, "progress_bar_move_big");
        // The thumb image is enlarged to 1.5 times its region size.
        progressThumb.setSize(progressThumb.getWidth() * 1.5f, progressThumb.getHeight() * 1.5f);

        // Hit detection skips the fill and thumb, so a press over them falls through to the track
        // beneath.
        progressFill.setTouchable(Touchable.disabled);
        progressThumb.setTouchable(Touchable.disabled);
        // For example, with a 1000 px bar and a play button ending at 90 px, the track is 870 px
        // wide. Its right edge sits at 980, leaving 20 px after the button.
        progressTrack.setWidth(bottomBar.getWidth() - playButton.getRight() - 40);
        // Align.right puts the track's right edge 20 px in from the bar's right. Its width leaves 20
        // px after the play button.
        progressTrack.setPosition(bottomBar.getWidth() - 20, bottomBar.getHeight() * 0.5f, Align.right);
        progressFill.setPosition(progressTrack.getX(), progressTrack.getY(Align.center), Align.left);
        progressThumb.setPosition(progressFill.getX(), progressFill.getY(Align.center), Align.left);

        // With progress 0, the fill is 40 px (the nine-patch's 20 + 20 caps) and the thumb's right
        // edge sits on the fill's right edge.
        setProgress(0);

        ActorUtils.addActorsTo(bottomBar, dimBackground, progressTrack, progressFill, progressThumb, playButton);

        backButton = new IconButton(atlas.findRegion("ic_back"));
        backButton.setPosition(30, topBar.getHeight() - 30, Align.topLeft);
        topBar.addActor(backButton);

        ActorUtils.addActorsTo(this, bottomBar, topBar);
        // Only the children take touches, so taps on empty bar space reach the video screen
        // underneath.
        topBar.setTouchable(Touchable.childrenOnly);
        bottomBar.setTouchable(Touchable.childrenOnly);
        setTouchable(Touchable.childrenOnly);

        addListeners();
    }

    private void addListeners() {
        ClickListener clickListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Actor actor = event.getListenerActor();
                if (actor == backButton) {
                    // releaseView is passed as the transition's callback, not called right away,
                    // so the screen is released from within the transition.
                    ScreenTransition.start(screen, screen.nextStage, new Runnable() {
                        @Override
                        public void run() {
                            screen.releaseView();
                        }
                    });
                }
                if (actor == playButton) {
                    // Button toggles its own checked state before this listener runs, so checked
                    // here means the user asked to play. On a finished video, reset replays it
                    // instead of resuming.
                    if (playButton.isChecked()) {
                        if (screen.finished) {
                            screen.reset();
                        } else {
                            player.play();
                        }
                    } else {
                        player.pause();
                    }
                }
            }
        };
        backButton.addListener(clickListener);
        playButton.addListener(clickListener);
        progressTrack.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Only the first pointer starts a seek; returning false leaves other pointers
                // unhandled.
                if (pointer > 0) return false;
                dragging = true;
                // x is clamped to the track's local range [40, width], and the thumb's right edge
                // is placed there. With a track at x 110, a touch at local 10 clamps to 40,
                // putting the thumb's right edge at 150.
                if (x < 40) {
                    x = 40;
                } else if (x > progressTrack.getWidth()) {
                    x = progressTrack.getWidth();
                }
                progressThumb.setX(progressTrack.getX() + x - progressThumb.getWidth());
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (x < 40) {
                    x = 40;
                } else if (x > progressTrack.getWidth()) {
                    x = progressTrack.getWidth();
                }
                progressThumb.setX(progressTrack.getX() + x - progressThumb.getWidth());
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Inverts setProgress: the thumb's right edge 40 px into the track maps to 0, and
                // the track's right edge maps to the full duration. With an 870 px track, 455
                // gives 415 / 830 = 0.5, so it seeks to half the duration.
                float progress = (progressThumb.getRight() - progressTrack.getX() - 40) / (progressTrack.getWidth() - 40)
                        * player.getDuration();
                player.seekTo((int) progress);
                dragging = false;
            }
        });
        progressFill.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer > 0) return false;
                dragging = true;
                if (x < 40) {
                    x = 40;
                } else if (x > progressTrack.getWidth()) {
                    x = progressTrack.getWidth();
                }
                progressThumb.setX(progressTrack.getX() + x - progressThumb.getWidth());
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (x < 40) {
                    x = 40;
                } else if (x > progressTrack.getWidth()) {
                    x = progressTrack.getWidth();
                }
                progressThumb.setX(progressTrack.getX() + x - progressThumb.getWidth());
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                float progress = (progressThumb.getRight() - progressTrack.getX() - 40) / (progressTrack.getWidth() - 40)
                        * player.getDuration();
                player.seekTo((int) progress);
                dragging = false;
            }
        });
    }

    public void show() {
        // After playback ends, any slide under way is cancelled so the bars can come back in, and
        // the fill is pinned to full.
        if (screen.finished) {
            topBar.clearActions();
            bottomBar.clearActions();
            setProgress(1);
        }
        // The bottom bar's action count doubles as a busy flag, so show is ignored while either
        // slide is still playing.
        if (bottomBar.getActions().size <= 0) {
            topBar.addAction(Actions.moveToAligned(0, getHeight(), Align.topLeft, 0.3f, Interpolation.circleOut));
            bottomBar.addAction(Actions.moveToAligned(0, 0, Align.bottomLeft, 0.3f, Interpolation.circleOut));
            screen.addActor(this);
            // Syncs the toggle at once rather than waiting for the next act.
            playButton.setChecked(player.isPlaying());
        }

    }

    public void setProgress(float progress) {
        // The fill keeps a 40 px minimum and spreads the rest over progress: with an 870 px track,
        // 0.25 gives 830 * 0.25 + 40 = 247.5.
        progressFill.setWidth((progressTrack.getWidth() - 40) * progress + 40);
        if (!dragging) {
            // While the user drags, the thumb follows the finger, and the fill still tracks
            // playback.
            progressThumb.setX(progressFill.getRight() - progressThumb.getWidth());
        }
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
        // Checked shows the pause icon, matching a player about to play.
        playButton.setChecked(true);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (player.isPlaying()) {
            // Multiplying by 1f forces float division, so 30000 / 120000 gives 0.25 instead of 0.
            setProgress(player.getPosition() * 1f / player.getDuration());
            // Setting the toggle every frame from the player overrides any state left by a tap, so
            // it always mirrors real playback.
            playButton.setChecked(true);
        } else {
            playButton.setChecked(false);
        }
    }

    public void hide() {
        if (bottomBar.getActions().size <= 0) {
            topBar.addAction(Actions.moveToAligned(0, getHeight(), Align.bottomLeft, 0.3f, Interpolation.circleOut));
            // Reverses show's slide, and removeActor(this) detaches the whole control group once
            // the bottom bar is off screen.
            bottomBar.addAction(Actions.sequence(Actions.moveToAligned(0, 0, Align.topLeft, 0.3f, Interpolation.circleOut), Actions.removeActor(this)));
        }
    }
}
