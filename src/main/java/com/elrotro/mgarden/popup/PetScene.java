/*
 * Builds a full-screen home scene in which a dog enters, reacts to taps and runs through a door to
 * report a course choice. The constructor only stores the two panel types and adds the background.
 * When the group joins a stage, setStage sizes and scales it and builds the scene actor (or a
 * TeachingPanel for VIDEO), the front dog, the side dog, a side image and the mascot. Runs are
 * played on dogSide while dog is hidden, and the front dog is shown again at the end point. The
 * entry methods (playEntrance, sendDogInFromLeft, sendDogInFromRight, onDogReturn) need setStage
 * to have run first, because they use dog and dogSide without null checks.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.elrotro.mgarden.ui.SongSceneActor;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;
import com.elrotro.mgarden.utils.classcache.ProgressStore;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.widgets.AnimationActor;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;

import java.util.Random;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * Group sized to its stage. Children are added in the order background, scene actor or video
 * panel, dog, dogSide, side image, mascot, so later ones draw on top and are hit first.
 */
public class PetScene extends Group {

    /**
     * Shared by every PetScene and shuffled in place on each dog tap. Each entry is also the name
     * of a dog animation, and each one needs a matching case in reactionClick.
     */
    final static Array<String> reactions = new Array<>(new String[]{"bark", "full", "greed"});

    /**
     * Called from the mascot's click listener after its tap sound starts. When it is null, a
     * mascot tap only plays the sound.
     */
    PetTapListener tapListener;
    /**
     * Receives the panel type and category after a door run or a video choice. When it is null,
     * door runs end at the door without setting returning.
     */
    PetResultListener resultListener;

    /**
     * Holds the most recently started voice or effect for most plays, so hide handlers,
     * playWelcome and run callbacks can stop it. A Sound replaced here before it ends is no longer
     * reachable from this field.
     */
    Sound voiceSound;

    /**
     * Decorative image placed near the left edge in setStage.
     */
    Image sideImage;

    /**
     * Front-facing dog that plays the idle, jump, hello, mount and reaction animations. It is
     * created hidden in setStage and shown by an entrance or a run-in.
     */
    AnimationActor dog;
    /**
     * Side-view dog used for every run. flipX false faces it right and flipX true faces it left;
     * each run sets the flip before its moveTo.
     */
    AnimationActor dogSide;

    /**
     * Door scene chosen by petType in setStage. It stays null for VIDEO, which is why callers
     * check it before use.
     */
    AnimationActor sceneActor;
    /**
     * Created by initMascot only when mascotType is not null. Without it, getBubbleAnchor uses a
     * fixed point and forwardMascotClick does nothing.
     */
    AnimationActor mascot;
    /**
     * Pending second welcome clip scheduled by playWelcome. playWelcome, onHideChanged and
     * onSceneHidden cancel and clear it, so it cannot fire after the scene is left.
     */
    Timer.Task welcomeTimer;
    /**
     * Selects the scene actor, welcome voice, entrance timing and first-visit check. VIDEO swaps
     * the door scene for a TeachingPanel.
     */
    PanelSize petType;
    /**
     * Skin selector for the mascot. A null value means no mascot is built.
     */
    PanelSize mascotType;
    /**
     * Set when a door run reports a result, and cleared by onDogReturn or onSceneHidden.
     * onDogReturn animates the dog back out only while it is true.
     */
    boolean returning = false;

    // Taps on the dog make it react; taps on the ground make it run to the tapped spot first
    ClickListener dogClick = new ClickListener() {
        // The listener sits on the whole group, so touchX and touchY are in group coordinates and
        // can be compared directly with the dog's bounds.
        @Override
        public void clicked(final InputEvent event, final float touchX, final float touchY) {
            // A tap inside the dog's rectangle goes straight to the reaction. For example, a dog
            // at x 729 that is 200 wide reacts to any touchX from 729 to 929.
            if (touchX >= dog.getX() && touchX <= dog.getX() + dog.getWidth()
                    && touchY >= dog.getY() && touchY <= dog.getY() + dog.getHeight())
                reactionClick.clicked(event, touchX, touchY);
            else if (touchY < 140 && dog != null && dog.isVisible() && dog.getSkeleton().getCurrentAnimation().equalsIgnoreCase("idle")) {
                // Ground taps below y 140 move the dog only while it is visible and idle. A tap
                // during a run, reaction or entrance is therefore ignored.
                float dogX = dog.getX();
                // The run target is touchX minus half the dog width, which centres the dog on the
                // tap. With width 200 and touchX 900, the target x is 800, so a dog at 729 runs
                // right. If dogX equals the target exactly, neither branch runs.
                if (dogX < touchX - dog.getWidth() / 2) {
                    // The front dog is hidden and dogSide runs in its place. clearActions drops
                    // any earlier run so its end callback cannot fire.
                    dog.setVisible(false);
                    dogSide.clearActions();
                    dogSide.playAnimation("run", true);
                    // Unflipped, the side dog faces right, toward the larger target x.
                    dogSide.getSkeleton().getSkeleton().setFlipX(false);
                    dogSide.setVisible(true);
                    (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_gou_huanchangjing_pao.mp3")).play();
                    // The duration is the distance divided by 400, which is 400 units per second.
                    // The 71 units from 729 to 800 take about 0.18 s.
                    dogSide.addAction(sequence(moveTo(
                            touchX - dog.getWidth() / 2, dog.getY(),
                            Math.abs(touchX - dog.getWidth() / 2 - dogX) / 400), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // At the end, the front dog moves to the run target at the same y and
                            // is swapped back in. The reaction is then started; it plays only if
                            // the dog is still idle.
                            dog.setPosition(touchX - dog.getWidth() / 2, dog.getY());
                            dog.setVisible(true);
                            voiceSound.stop();
                            dogSide.setVisible(false);
                            reactionClick.clicked(event, touchX, touchY);
                        }
                    })));

                } else if (dogX > touchX - dog.getWidth() / 2) {
                    dog.setVisible(false);
                    dogSide.clearActions();
                    dogSide.playAnimation("run", true);
                    dogSide.getSkeleton().getSkeleton().setFlipX(true);
                    dogSide.setVisible(true);
                    (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_gou_huanchangjing_pao.mp3")).play();
                    dogSide.addAction(sequence(moveTo(
                            touchX - dog.getWidth() / 2, dog.getY(),
                            Math.abs(touchX - dog.getWidth() / 2 - dogX) / 400),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // Same end steps as the right-hand run, except that the sound
                                    // is stopped first.
                                    voiceSound.stop();
                                    dog.setPosition(touchX - dog.getWidth() / 2, dog.getY());
                                    dog.setVisible(true);
                                    dogSide.setVisible(false);
                                    reactionClick.clicked(event, touchX, touchY);
                                }
                            })));
                }
            }
        }
    };

    /**
     * Shared by the four bubbles from addBubbles. It acts on event.getListenerActor(), the bubble
     * that owns the listener, so one instance serves all four.
     */
    ClickListener bubbleClick = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            final Actor actor = event.getListenerActor();
            if (actor != null && actor instanceof AnimationActor) {
                // Touch is disabled while the click animation plays, so repeated taps cannot
                // restart it. The completion runnable returns the bubble to idle and then
                // re-enables touch.
                actor.setTouchable(Touchable.disabled);
                ((AnimationActor) actor).playAnimation("click", false, new Runnable() {
                    @Override
                    public void run() {
                        ((AnimationActor) actor).playAnimation("idle", true);
                        actor.setTouchable(Touchable.enabled);
                    }
                });
            }
        }
    };

    /**
     * Built only for VIDEO in setStage. Entrances and run-ins show it; onHideChanged and
     * onSceneHidden hide it.
     */
    TeachingPanel videoPanel;

    // Plays a random reaction animation with its matching sound
    ClickListener reactionClick = new ClickListener() {
        // Called directly by dogClick and also as the dog's own listener, which playEntrance and
        // the run-ins add. The x and y arguments are not used.
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // Shuffling the shared array and reading index 0 picks one of the three reactions at
            // random. The shuffle runs even when the dog is busy.
            reactions.shuffle();
            // Only an idle dog reacts, so taps during hello, jump, mount or another reaction do
            // nothing.
            if (dog.getSkeleton().getCurrentAnimation().equals("idle")) {
                // A reaction name without a case here would still play its animation, but with no
                // sound.
                switch (reactions.get(0)) {
                    case "bark":
                        (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_goujiao_xin.mp3")).play();
                        break;
                    case "full":
                        (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_goudaha_xin.mp3")).play();
                        break;
                    case "greed":
                        (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_goutushe.mp3")).play();
                        break;
                }
                // Plays the animation named by the chosen reaction, then returns to the idle loop.
                dog.playAnimation(reactions.get(0), false, new Runnable() {
                    @Override
                    public void run() {
                        dog.playAnimation("idle", true);
                    }
                });
            }
        }
    };

    /**
     * Stores the types, adds the background texture and adds the ground-tap listener. Everything
     * else waits for setStage, because sizes come from the stage.
     */
    public PetScene(PanelSize petType, PanelSize mascotType) {
        this.petType = petType;
        this.mascotType = mascotType;
        // The background is the first child, so every later child draws over it.
        addActor(new Image(new Texture("main/imgs/rgb565_bg2.png")));
        addListener(dogClick);
    }

    /**
     * The parameter shadows the field, and setStage passes mascotType, so the skin follows
     * mascotType rather than the scene's petType. Any type not named in the chain, such as STORY,
     * falls to the last skin.
     */
    private void initMascot(PanelSize petType) {
        if (petType != null) {
            mascot = new AnimationActor("main/anims/others/lubiao.json");
            addActor(mascot);
            mascot.getSkeleton().setSkin(petType == PanelSize.RZ ? "renzi" :
                    (petType == PanelSize.MA ? "shuxue" :
                            (petType == PanelSize.EN ? "yingyu" :
                                    (petType == PanelSize.LO ? "siwei" :
                                            (petType == PanelSize.VIDEO ? "baike" :
                                                    (petType == PanelSize.SONG ? "erge" : "gushi"))))));
            mascot.playAnimation("idle3", true);
            mascot.refresh();
            // On a narrow stage (usable ratio below 0.8), the mascot sits 1.3 of its widths in
            // from the stage's right edge. Otherwise it sits that far in from the right inset.
            // Without a BaseStage it uses x 1126. A 1280-wide stage and a 100-wide mascot give x
            // 1150.
            if (getStage() != null && getStage() instanceof BaseStage) {
                if (((BaseStage) getStage()).getUsableRatio() < 0.8f) {
                    mascot.setPosition(getStage().getWidth() - mascot.getWidth() * 1.3f, 21);
                } else {
                    mascot.setPosition(((BaseStage) getStage()).getRightInset() - mascot.getWidth() * 1.3f, 21);
                }
            } else {
                mascot.setPosition(1126, 21);
            }
            // A tap plays a sound and then notifies tapListener with this scene.
            // forwardMascotClick replays this listener for taps that land elsewhere.
            mascot.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    ((Sound) AssetLoader.getAssets().get("music/voice/sfx_dianji_zhishipai.mp3")).play();
                    if (tapListener != null) {
                        tapListener.onTap(PetScene.this);
                    }
                }
            });
        }
    }

    /**
     * Returns a stage point to the left of and above the mascot's origin, truncated to whole
     * units. Below ratio 0.8 both offsets grow as the ratio falls: at 0.5, x is origin.x - 150 and
     * y is 190*2*1.5 = 570. From 0.8 up, the point is origin.x - 100, y 400. Without a mascot the
     * point is fixed at (1030, 400).
     */
    public Vector2 getBubbleAnchor(float ratio) {
        Vector2 result;
        if (mascot != null) {
            // localToStageCoordinates includes this group's position and scale, so the anchor can
            // be used by actors placed directly on the stage.
            Vector2 origin = mascot.localToStageCoordinates(new Vector2(0, 0));
            if (ratio < 0.8f) {
                result = new Vector2((int) (origin.x - (2f - ratio) * 100),
                        (int) (190 * 2 * (2f - ratio)));
            } else {
                result = new Vector2((int) (origin.x - 100), 400);
            }
        } else {
            result = new Vector2(1280 - 250, 400);
        }
        return result;
    }

    /**
     * Both setters return this, so a caller can chain them after the constructor.
     */
    public PetScene setTapListener(PetTapListener listener) {
        this.tapListener = listener;
        return this;
    }

    public PetScene setResultListener(PetResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    /**
     * Adds four bubbles in a row at x 552, 660, 770 and 875, at getHeight() minus 199, 173, 172
     * and 199. The group must already be sized, which setStage does before calling this.
     */
    void addBubbles() {
        final AnimationActor bubble = new AnimationActor("main/anims/others/qipao.json");
        bubble.setPosition(552, getHeight() - (276 - 77));
        bubble.getSkeleton().setSkin("1");
        // Each bubble starts its idle loop after its own random delay between 0 and 1 second, so
        // the four do not animate in step.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                bubble.playAnimation("idle", true);
            }
        }, new Random().nextFloat());
        final AnimationActor bubble2 = new AnimationActor("main/anims/others/qipao.json");
        bubble2.setPosition(660, getHeight() - (250 - 77));
        bubble2.getSkeleton().setSkin("2");
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                bubble2.playAnimation("idle", true);
            }
        }, new Random().nextFloat());
        final AnimationActor bubble3 = new AnimationActor("main/anims/others/qipao.json");
        bubble3.setPosition(770, getHeight() - (249 - 77));
        bubble3.getSkeleton().setSkin("3");
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                bubble3.playAnimation("idle", true);
            }
        }, new Random().nextFloat());
        final AnimationActor bubble4 = new AnimationActor("main/anims/others/qipao.json");
        bubble4.setPosition(875, getHeight() - (276 - 77));
        bubble4.getSkeleton().setSkin("4");
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                bubble4.playAnimation("idle", true);
            }
        }, new Random().nextFloat());
        // The bubbles are added after the scene actor, so they draw over it and receive taps first
        // where they overlap it.
        addActor(bubble);
        addActor(bubble2);
        addActor(bubble3);
        addActor(bubble4);
        bubble.addListener(bubbleClick);
        bubble3.addListener(bubbleClick);
        bubble4.addListener(bubbleClick);
        bubble2.addListener(bubbleClick);
    }

    /**
     * Routes a tap to the mascot. The passed event's listener actor is set to the mascot and not
     * restored, then every ClickListener on the mascot is called with the same x and y. Nothing
     * happens without a mascot.
     */
    public void forwardMascotClick(InputEvent event, float x, float y) {
        if (mascot != null) {
            event.setListenerActor(mascot);
            for (EventListener listener : mascot.getListeners()) {
                if (listener instanceof ClickListener)
                    ((ClickListener) listener).clicked(event, x, y);
            }
        }
    }

    /**
     * Only the unhidden case does work: it resets the dog to idle, stops the last sound, cancels a
     * pending welcome and hides the video panel. Passing true does nothing.
     */
    public void onHideChanged(boolean hidden) {
        if (!hidden) {
            if (dog != null) dog.playAnimation("idle", true);
            if (voiceSound != null) voiceSound.stop();
            if (welcomeTimer != null) {
                welcomeTimer.cancel();
                welcomeTimer = null;
            }
            if (petType == PanelSize.VIDEO && videoPanel != null)
                videoPanel.hide();
        }
    }

    /**
     * Drops the dog from above the group's top to (729, 45) while it fades in over 0.5 s, then
     * plays jump_b and hello. The stage root is enabled so other actors respond, but this group
     * stays untouchable until the closing delay ends.
     */
    public void playEntrance(final boolean skipVoice, final boolean shortWait) {
        getStage().getRoot().setTouchable(Touchable.enabled);
        if (sceneActor != null) sceneActor.playAnimation("idle", true);
        setTouchable(Touchable.disabled);
        // addListener ignores a listener that is already registered, so repeated entrances do not
        // stack reactionClick.
        dog.addListener(reactionClick);
        (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_gou_chuxian.mp3")).play();
        // The side dog is hidden and parked at the landing point, so a later run starts from
        // there.
        dogSide.setVisible(false);
        dogSide.setPosition(650 + 79, 45);
        dog.setVisible(true);
        // The start y is one dog height above the group's top, so the drop begins out of view.
        dog.setPosition(650 + 79, getHeight() + dog.getHeight());
        dog.playAnimation("jump_a", false);
        // Alpha is set to 0 before the action, so the first frame is invisible. The fadeIn in the
        // parallel brings it to 1 while the move runs.
        dog.getColor().a = 0f;
        // parallel runs the move chain and the fade together. jump_b starts when the 0.5 s move
        // ends, which here is also when the fade ends.
        dog.addAction(parallel(sequence(
                moveTo(650 + 79, 45, 0.5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        dog.playAnimation("jump_b", false, new Runnable() {
                            @Override
                            public void run() {
                                // For VIDEO, hello is followed by a mount loop, and the welcome
                                // goes through playWelcome so its second clip is timed and can be
                                // cancelled.
                                if (petType == PanelSize.VIDEO) {
                                    dog.playAnimation("hello", false, new Runnable() {
                                        @Override
                                        public void run() {
                                            dog.playAnimation("mount", true);
                                        }
                                    });
                                    playWelcome();
                                } else {
                                    // For other types, hello plays once with a welcome voice
                                    // chosen by petType; SONG, STORY and any other unlisted type
                                    // share the last clip. With skipVoice, hello is restarted
                                    // instead, with a mount loop after it.
                                    dog.playAnimation("hello", false);
                                    if (!skipVoice) {
                                        (voiceSound = AssetLoader.getAssets()
                                                .get(petType == PanelSize.EN ? "music/voice/svo_welcome_en.mp3"
                                                        : (petType == PanelSize.RZ ? "music/voice/svo_welcome_rz.mp3" :
                                                        (petType == PanelSize.LO ? "music/voice/svo_welcome_lo.mp3" :
                                                                (petType == PanelSize.MA ? "music/voice/svo_welcome_ma.mp3" :
                                                                        "music/voice/svo_welcome_bk_left.mp3"))))).play();
                                    } else
                                        dog.playAnimation("hello", false, new Runnable() {
                                            @Override
                                            public void run() {
                                                dog.playAnimation("mount", true);
                                            }
                                        });
                                }
                                // Delay before the dog returns to idle and touch comes back: 7 s
                                // for VIDEO, 8.7 s for skipVoice without shortWait, otherwise 4 s
                                // with shortWait and 3 s without. For example, skipVoice and
                                // shortWait both true give 4 s, because the middle test needs
                                // shortWait to be false.
                                dog.addAction(sequence(delay(petType == PanelSize.VIDEO ? 7 : (skipVoice && !shortWait) ? 8.7f : shortWait ? 4 : 3), Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        dog.playAnimation("idle", true);
                                        setTouchable(Touchable.enabled);
                                        // The video panel appears only once touch is back.
                                        if (petType == PanelSize.VIDEO && videoPanel != null) videoPanel.show();
                                    }
                                })));
                            }
                        });
                    }
                })
        ), fadeIn(0.5f)));
    }

    /**
     * Adds one looping decoration at x 338, 160 below the group's top. In this class it is called
     * only for MA.
     */
    void addFlyer() {
        AnimationActor feit = new AnimationActor("main/anims/others/feit.json");
        feit.setPosition(243 + 95, getHeight() - (126 + 34));
        addActor(feit);
        feit.playAnimation("idle", true);
    }

    /**
     * Routes a tap to the scene actor's ClickListeners, setting the listener actor just before
     * each call. x and y reach the scene listener unchanged, so for the song scene they decide
     * both the door and the bottom-100 cutoff.
     */
    public void forwardSceneClick(InputEvent event, float x, float y) {
        if (sceneActor != null) {
            for (EventListener listener : sceneActor.getListeners()) {
                if (listener instanceof ClickListener) {
                    event.setListenerActor(sceneActor);
                    ((ClickListener) listener).clicked(event, x, y);
                }
            }
        }
    }

    /**
     * Restores touch on this group and on the stage root. If a door run set returning, it runs
     * dogSide back from wherever it is to (729, 45), scaling it from 0.8 back to 1 over the same
     * second.
     */
    public void onDogReturn() {
        setTouchable(Touchable.enabled);
        getStage().getRoot().setTouchable(Touchable.enabled);
        if (petType == PanelSize.VIDEO && videoPanel != null) {
            Vector2 vector = videoPanel.localToStageCoordinates(new Vector2(0, 0));
            // A panel whose stage position is zero or negative on either axis stays hidden; for
            // example, x 0 counts as off-screen.
            if (0 < vector.x && 0 < vector.y)
                videoPanel.show();
        }
        if (dog != null && dogSide != null && returning) {
            dogSide.clearActions();
            dog.clearActions();
            // returning is cleared at once, so a second call before the run ends takes the else
            // branch and only resets the scene to idle.
            returning = false;
            dog.setVisible(false);
            dogSide.setVisible(true);
            dogSide.playAnimation("run", true);
            // The side dog faces right when it starts left of the landing x 729, and left
            // otherwise.
            if (dogSide.getX() < 650 + 79) {
                dogSide.getSkeleton().getSkeleton().setFlipX(false);
            } else {
                dogSide.getSkeleton().getSkeleton().setFlipX(true);
            }
            (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_guanmen.mp3")).play();
            (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_gou_wulipaochulai.mp3")).play();
            // The scale and the move both last 1 s. The end runnable then swaps in the front dog
            // at the landing point.
            dogSide.addAction(parallel(scaleTo(1, 1, 1), sequence(moveTo(
                    650 + 79, 45, 1
            ), Actions.run(new Runnable() {
                @Override
                public void run() {
                    // The swap is skipped if something hid dogSide during the run, so the front
                    // dog is not shown over another state.
                    if (dogSide.isVisible()) {
                        dogSide.setVisible(false);
                        if (dog == null) {
                            dog = new AnimationActor("main/anims/others/gou.json");
                            addActor(dog);
                        } else dog.setPosition(650 + 79, 45);
                        dog.setVisible(true);
                        dog.playAnimation("idle", true);
                    }
                    if (sceneActor != null)
                        sceneActor.playAnimation("idle", true);
                }
            }))));
        } else {
            // Without a pending return, only the door scene is reset to idle.
            if (sceneActor != null)
                sceneActor.playAnimation("idle", true);
        }
    }

    /**
     * Plays the first welcome clip at once and schedules the second 4 s later. Both are skipped
     * while the home screen's guide shows. An earlier pending clip is cancelled first, so repeated
     * calls never queue two.
     */
    void playWelcome() {
        if (welcomeTimer != null) {
            welcomeTimer.cancel();
            welcomeTimer = null;
        }
        if (!isStageBusy()) {
            if (voiceSound != null) voiceSound.stop();
            (voiceSound = AssetLoader.getAssets().get("music/voice/svo_welcome_bk_left.mp3")).play();
            welcomeTimer = Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    // The busy state is checked again when the timer fires, because the guide may
                    // have opened during the 4 s.
                    if (!isStageBusy()) {
                        (voiceSound = AssetLoader.getAssets().get("music/voice/svo_welcome_bk_right.mp3")).play();
                    }
                }
            }, 4f);
        }
    }

    /**
     * Stops the sound, cancels the welcome, clears returning and disables touch on this group.
     * Unlike onHideChanged, it leaves the dog's animation alone. Touch returns through the end of
     * playEntrance, a run-in's hello callback or onDogReturn.
     */
    public void onSceneHidden() {
        if (voiceSound != null) voiceSound.stop();
        if (welcomeTimer != null) {
            welcomeTimer.cancel();
            welcomeTimer = null;
        }
        returning = false;
        setTouchable(Touchable.disabled);
        if (petType == PanelSize.VIDEO && videoPanel != null)
            videoPanel.hide();
    }

    /**
     * True only when this group is on a HomeScreen stage whose guide is showing. With no stage or
     * any other stage type it is false, so sounds play normally.
     */
    boolean isStageBusy() {
        return getStage() != null && getStage() instanceof HomeScreen
                && (((HomeScreen) getStage()).isGuideShowing());
    }

    /**
     * Runs dogSide in from two of its widths past the right edge to (729, 45) at 600 units per
     * second. On arrival it swaps in the front dog, re-adds reactionClick and greets. A group 1280
     * wide and a side dog 150 wide start it at x 1580, so the 851-unit run takes about 1.42 s.
     */
    public void sendDogInFromRight() {
        setTouchable(Touchable.disabled);
        if (sceneActor != null) sceneActor.playAnimation("idle", true);
        // The mascot moves to the end of the child list, so it draws over the running dog.
        if (mascot != null) mascot.toFront();
        dogSide.clearActions();
        dogSide.setPosition(getWidth() + dogSide.getWidth() * 2, 45);
        dogSide.setVisible(true);
        // The scale is reset because a door run leaves dogSide at 0.8.
        dogSide.setScale(1);
        dogSide.getSkeleton().getSkeleton().setFlipX(true);
        dogSide.playAnimation("run", true);
        if (!isStageBusy()) {
            (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_gou_huanchangjing_pao.mp3")).play();
        }
        dogSide.addAction(sequence(moveTo(
                650 + 79, 45, Math.abs(650 + 79 - dogSide.getX()) / 600
        ), Actions.run(new Runnable() {
            @Override
            public void run() {
                // The swap happens only if dogSide is still visible on arrival.
                if (dogSide.isVisible()) {
                    dogSide.setVisible(false);
                    dog.clearActions();
                    dog.setVisible(true);
                    dog.addListener(reactionClick);
                    dog.setPosition(650 + 79, 45);
                    // For VIDEO with no guide showing, helloL plays along with the timed welcome
                    // and the panel shows afterwards. While the guide shows, a plain hello plays
                    // with no welcome, and the panel is not shown.
                    if (petType == PanelSize.VIDEO) {
                        if (!isStageBusy()) {
                            dog.playAnimation("helloL", false, new Runnable() {
                                @Override
                                public void run() {
                                    setTouchable(Touchable.enabled);
                                    if (petType == PanelSize.VIDEO && videoPanel != null)
                                        videoPanel.show();
                                    dog.playAnimation("idle", true);
                                }
                            });
                            playWelcome();
                        } else
                            dog.playAnimation("hello", false, new Runnable() {
                                @Override
                                public void run() {
                                    setTouchable(Touchable.enabled);
                                    dog.playAnimation("idle", true);
                                }
                            });
                    } else {
                        // For other types, hello is followed by touch and idle, plus the per-type
                        // welcome voice unless the guide shows.
                        dog.playAnimation("hello", false, new Runnable() {
                            @Override
                            public void run() {
                                setTouchable(Touchable.enabled);
                                if (petType == PanelSize.VIDEO && videoPanel != null)
                                    videoPanel.show();
                                dog.playAnimation("idle", true);
                            }
                        });
                        if (!isStageBusy()) {
                            (voiceSound = AssetLoader.getAssets()
                                    .get(petType == PanelSize.EN ? "music/voice/svo_welcome_en.mp3"
                                            : (petType == PanelSize.RZ ? "music/voice/svo_welcome_rz.mp3" :
                                            (petType == PanelSize.LO ? "music/voice/svo_welcome_lo.mp3" :
                                                    (petType == PanelSize.MA ? "music/voice/svo_welcome_ma.mp3" :
                                                            "music/voice/svo_welcome_bk_left.mp3"))))).play();
                        }
                    }
                }
            }
        })));
    }

    /**
     * Mirror of sendDogInFromRight, starting two side-dog widths left of x 0 and facing right; it
     * does not raise the mascot. With a side dog 150 wide, the start is x -300 and the 1029-unit
     * run takes about 1.72 s.
     */
    public void sendDogInFromLeft() {
        setTouchable(Touchable.disabled);
        if (sceneActor != null) sceneActor.playAnimation("idle", true);
        dogSide.clearActions();
        dogSide.setPosition(-dogSide.getWidth() * 2, 45);
        dogSide.setVisible(true);
        dogSide.setScale(1);
        dogSide.getSkeleton().getSkeleton().setFlipX(false);
        dogSide.playAnimation("run", true);
        if (!isStageBusy()) {
            (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_gou_huanchangjing_pao.mp3")).play();
        }
        dogSide.addAction(sequence(moveTo(
                650 + 79, 45, Math.abs(650 + 79 - dogSide.getX()) / 600
        ), Actions.run(new Runnable() {
            @Override
            public void run() {
                if (dogSide.isVisible()) {
                    dogSide.setVisible(false);
                    dog.clearActions();
                    dog.setPosition(650 + 79, 45);
                    dog.setVisible(true);
                    dog.addListener(reactionClick);
                    if (petType == PanelSize.VIDEO) {
                        if (!isStageBusy()) {
                            dog.playAnimation("helloL", false, new Runnable() {
                                @Override
                                public void run() {
                                    setTouchable(Touchable.enabled);
                                    if (petType == PanelSize.VIDEO && videoPanel != null)
                                        videoPanel.show();
                                    dog.playAnimation("idle", true);
                                }
                            });
                            playWelcome();
                        } else
                            dog.playAnimation("hello", false, new Runnable() {
                                @Override
                                public void run() {
                                    setTouchable(Touchable.enabled);
                                    dog.playAnimation("idle", true);
                                }
                            });
                    } else {
                        // Unlike the right-hand version, this non-video hello callback does not
                        // reference the video panel.
                        dog.playAnimation("hello", false, new Runnable() {
                            @Override
                            public void run() {
                                setTouchable(Touchable.enabled);
                                dog.playAnimation("idle", true);
                            }
                        });
                        if (!isStageBusy()) {
                            (voiceSound = AssetLoader.getAssets()
                                    .get(petType == PanelSize.EN ? "music/voice/svo_welcome_en.mp3"
                                            : (petType == PanelSize.RZ ? "music/voice/svo_welcome_rz.mp3" :
                                            (petType == PanelSize.LO ? "music/voice/svo_welcome_lo.mp3" :
                                                    (petType == PanelSize.MA ? "music/voice/svo_welcome_ma.mp3" :
                                                            "music/voice/svo_welcome_bk_left.mp3"))))).play();
                        }
                    }
                }
            }
        })));
    }

    /**
     * Whenever a non-null stage is set, this builds every child that depends on the stage's size.
     * Setting the stage to null only runs the super call.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setSize(stage.getWidth(), stage.getHeight());
            // The origin is at the bottom centre, so the scale below shrinks the scene toward the
            // bottom edge and keeps the ground line in place.
            setOrigin(Align.center | Align.bottom);
            // Narrow stages scale the whole group to the usable ratio; for example, 0.7 draws it
            // at 70% about the bottom centre. At 0.8 and above the scale stays 1.
            if (stage instanceof BaseStage && ((BaseStage) stage).getUsableRatio() < 0.8f) {
                setScale(((BaseStage) stage).getUsableRatio());
            }
            // The switch has no VIDEO case; that type gets the TeachingPanel further down instead.
            if (petType != PanelSize.VIDEO)
                switch (petType) {
                    case RZ:
                        addActor(sceneActor = new AnimationActor("main/anims/others/renzi.json"));
                        addBubbles();
                        break;
                    case MA:
                        addActor(sceneActor = new AnimationActor("main/anims/others/shuxue.json"));
                        addFlyer();
                        break;
                    case EN:
                        addActor(sceneActor = new AnimationActor("main/anims/others/yingyu.json"));
                        break;
                    case LO:
                        addActor(sceneActor = new AnimationActor("main/anims/others/siwei.json"));
                        break;
                    case SONG:
                        // The song scene uses SongSceneActor, which the click handler treats as a
                        // two-door scene.
                        addActor(sceneActor = new SongSceneActor("main/anims/others/erge.json"));
                        break;
                    case STORY:
                        addActor(sceneActor = new AnimationActor("main/anims/others/gushi.json"));
                        break;
                }
            if (petType != PanelSize.VIDEO) {
                // The scene position comes from the PanelSize constant for the type.
                sceneActor.setPosition(petType.position.x, petType.position.y);
                sceneActor.playAnimation("idle", true);
                sceneActor.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, final float x, final float y) {
                        // x and y are in the scene actor's own coordinates, so for the song scene
                        // any tap in its bottom 100 units is ignored.
                        if ((sceneActor instanceof SongSceneActor) && (y < 100)) return;
                        // Only an idle scene responds, so further taps are ignored while the door
                        // is already opening with idle2.
                        if (sceneActor.getSkeleton().getCurrentAnimation().equalsIgnoreCase("idle")) {
                            (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_button_in.mp3")).play();
                            final Preferences preferences = AppPreferences.getPreferences();
                            // The first-visit flag is stored per user and per scene type (VISITED_KEY_PREFIX +
                            // uid + type name). It is flushed before the panel opens, so the panel
                            // shows once even if the app is closed midway.
                            final boolean visited = preferences.getBoolean(AppPreferences.VISITED_KEY_PREFIX + UserInfo.get().getUid() + petType.name(), false);
                            // The first visit to MA or LO shows the switch panel before the door opens
                            if ((petType == PanelSize.MA || petType == PanelSize.LO) && !visited) {
                                preferences.putBoolean(AppPreferences.VISITED_KEY_PREFIX + UserInfo.get().getUid() + petType.name(), true);
                                preferences.flush();
                                // Touch stays off while the switch panel shows. The door run that
                                // follows also disables the stage root, and both come back only in
                                // onDogReturn.
                                setTouchable(Touchable.disabled);
                                // The panel is added to the stage rather than to this group, so
                                // this group's scale does not apply to it.
                                final SubjectSwitchPanel switchPanel = new SubjectSwitchPanel(petType == PanelSize.MA ?
                                        CourseCategory.MA : CourseCategory.LO);
                                getStage().addActor(switchPanel);
                                switchPanel.setOnFinish(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The finish callback may run after this group has left
                                        // the stage; in that case it does nothing.
                                        if (getStage() != null) {
                                            Preferences prefs = AppPreferences.getPreferences();
                                            // Progress is saved only while no value is stored
                                            // under GRADE_KEY_PREFIX + category + uid, that is, while the
                                            // read returns the default. An existing choice is
                                            // never overwritten.
                                            if (UserInfo.get() != null
                                                    && prefs.getInteger(AppPreferences.GRADE_KEY_PREFIX +
                                                            switchPanel.category.name() +
                                                            UserInfo.get().getUid(), AppPreferences.DEFAULT_INT)
                                                    == AppPreferences.DEFAULT_INT) {
                                                ProgressStore.getInstance().saveProgress(switchPanel.category, UserInfo.get().getUid());
                                            }
                                            // From here the door opens with idle2 and the dog runs
                                            // in. The stage root stays disabled until onDogReturn
                                            // restores it.
                                            getStage().getRoot().setTouchable(Touchable.disabled);
                                            (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_kaimen.mp3")).play();
                                            sceneActor.playAnimation("idle2", false, new Runnable() {
                                                @Override
                                                public void run() {
                                                    (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_kaimenhou_paojinqu.mp3")).play();
                                                    // The front dog is hidden, and dogSide, created here
                                                    // if missing, runs toward the door facing left by
                                                    // default while it shrinks to 0.8 over 1 s.
                                                    if (dog != null) {
                                                        dog.setVisible(false);
                                                        dog.clearActions();
                                                    }
                                                    if (dogSide == null) {
                                                        dogSide = new AnimationActor("main/anims/others/dog_side.json");
                                                        dogSide.setOrigin(Align.center);
                                                        addActor(dogSide);
                                                    }
                                                    dogSide.clearActions();
                                                    dogSide.playAnimation("run", true);
                                                    dogSide.setVisible(true);
                                                    dogSide.getSkeleton().getSkeleton().setFlipX(true);
                                                    dogSide.addAction(scaleTo(0.8f, 0.8f, 1f));
                                                    if (sceneActor instanceof SongSceneActor) {
                                                        // x is the tap position within the scene actor, so a
                                                        // tap in the left half picks the left door. A scene
                                                        // at x 300 gives a target x of 396 for the left door
                                                        // and 945 for the right.
                                                        if (x <= sceneActor.getWidth() / 2) {
                                                            // For the two-door song scene the run target is
                                                            // written into petType.dogPosition. PanelSize is an enum,
                                                            // so this changes the shared constant and every
                                                            // later reader of RZ/MA/.../SONG sees the new value.
                                                            // The left door is 615 - 519 = 96 units right of the
                                                            // scene actor and the right door is 645; both are
                                                            // 130 units above it.
                                                            petType.dogPosition.x = 615 - 519 + sceneActor.getX();
                                                            petType.dogPosition.y = sceneActor.getY() + 130;
                                                        } else {
                                                            petType.dogPosition.x = 645 + sceneActor.getX();
                                                            petType.dogPosition.y = sceneActor.getY() + 130;
                                                        }
                                                    }
                                                    // The side dog turns to face right only when the
                                                    // target is to the right of the front dog's x.
                                                    if (petType.dogPosition.x > dog.getX()) {
                                                        dogSide.getSkeleton().getSkeleton().setFlipX(false);
                                                    }
                                                    // The run speed is 300 units per second, measured
                                                    // only on x from the front dog's position. A target
                                                    // 300 units away takes 1 s whatever the change in y.
                                                    dogSide.addAction(sequence(
                                                            moveTo(
                                                                    petType.dogPosition.x,
                                                                    petType.dogPosition.y,
                                                                    Math.abs(petType.dogPosition.x - dog.getX()) / 300),
                                                            Actions.run(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // returning is set only when a listener exists, so
                                                                    // without one the dog stays at the door and
                                                                    // onDogReturn has nothing to undo. The song scene
                                                                    // reports the category from the door half; other
                                                                    // scenes pass null.
                                                                    if (resultListener != null) {
                                                                        returning = true;
                                                                        if (sceneActor instanceof SongSceneActor) {
                                                                            if (x <= sceneActor.getWidth() / 2)
                                                                                resultListener.onResult(petType, CourseCategory.EGZH);
                                                                            else
                                                                                resultListener.onResult(petType, CourseCategory.EGEN);
                                                                        } else
                                                                            resultListener.onResult(petType, null);
                                                                    }
                                                                }
                                                            })
                                                    ));
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // In the visited case, or for any type other than MA and LO, the
                                // door opens at once with the same run as the first-visit branch.
                                getStage().getRoot().setTouchable(Touchable.disabled);
                                (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_kaimen.mp3")).play();
                                sceneActor.playAnimation("idle2", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        (voiceSound = AssetLoader.getAssets().get("music/voice/sfx_kaimenhou_paojinqu.mp3")).play();
                                        if (dog != null) {
                                            dog.setVisible(false);
                                            dog.clearActions();
                                        }
                                        if (dogSide == null) {
                                            dogSide = new AnimationActor("main/anims/others/dog_side.json");
                                            dogSide.setOrigin(Align.center);
                                            addActor(dogSide);
                                        }
                                        dogSide.clearActions();
                                        dogSide.playAnimation("run", true);
                                        dogSide.setVisible(true);
                                        dogSide.getSkeleton().getSkeleton().setFlipX(true);
                                        dogSide.addAction(scaleTo(0.8f, 0.8f, 1f));
                                        if (sceneActor instanceof SongSceneActor) {
                                            if (x <= sceneActor.getWidth() / 2) {
                                                petType.dogPosition.x = 615 - 519 + sceneActor.getX();
                                                petType.dogPosition.y = sceneActor.getY() + 130;
                                            } else {
                                                petType.dogPosition.x = 645 + sceneActor.getX();
                                                petType.dogPosition.y = sceneActor.getY() + 130;
                                            }
                                        }
                                        if (petType.dogPosition.x > dog.getX()) {
                                            dogSide.getSkeleton().getSkeleton().setFlipX(false);
                                        }
                                        dogSide.addAction(sequence(
                                                moveTo(
                                                        petType.dogPosition.x,
                                                        petType.dogPosition.y,
                                                        Math.abs(petType.dogPosition.x - dog.getX()) / 300),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Reports the result the same way as the first-visit
                                                        // branch.
                                                        if (resultListener != null) {
                                                            returning = true;
                                                            if (sceneActor instanceof SongSceneActor) {
                                                                if (x <= sceneActor.getWidth() / 2)
                                                                    resultListener.onResult(petType, CourseCategory.EGZH);
                                                                else
                                                                    resultListener.onResult(petType, CourseCategory.EGEN);
                                                            } else
                                                                resultListener.onResult(petType, null);
                                                        }
                                                    }
                                                })
                                        ));
                                    }
                                });
                            }
                        }
                    }
                });
            } else {
                (videoPanel = new TeachingPanel()).setPosition(
                        275 - 199, getHeight() - (1004 - 340));
                // For VIDEO, the panel goes at x 76, 664 below the group's top. Its choices go
                // straight to resultListener with no dog run, so returning stays false.
                addActor(videoPanel);
                videoPanel.setChoiceListener(new TeachingPanel.ChoiceListener() {
                    @Override
                    public void onChoice(CourseCategory category) {
                        if (resultListener != null) {
                            resultListener.onResult(petType, category);
                        }
                    }
                });
            }
            // Both dogs start hidden and are added after the scene and bubbles, so they draw over
            // them. Each is named after its asset path.
            dog = new AnimationActor("main/anims/others/gou.json");
            dog.setName("main/anims/others/gou.json");
            dog.setOrigin(Align.center);
            dog.setVisible(false);
            addActor(dog);
            dogSide = new AnimationActor("main/anims/others/dog_side.json");
            dogSide.setName("main/anims/others/dog_side.json");
            dogSide.setOrigin(Align.center);
            dogSide.setVisible(false);
            addActor(dogSide);
            // The side image sits 100 units from the left, offset by the left inset on wide
            // stages. It is added after the dogs, so it draws over them.
            sideImage = new Image(new Texture("main/imgs/shu.png"));
            if (getStage() != null && getStage() instanceof BaseStage) {
                if (((BaseStage) getStage()).getUsableRatio() < 0.8f) {
                    sideImage.setPosition(100, 30);
                } else {
                    sideImage.setPosition(((BaseStage) getStage()).getLeftInset() + 100, 30);
                }
            } else {
                sideImage.setPosition(100, 30);
            }
            addActor(sideImage);


            // The mascot is added last, so it draws over everything else. A null mascotType skips
            // it.
            initMascot(mascotType);

        }

    }

    /**
     * Notified when the mascot is tapped, after the tap sound starts.
     */
    public interface PetTapListener {
        void onTap(PetScene petScene);
    }

    /**
     * Receives the scene type and the chosen category: EGZH or EGEN for the song doors, null for
     * other door scenes, or the panel's choice for VIDEO.
     */
    public interface PetResultListener {
        void onResult(PanelSize petType, CourseCategory category);
    }

}
