/*
 * Builds and drives one garden scene: a background, a clickable subject animation (or a video
 * character for VIDEO), a dog shown in two views, a frame and an optional signpost target. All
 * children except the background are created in setStage once the group joins a stage, so the
 * entrance, return and touch methods assume that has already happened. Tapping the subject plays
 * an opening animation, runs the side-view dog to sceneType.dogPosition and then reports through
 * ResultListener with pendingResult set. returnHome later runs the dog back to its home spot at
 * (729, 45). The standing dog and the running dogSide are swapped so that one is shown at a time,
 * and the shared sound field holds the last clip so reset and setPaused can stop it.
 */
package com.elrotro.mgarden.scene.dog;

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
import com.elrotro.mgarden.ui.SideCharacter;
import com.elrotro.mgarden.utils.data.GamePrefs;
import com.elrotro.mgarden.utils.data.Language;
import com.elrotro.mgarden.utils.data.ProgressManager;
import com.elrotro.mgarden.utils.data.RewardManager;
import com.elrotro.mgarden.utils.display.AnimActor;
import com.elrotro.mgarden.utils.display.Assets;
import com.elrotro.mgarden.utils.display.GardenStage;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.util.Random;

/**
 * A scene2d Group sized to the stage. Input is gated on two levels: opening animations disable the
 * whole stage root, while entrances and the first-visit transition disable only this group until
 * the dog has finished greeting.
 */
public class DogScene extends Group {
    /**
     * subject is the scene's main clickable animation and is null for VIDEO. dog is the front view
     * that stands and reacts at (729, 45), dogSide is the side view used while running, and target
     * is the signpost that exists only when a variant is given.
     */
    AnimActor subject, dog, dogSide, target;
    /**
     * sceneType picks the subject, its position and the dog's destination; variant, when non-null,
     * picks the target's skin.
     */
    SceneType sceneType, variant;
    /**
     * Holds the last clip played by any path here so reset and setPaused can stop it; each new
     * play overwrites it, so only the most recent clip can be stopped.
     */
    Sound sound;
    Image frame;
    /**
     * Created only for VIDEO scenes, where it takes the place of subject.
     */
    VideoCharacter videoCharacter;

    /**
     * Told when the signpost target is tapped.
     */
    SceneListener listener;
    /**
     * Told when a visit should open, after the dog has reached the subject or the video character
     * picks an entry.
     */
    ResultListener resultListener;

    /**
     * Static, so it is shared by every instance. barkListener shuffles it in place and uses the
     * first entry both to choose the sound and as the dog's animation name.
     */
    static final Array<String> reactions = new Array<>(new String[]{"bark", "full", "greed"});

    /**
     * Only the background and the ground-tap listener are set up here; everything that depends on
     * the stage size waits for setStage.
     */
    public DogScene(SceneType sceneType, SceneType variant) {
        this.sceneType = sceneType;
        this.variant = variant;
        // Added first so it draws behind every child added later.
        addActor(new Image(new Texture("main/imgs/rgb565_bg2.png")));

        // Registered on the whole group, so taps anywhere in the scene reach it in group-local
        // coordinates, including taps on the ground and on the dog.
        addListener(dogTouchListener);
    }

    /**
     * Returns this so the setters can be chained after construction.
     */
    public DogScene setListener(SceneListener listener) {
        this.listener = listener;
        return this;
    }

    public DogScene setResultListener(ResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    /**
     * Adds the signpost for the given type with a per-type skin. A null type leaves target null,
     * and forwardClickToTarget, enterFromRight and getTargetPosition all check for that.
     */
    private void addTarget(final SceneType type) {
        if (type == null) return;
        target = new AnimActor("main/anims/others/lubiao.json");
        addActor(target);

        // Any type not matched earlier in the chain, including STORY, falls through to the last
        // skin.
        target.getState().setSkin(type == SceneType.RZ ? "renzi" :
                type == SceneType.MA ? "shuxue" :
                        type == SceneType.EN ? "yingyu" :
                                type == SceneType.LO ? "siwei" :
                                        type == SceneType.VIDEO ? "baike" :
                                                type == SceneType.SONG ? "erge" :
                                                        type == SceneType.PY ? "pinyin" : "gushi");
        target.setAnimation("idle3", true);
        target.refresh();
        // On a GardenStage the post sits 1.3 of its own widths left of an edge. Below a UI scale
        // of 0.8 that edge is the stage width, because the whole group is then scaled in setStage;
        // otherwise it is the stage's right edge. Other stages get a fixed x of 1126.
        if (getStage() != null && getStage() instanceof GardenStage) {
            if (((GardenStage) getStage()).getUiScale() < 0.8)
                target.setPosition(getStage().getWidth() - target.getWidth() * 1.3f, 21);
            else target.setPosition(((GardenStage) getStage()).getRightEdgeX() - target.getWidth() * 1.3f, 21);
        } else target.setPosition(1126, 21);
        // A click plays the tap sound and hands the whole scene to SceneListener.
        target.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ((Sound) Assets.getManager().get("music/voice/sfx_dianji_zhishipai.mp3")).play();
                if (listener != null) listener.onSceneClick(DogScene.this);
            }
        });
    }

    /**
     * Lets outside code fire the target's click as if it had been tapped. It points the event at
     * the target and calls every ClickListener's clicked directly, which bypasses hit testing.
     * Nothing happens when there is no target.
     */
    public void forwardClickToTarget(InputEvent event, float x, float y) {
        if (target != null) {
            event.setListenerActor(target);
            Array<EventListener> list = target.getListeners();
            for (EventListener l : list)
                if (l instanceof ClickListener)
                    ((ClickListener) l).clicked(event, x, y);
        }
    }


    /**
     * Does the same for the subject. A VIDEO scene has no subject, so the click goes to the video
     * character instead.
     */
    public void forwardClick(InputEvent event, float x, float y) {
        if (subject != null) {
            for (EventListener l : subject.getListeners())
                if (l instanceof ClickListener) {
                    // Set before each call so the listener sees subject as its actor.
                    event.setListenerActor(subject);
                    ((ClickListener) l).clicked(event, x, y);
                }
        } else if (videoCharacter != null) videoCharacter.forwardClick(event, x, y);
    }

    /**
     * scene2d calls this when the group is added to or removed from a stage. Removal passes null,
     * and then only the super call runs. Every non-null call builds the children below, sized from
     * that stage.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setSize(stage.getWidth(), stage.getHeight());
            // Scaling pivots on the bottom centre, so a shrunken scene stays on the ground line.
            setOrigin(Align.center | Align.bottom);
            // Below a UI scale of 0.8 the entire scene is shrunk to that scale; at 0.8 or above it
            // keeps scale 1.
            if (stage instanceof GardenStage && ((GardenStage) stage).getUiScale() < 0.8) {
                setScale(((GardenStage) stage).getUiScale());
            }

            // VIDEO uses a VideoCharacter instead of a subject. Each other type listed in the
            // switch gets its own animation; SONG gets a SideCharacter, which the click handler
            // treats as two halves.
            if (sceneType != SceneType.VIDEO) {
                switch (sceneType) {
                    case RZ:
                        subject = new AnimActor("main/anims/others/renzi.json");
                        addActor(subject);
                        addBubbles();
                        break;
                    case MA:
                        subject = new AnimActor("main/anims/others/shuxue.json");
                        addActor(subject);
                        addFlyer();
                        break;
                    case EN:
                        subject = new AnimActor("main/anims/others/yingyu.json");
                        addActor(subject);
                        break;
                    case LO:
                        subject = new AnimActor("main/anims/others/siwei.json");
                        addActor(subject);
                        break;
                    case SONG:
                        subject = new SideCharacter("main/anims/others/erge.json");
                        addActor(subject);
                        break;
                    case STORY:
                        subject = new AnimActor("main/anims/others/gushi.json");
                        addActor(subject);
                        break;
                    case PY:
                        subject = new AnimActor("main/anims/others/pinyin.json");
                        subject.setOrigin(Align.bottom);
                        subject.setScale(1.2f);
                        addActor(subject);
                        break;
                }

                // Each SceneType carries its own subject position. This line needs subject to be
                // non-null, and each case of the switch above sets it.
                subject.setPosition(sceneType.position.x, sceneType.position.y);
                subject.setAnimation("idle", true);
                // Tapping the subject opens the visit: an opening animation, then the dog runs in,
                // then the result is reported.
                subject.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float touchX, float y) {
                        // Only an idle subject reacts. Taps during an opening animation, or before
                        // returnHome restores idle, are therefore ignored.
                        if (subject.getState().getCurrentAnimation().equalsIgnoreCase("idle")) {
                            sound = (Sound) Assets.getManager().get("music/voice/sfx_button_in.mp3");
                            sound.play();
                            Preferences prefs = GamePrefs.getPrefs();
                            // The visited flag is stored per user and type under the key
                            // VISITED_KEY_PREFIX + uid + type name.
                            boolean visit = prefs.getBoolean(GamePrefs.VISITED_KEY_PREFIX + UserInfo.get().getUid() + sceneType.name(), false);
                            // A first tap on MA or LO while progress is still locked goes through
                            // the transition first. Every other case opens right away in the else
                            // branch.
                            if ((sceneType == SceneType.MA || sceneType == SceneType.LO) && !visit && !ProgressManager.getInstance().isUnlocked()) {
                                // The flag is written and flushed before the transition starts, so
                                // the transition is shown once per user and type.
                                prefs.putBoolean(GamePrefs.VISITED_KEY_PREFIX + UserInfo.get().getUid() + sceneType.name(), true);
                                prefs.flush();
                                // Blocks further taps on the scene while the transition plays.
                                setTouchable(Touchable.disabled);
                                final TransitionActor transition = new TransitionActor(sceneType == SceneType.MA ? Language.EntryPoint.MA : Language.EntryPoint.LO);
                                getStage().addActor(transition);
                                transition.setOnFinished(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The scene may have been removed while the transition
                                        // ran; in that case nothing further happens.
                                        if (getStage() != null) {
                                            Preferences prefs = GamePrefs.getPrefs();
                                            // The reward is marked only while the stored integer
                                            // under REWARD_KEY_PREFIX + type name + uid still
                                            // equals GamePrefs.UNSET, meaning no reward has been
                                            // recorded yet.
                                            if (UserInfo.get() != null && GamePrefs.UNSET == prefs.getInteger(GamePrefs.REWARD_KEY_PREFIX + transition.sceneType.name() + UserInfo.get().getUid(), GamePrefs.UNSET))
                                                RewardManager.getInstance().markRewarded(transition.sceneType, UserInfo.get().getUid());
                                            //play open animation
                                            getStage().getRoot().setTouchable(Touchable.disabled);
                                            sound = (Sound) Assets.getManager().get("music/voice/sfx_kaimen.mp3");
                                            sound.play();
                                            // The completion callback of this opening animation
                                            // starts the dog's run.
                                            subject.playAnimation("idle2", false, new Runnable() {
                                                @Override
                                                public void run() {
                                                    sound = (Sound) Assets.getManager().get("music/voice/sfx_kaimenhou_paojinqu.mp3");
                                                    sound.play();
                                                    // Switches to the side view: the standing dog is
                                                    // hidden and its actions are stopped so nothing
                                                    // moves it during the run.
                                                    if (dog != null) {
                                                        dog.setVisible(false);
                                                        dog.clearActions();
                                                    }
                                                    // dogSide is normally created in setStage; a new one
                                                    // is built here only if it is missing.
                                                    if (dogSide == null) {
                                                        dogSide = new AnimActor("main/anims/others/dog_side.json");
                                                        dogSide.setOrigin(Align.center);
                                                        addActor(dogSide);
                                                    }
                                                    dogSide.clearActions();
                                                    dogSide.setAnimation("run", true);
                                                    dogSide.setVisible(true);
                                                    // Flipped means facing left. The flip is undone
                                                    // below when the destination lies to the right of
                                                    // the dog.
                                                    dogSide.getState().getSkeleton().setFlipX(true);
                                                    // The dog shrinks to 0.8 over one second while it
                                                    // runs.
                                                    dogSide.addAction(Actions.scaleTo(0.8f, 0.8f, 1));
                                                    // For the two-sided subject the destination depends
                                                    // on the half that was tapped. The left half sends
                                                    // the dog to subject.x + 96 and the right half to
                                                    // subject.x + 645, both 130 above subject.y. The
                                                    // result is written into the vector held by the
                                                    // sceneType constant, so it stays there for later
                                                    // runs of that type.
                                                    if (subject instanceof SideCharacter) {
                                                        if (touchX <= subject.getWidth() / 2f) {
                                                            sceneType.dogPosition.x = 96 + subject.getX();
                                                            sceneType.dogPosition.y = subject.getY() + 130;
                                                        } else {
                                                            sceneType.dogPosition.x = 645 + subject.getX();
                                                            sceneType.dogPosition.y = subject.getY() + 130;
                                                        }
                                                    }
                                                    // The run starts from the standing dog's x and lasts
                                                    // |dx| / 300 seconds. For example, a run from x 729
                                                    // to a destination at 1029 takes 1 second.
                                                    if (sceneType.dogPosition.x > dog.getX()) {
                                                        dogSide.getState().getSkeleton().setFlipX(false);
                                                    }
                                                    //跑起来
                                                    dogSide.addAction(Actions.sequence(Actions.moveTo(sceneType.dogPosition.x,
                                                            sceneType.dogPosition.y,
                                                            Math.abs(sceneType.dogPosition.x - dog.getX()) / 300),
                                                            Actions.run(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // On arrival the result is reported. pendingResult
                                                                    // tells returnHome that the dog is away and must run
                                                                    // back.
                                                                    if (resultListener != null) {
                                                                        pendingResult = true;
                                                                        // The left half of a SideCharacter reports EGZH and
                                                                        // the right half EGEN; other subjects report no
                                                                        // entry point.
                                                                        if (subject instanceof SideCharacter) {
                                                                            if (touchX <= subject.getWidth() / 2f) {
                                                                                resultListener.onResult(sceneType, Language.EntryPoint.EGZH);
                                                                            } else {
                                                                                resultListener.onResult(sceneType, Language.EntryPoint.EGEN);
                                                                            }
                                                                        } else {
                                                                            resultListener.onResult(sceneType, null);
                                                                        }
                                                                    }
                                                                }
                                                            })));
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                //play open animation
                                getStage().getRoot().setTouchable(Touchable.disabled);
                                // Covers repeat visits and every non-first-visit case. All stage
                                // input is disabled and the opening plays straight away.
                                sound = (Sound) Assets.getManager().get("music/voice/sfx_kaimen.mp3");
                                sound.play();
                                // A SideCharacter opens on the tapped side: a touch x at or below
                                // half its width plays idle_L, and above half plays idle_R. Other
                                // subjects play idle2. For example, with a width of 800, a tap at
                                // 400 plays idle_L and a tap at 401 plays idle_R.
                                subject.playAnimation(subject instanceof SideCharacter ? (touchX <= subject.getWidth() / 2f ? "idle_L" : "idle_R") : "idle2", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        sound = (Sound) Assets.getManager().get("music/voice/sfx_kaimenhou_paojinqu.mp3");
                                        sound.play();
                                        if (dog != null) {
                                            dog.setVisible(false);
                                            dog.clearActions();
                                        }
                                        if (dogSide == null) {
                                            dogSide = new AnimActor("main/anims/others/dog_side.json");
                                            dogSide.setOrigin(Align.center);
                                            addActor(dogSide);
                                        }
                                        dogSide.clearActions();
                                        dogSide.setAnimation("run", true);
                                        dogSide.setVisible(true);
                                        dogSide.getState().getSkeleton().setFlipX(true);
                                        dogSide.addAction(Actions.scaleTo(0.8f, 0.8f, 1));
                                        // The same half rule as the first-visit path, but here the
                                        // destination is only 30 above subject.y.
                                        if (subject instanceof SideCharacter) {
                                            if (touchX <= subject.getWidth() / 2f) {
                                                sceneType.dogPosition.x = 96 + subject.getX();
                                                sceneType.dogPosition.y = subject.getY() + 30;
                                            } else {
                                                sceneType.dogPosition.x = 645 + subject.getX();
                                                sceneType.dogPosition.y = subject.getY() + 30;
                                            }
                                        }
                                        // Flips the dog to face right when the destination is to
                                        // its right. The run again lasts |dx| / 300 seconds.
                                        if (sceneType.dogPosition.x > dog.getX()) {
                                            dogSide.getState().getSkeleton().setFlipX(false);
                                        }
                                        dogSide.addAction(Actions.sequence(Actions.moveTo(sceneType.dogPosition.x, sceneType.dogPosition.y,
                                                Math.abs(sceneType.dogPosition.x - dog.getX()) / 300),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The subject is slowed to a fifth of its speed
                                                        // while the result is open.
                                                        subject.getState().setTimeScale(0.2f);
                                                        if (resultListener != null) {
                                                            pendingResult = true;
                                                            if (subject instanceof SideCharacter) {
                                                                if (touchX <= subject.getWidth() / 2f) {
                                                                    resultListener.onResult(sceneType, Language.EntryPoint.EGZH);
                                                                } else {
                                                                    resultListener.onResult(sceneType, Language.EntryPoint.EGEN);
                                                                }
                                                            } else {
                                                                resultListener.onResult(sceneType, null);
                                                            }
                                                        }
                                                    }
                                                })));
                                    }
                                });
                            }
                        }
                    }
                });
            } else {
                // The character reports its own entry point, which is passed straight to
                // ResultListener without setting pendingResult.
                videoCharacter = new VideoCharacter();
                // Placed 664 below the top of the group.
                videoCharacter.setPosition(76, getHeight() - 664);
                addActor(videoCharacter);
                videoCharacter.setListener(new VideoCharacter.EntryListener() {
                    @Override
                    public void onEntry(Language.EntryPoint entry) {
                        if (resultListener != null) resultListener.onResult(sceneType, entry);
                    }
                });
            }

            // Both dog views start hidden and are added after the subject, so they draw in front
            // of it. playEntrance or one of the enter methods makes one of them visible.
            dog = new AnimActor("main/anims/others/gou.json");
            dog.setName("main/anims/others/gou.json");
            dog.setOrigin(Align.center);
            dog.setVisible(false);
            addActor(dog);
            dogSide = new AnimActor("main/anims/others/dog_side.json");
            dogSide.setName("main/anims/others/dog_side.json");
            dogSide.setOrigin(Align.center);
            dogSide.setVisible(false);
            addActor(dogSide);

            // Added after the dogs, so the frame draws over them.
            frame = new Image(new Texture("main/imgs/shu.png"));
            // With a UI scale below 0.8, or without a GardenStage, the frame sits at (100, 30);
            // otherwise it sits 100 to the right of the stage's centre x.
            if (getStage() != null && getStage() instanceof GardenStage) {
                if (((GardenStage) getStage()).getUiScale() < 0.8)
                    frame.setPosition(100, 30);
                else frame.setPosition(((GardenStage) getStage()).getCenterX() + 100, 30);
            } else frame.setPosition(100, 30);
            addActor(frame);

            // Added last, so the signpost draws above everything built here.
            addTarget(variant);
        }
    }

    /**
     * Adds four bubble actors near the top of the scene, with y measured down from the group
     * height. Each has its own skin, and they are added after the subject so they draw above it.
     */
    void addBubbles() {
        final AnimActor bubble1 = new AnimActor("main/anims/others/qipao.json");
        bubble1.setPosition(552, getHeight() - 199);
        bubble1.getState().setSkin("1");
        // Each bubble starts its idle loop after a random delay in [0, 1) seconds, so the four do
        // not pulse in step.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                bubble1.setAnimation("idle", true);
            }
        }, new Random().nextFloat());

        final AnimActor bubble2 = new AnimActor("main/anims/others/qipao.json");
        bubble2.setPosition(660, getHeight() - 173);
        bubble2.getState().setSkin("2");
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                bubble2.setAnimation("idle", true);
            }
        }, new Random().nextFloat());

        final AnimActor bubble3 = new AnimActor("main/anims/others/qipao.json");
        bubble3.setPosition(770, getHeight() - 172);
        bubble3.getState().setSkin("3");
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                bubble3.setAnimation("idle", true);
            }
        }, new Random().nextFloat());

        final AnimActor bubble4 = new AnimActor("main/anims/others/qipao.json");
        bubble4.setPosition(875, getHeight() - 199);
        bubble4.getState().setSkin("4");
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                bubble4.setAnimation("idle", true);
            }
        }, new Random().nextFloat());

        addActor(bubble1);
        addActor(bubble2);
        addActor(bubble3);
        addActor(bubble4);

        // All four bubbles share one listener, which finds the tapped bubble from the event.
        bubble1.addListener(bubbleListener);
        bubble3.addListener(bubbleListener);
        bubble4.addListener(bubbleListener);
        bubble2.addListener(bubbleListener);
    }

    //数学动物
    void addFlyer() {
        // A single looping decoration, added only for MA scenes.
        AnimActor flyer = new AnimActor("main/anims/others/feit.json");
        flyer.setPosition(338, getHeight() - 160);
        addActor(flyer);
        flyer.setAnimation("idle", true);
    }

    /**
     * Acts only on resume, when paused is false: the dog returns to idle, the last clip stops, the
     * group's own pending actions are dropped, and the video character stops. Passing true does
     * nothing.
     */
    public void setPaused(boolean paused) {
        if (!paused) {
            if (dog != null) dog.setAnimation("idle", true);
            if (sound != null) sound.stop();
            // Clears actions on the group only, such as the delayed second welcome line; children
            // such as dogSide keep theirs.
            clearActions();
            if (sceneType == SceneType.VIDEO && videoCharacter != null) videoCharacter.stop();
        }
    }

    /**
     * Set when a result is reported after the dog has run to the subject; cleared by returnHome
     * and reset.
     */
    boolean pendingResult = false;

    /**
     * Called when coming back from a result. It re-enables input, lets the video character speak
     * if it is on screen, and runs the dog home if a result was pending; otherwise it only returns
     * the subject to idle.
     */
    public void returnHome() {
        // The subject was slowed while a repeat visit's result was pending; back to full speed.
        if (subject != null) subject.getState().setTimeScale(1);
        setTouchable(Touchable.enabled);
        getStage().getRoot().setTouchable(Touchable.enabled);
        if (sceneType == SceneType.VIDEO && videoCharacter != null) {
            // The character speaks only when its origin in stage coordinates is positive on both
            // axes.
            Vector2 v = videoCharacter.localToStageCoordinates(new Vector2(0, 0));
            if (0 < v.x && 0 < v.y) videoCharacter.speak();
        }
        // Both dog views must exist and a result must be pending; otherwise the last branch only
        // sets the subject to idle.
        if (dog != null && dogSide != null && pendingResult) {
            dogSide.clearActions();
            dog.clearActions();
            pendingResult = false;
            dog.setVisible(false);
            dogSide.setVisible(true);
            dogSide.setAnimation("run", true);
            // Home x is 729. A dog left of it runs right unflipped, and a dog at or right of it
            // runs left flipped.
            if (dogSide.getX() < 729) {
                dogSide.getState().getSkeleton().setFlipX(false);
            } else dogSide.getState().getSkeleton().setFlipX(true);

            // Both clips start together, and sound ends up pointing at the second one.
            sound = (Sound) Assets.getManager().get("music/voice/sfx_guanmen.mp3");
            sound.play();
            sound = (Sound) Assets.getManager().get("music/voice/sfx_gou_wulipaochulai.mp3");
            sound.play();

            // Over one second the dog grows back to scale 1 while moving to (729, 45), undoing the
            // 0.8 shrink from the outward run; then the standing view takes over.
            dogSide.addAction(
                    Actions.parallel(Actions.scaleTo(1, 1, 1), Actions.sequence(Actions.moveTo(729, 45, 1),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // The swap happens only if dogSide is still visible when the
                                    // run ends.
                                    if (dogSide.isVisible()) {
                                        dogSide.setVisible(false);
                                        //快归位动画
                                        if (dog == null) {
                                            dog = new AnimActor("main/anims/others/gou.json");
                                            addActor(dog);
                                        } else
                                            dog.setPosition(729, 45);
                                        dog.setVisible(true);
                                        dog.setAnimation("idle", true);
                                    }
                                    if (subject != null)
                                        subject.setAnimation("idle", true);
                                }
                            }))));
        } else if (subject != null)
            subject.setAnimation("idle", true);
    }

    /**
     * First appearance of the dog. It drops from above the top edge to (729, 45) in half a second
     * while fading in, plays jump_b, greets, and after a delay returns to idle and re-enables the
     * group. silent skips the spoken welcome for non-VIDEO scenes, and keepShort shortens the
     * wait.
     */
    public void playEntrance(boolean silent, boolean keepShort) {
        // The stage root may still be disabled from an opening animation. The group itself stays
        // disabled until the greeting ends.
        getStage().getRoot().setTouchable(Touchable.enabled);
        if (subject != null) subject.setAnimation("idle", true);
        setTouchable(Touchable.disabled);
        // dog must already exist, which means setStage has run with a stage.
        dog.addListener(barkListener);
        sound = (Sound) Assets.getManager().get("music/voice/sfx_gou_chuxian.mp3");
        sound.play();
        dogSide.setVisible(false);
        dogSide.setPosition(729, 45);
        dog.setVisible(true);
        // Starts one dog height above the top of the group.
        dog.setPosition(729, getHeight() + dog.getHeight());
        dog.setAnimation("jump_a", false);
        // Alpha starts at 0 so the fadeIn running alongside the drop brings the dog into view.
        dog.getColor().a = 0;
        dog.addAction(Actions.parallel(Actions.sequence(Actions.moveTo(729, 45, 0.5f), Actions.run(new Runnable() {
            @Override
            public void run() {
                //起跳
                dog.playAnimation("jump_b", false, new Runnable() {
                    @Override
                    public void run() {
                        //落地
                        if (sceneType == SceneType.VIDEO) {
                            // VIDEO scenes play the two-part welcome and keep the mouth loop going
                            // after hello.
                            playWelcome();
                            dog.playAnimation("hello", false, new Runnable() {
                                @Override
                                public void run() {
                                    dog.setAnimation("mouth", true);
                                }
                            });
                        } else {
                            dog.setAnimation("hello", false);
                            // The spoken welcome is chosen by type; the chain falls back to the RZ
                            // clip for any type it does not list.
                            if (!silent) {
                                sound = (Sound) Assets.getManager().get(
                                        sceneType == SceneType.EN ? "music/voice/svo_welcome_en.mp3" :
                                                sceneType == SceneType.RZ ? "music/voice/svo_welcome_rz.mp3" :
                                                        sceneType == SceneType.LO ? "music/voice/svo_welcome_lo.mp3" :
                                                                sceneType == SceneType.MA ? "music/voice/svo_welcome_ma.mp3" :
                                                                        sceneType == SceneType.SONG ? "music/voice/svo_welcome_so.mp3" :
                                                                                sceneType == SceneType.STORY ? "music/voice/svo_welcome_st.mp3" :
                                                                                        sceneType == SceneType.PY ? "music/voice/svo_welcome_py.mp3" :
                                                                                                "music/voice/svo_welcome_rz.mp3");
                                sound.play();
                            } else {
                                // When silent, the dog plays hello and then loops mouth instead of
                                // speaking.
                                dog.playAnimation("hello", false, new Runnable() {
                                    @Override
                                    public void run() {
                                        dog.setAnimation("mouth", true);
                                    }
                                });
                            }
                        }

                        // Wait before idle: 8.7 s when silent without keepShort, 4 s whenever
                        // keepShort is set, 7 s for VIDEO, and 3 s otherwise. For example, silent
                        // false, keepShort false and type EN wait 3 s; silent true and keepShort
                        // true wait 4 s.
                        dog.addAction(Actions.sequence(Actions.delay(silent && !keepShort ? 8.7f : keepShort ? 4 : sceneType == SceneType.VIDEO ? 7f : 3f),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        dog.setAnimation("idle", true);
                                        setTouchable(Touchable.enabled);
                                        if (sceneType == SceneType.VIDEO && videoCharacter
                                                != null)
                                            videoCharacter.speak();
                                    }
                                })));
                    }
                });
            }
        })), Actions.fadeIn(0.5f)));
    }

    /**
     * Plays the left welcome clip, then the right one 3.5 s later, and skips each while the stage
     * is paused. The delay is an action on the group, so reset and setPaused(false) cancel the
     * second clip.
     */
    void playWelcome() {
        if (!isCovered()) {
            // Stops whatever was playing so the two clips do not overlap.
            if (sound != null) sound.stop();
            sound = (Sound) Assets.getManager().get("music/voice/svo_welcome_bk_left.mp3");
            sound.play();
            addAction(Actions.delay(3.5f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (!isCovered()) {
                        sound = (Sound) Assets.getManager().get("music/voice/svo_welcome_bk_right.mp3");
                        sound.play();
                    }
                }
            })));
        }
    }

    /**
     * Stops sound and the group's own actions, clears the pending result and disables the scene
     * until the next entrance re-enables it.
     */
    public void reset() {
        if (sound != null) sound.stop();
        clearActions();
        pendingResult = false;
        setTouchable(Touchable.disabled);
        if (sceneType == SceneType.VIDEO && videoCharacter != null) videoCharacter.stop();
    }

    /**
     * True only when the stage is a PausableStage that reports itself paused; used to hold back
     * voice lines.
     */
    boolean isCovered() {
        return getStage() != null && getStage() instanceof PausableStage && ((PausableStage) getStage()).isPaused();
    }

    /**
     * Runs the side-view dog in from beyond the right edge to (729, 45), then swaps to the
     * standing dog and greets. The group stays disabled until the greeting animation ends.
     */
    public void enterFromRight() {
        setTouchable(Touchable.disabled);
        if (subject != null)
            subject.setAnimation("idle", true);
        if (target != null)
            target.toFront();

        dogSide.clearActions();
        // Starts two of its own widths past the right edge and runs at 600 px/s. For example, a
        // group width of 1920 and a dogSide width of 200 give a start at 2320 and a run of |729 −
        // 2320| / 600 ≈ 2.65 s.
        dogSide.setPosition(getWidth() + dogSide.getWidth() * 2, 45);
        dogSide.setVisible(true);
        // Resets the scale, which a run to the subject may have left at 0.8.
        dogSide.setScale(1);
        dogSide.getState().getSkeleton().setFlipX(true);
        dogSide.setAnimation("run", true);
        if (!isCovered()) {
            sound = (Sound) Assets.getManager().get("music/voice/sfx_gou_huanchangjing_pao.mp3");
            sound.play();
        }
        dogSide.addAction(Actions.sequence(Actions.moveTo(729, 45, Math.abs(729 - dogSide.getX()) / 600), Actions.run(new Runnable() {
            @Override
            public void run() {
                // The swap happens only if dogSide is still visible when the dog arrives.
                if (dogSide.isVisible()) {
                    dogSide.setVisible(false);
                    dog.clearActions();
                    dog.setVisible(true);
                    // The standing dog becomes tappable for barks once it has arrived.
                    dog.addListener(barkListener);
                    dog.setPosition(729, 45);
                    // An uncovered VIDEO scene greets with helloL plus the two-part welcome and
                    // lets the character speak. When covered, it plays a plain hello with no voice
                    // and no speaking.
                    if (sceneType == SceneType.VIDEO) {
                        if (!isCovered()) {
                            dog.playAnimation("helloL", false, new Runnable() {
                                @Override
                                public void run() {
                                    setTouchable(Touchable.enabled);
                                    if (sceneType == SceneType.VIDEO && videoCharacter != null)
                                        videoCharacter.speak();
                                    dog.setAnimation("idle", true);
                                }
                            });
                            playWelcome();
                        } else {
                            dog.playAnimation("hello", false, new Runnable() {
                                @Override
                                public void run() {
                                    setTouchable(Touchable.enabled);
                                    dog.setAnimation("idle", true);
                                }
                            });
                        }
                    } else {
                        // Other types play hello, then re-enable the group and return to idle.
                        dog.playAnimation("hello", false, new Runnable() {
                            @Override
                            public void run() {
                                setTouchable(Touchable.enabled);
                                if (sceneType == SceneType.VIDEO && videoCharacter != null)
                                    videoCharacter.speak();
                                dog.setAnimation("idle", true);
                            }
                        });

                        // The type's welcome voice plays unless the stage is paused.
                        if (!isCovered()) {
                            sound = (Sound) Assets.getManager().get(
                                    sceneType == SceneType.EN ? "music/voice/svo_welcome_en.mp3" :
                                            sceneType == SceneType.RZ ? "music/voice/svo_welcome_rz.mp3" :
                                                    sceneType == SceneType.LO ? "music/voice/svo_welcome_lo.mp3" :
                                                            sceneType == SceneType.MA ? "music/voice/svo_welcome_ma.mp3" :
                                                                    sceneType == SceneType.SONG ? "music/voice/svo_welcome_so.mp3" :
                                                                            sceneType == SceneType.STORY ? "music/voice/svo_welcome_st.mp3" :
                                                                                    sceneType == SceneType.PY ? "music/voice/svo_welcome_py.mp3" :
                                                                                            "music/voice/svo_welcome_rz.mp3");
                            sound.play();
                        }
                    }
                }
            }
        })));
    }

    /**
     * Mirrors enterFromRight, but starts two dog widths left of x 0, runs unflipped, and does not
     * bring the target to the front.
     */
    public void enterFromLeft() {
        setTouchable(Touchable.disabled);
        if (subject != null)
            subject.setAnimation("idle", true);
        dogSide.clearActions();
        dogSide.setPosition(-dogSide.getWidth() * 2, 45);
        dogSide.setVisible(true);
        dogSide.setScale(1);
        dogSide.getState().getSkeleton().setFlipX(false);
        dogSide.setAnimation("run", true);
        if (!isCovered()) {
            sound = (Sound) Assets.getManager().get("music/voice/sfx_gou_huanchangjing_pao.mp3");
            sound.play();
        }
        // For example, a dogSide width of 200 gives a start at −400 and a run of |729 + 400| / 600
        // ≈ 1.88 s.
        dogSide.addAction(Actions.sequence(Actions.moveTo(729, 45, Math.abs(729 - dogSide.getX()) / 600), Actions.run(new Runnable() {
            @Override
            public void run() {
                if (dogSide.isVisible()) {
                    dogSide.setVisible(false);
                    dog.clearActions();
                    dog.setPosition(729, 45);
                    dog.setVisible(true);
                    dog.addListener(barkListener);
                    if (sceneType == SceneType.VIDEO) {
                        if (!isCovered()) {
                            dog.playAnimation("helloL", false, new Runnable() {
                                @Override
                                public void run() {
                                    setTouchable(Touchable.enabled);
                                    if (sceneType == SceneType.VIDEO && videoCharacter != null)
                                        videoCharacter.speak();
                                    dog.setAnimation("idle", true);
                                }
                            });
                            playWelcome();
                        } else {
                            dog.playAnimation("hello", false, new Runnable() {
                                @Override
                                public void run() {
                                    setTouchable(Touchable.enabled);
                                    dog.setAnimation("idle", true);
                                }
                            });
                        }
                    } else {
                        dog.playAnimation("hello", false, new Runnable() {
                            @Override
                            public void run() {
                                setTouchable(Touchable.enabled);
                                dog.setAnimation("idle", true);
                            }
                        });
                        if (!isCovered()) {
                            sound = (Sound) Assets.getManager().get(
                                    sceneType == SceneType.EN ? "music/voice/svo_welcome_en.mp3" :
                                            sceneType == SceneType.RZ ? "music/voice/svo_welcome_rz.mp3" :
                                                    sceneType == SceneType.LO ? "music/voice/svo_welcome_lo.mp3" :
                                                            sceneType == SceneType.MA ? "music/voice/svo_welcome_ma.mp3" :
                                                                    sceneType == SceneType.SONG ? "music/voice/svo_welcome_so.mp3" :
                                                                            sceneType == SceneType.STORY ? "music/voice/svo_welcome_st.mp3" :
                                                                                    sceneType == SceneType.PY ? "music/voice/svo_welcome_py.mp3" :
                                                                                            "music/voice/svo_welcome_rz.mp3");
                            sound.play();
                        }
                    }
                }
            }
        })));
    }

    /**
     * Gives a stage-space point placed relative to the target, truncated to whole numbers; without
     * a target the point is fixed at (1030, 400). Below a scale of 0.8 both offsets grow with 2 −
     * scale: for scale 0.7, x = origin.x − 130 and y = 380 × 1.3 = 494. At 0.8 or above, x =
     * origin.x − 100 and y = 400.
     */
    public Vector2 getTargetPosition(float scale) {
        Vector2 result;
        if (target != null) {
            // The target's bottom-left corner in stage coordinates, so the group's scaling is
            // already applied.
            Vector2 origin = target.localToStageCoordinates(new Vector2(0, 0));
            if (scale < 0.8f)
                result = new Vector2((int) (origin.x - (2 - scale) * 100), (int) ((400 - 20) * (2 - scale)));
            else
                result = new Vector2((int) (origin.x - (100)), 400);
        } else result = new Vector2(1030, 400);
        return result;
    }

    /**
     * Handles taps on the whole group: taps on the dog make it react, and taps on the ground make
     * it run there.
     */
    ClickListener dogTouchListener = new ClickListener() {
        @Override
        public void clicked(final InputEvent event, final float touchX, final float touchY) {
            // A tap inside the standing dog's box goes to barkListener, which reacts only when the
            // dog is idle.
            if (touchX >= dog.getX() && touchX <= dog.getX() + dog.getWidth() && touchY >= dog.getY() && touchY <= dog.getY() + dog.getHeight()) {
                barkListener.clicked(event, touchX, touchY);
            } else if (touchY < 140) {//click ground
                // Only a visible, idle dog runs, so taps during runs, entrances or reactions are
                // ignored.
                if (dog != null && dog.isVisible() && dog.getState().getCurrentAnimation().equalsIgnoreCase("idle")) {
                    final float oldX = dog.getX();
                    // The dog is centred on the tap, so the destination x is touchX − width / 2.
                    // For example, a dog 200 wide at x 729 with a tap at 1000 gets destination
                    // 900; the dog lies to the left, so it runs right unflipped for |900 − 729| /
                    // 400 ≈ 0.43 s. If the dog is already exactly there, neither branch runs.
                    if (oldX < touchX - dog.getWidth() / 2) {//狗在点击左侧
                        dog.setVisible(false);
                        dogSide.clearActions();
                        dogSide.setAnimation("run", true);
                        dogSide.getState().getSkeleton().setFlipX(false);
                        dogSide.setVisible(true);
                        sound = (Sound) Assets.getManager().get("music/voice/sfx_gou_huanchangjing_pao.mp3");
                        sound.play();
                        dogSide.addAction(Actions.sequence(Actions.moveTo(touchX - dog.getWidth() / 2f, dog.getY(), Math.abs((touchX - dog.getWidth() / 2f) - oldX) / 400), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // On arrival the standing dog takes the new x, the running sound
                                // stops, and the dog reacts as if it had been tapped.
                                dog.setPosition(touchX - dog.getWidth() / 2f, dog.getY());
                                dog.setVisible(true);
                                sound.stop();
                                dogSide.setVisible(false);
                                barkListener.clicked(event, touchX, touchY);
                            }
                        })));
                    } else if (oldX > touchX - dog.getWidth() / 2) {//狗在点击右侧
                        dog.setVisible(false);
                        dogSide.clearActions();
                        dogSide.setAnimation("run", true);
                        dogSide.getState().getSkeleton().setFlipX(true);
                        dogSide.setVisible(true);
                        sound = (Sound) Assets.getManager().get("music/voice/sfx_gou_huanchangjing_pao.mp3");
                        sound.play();
                        dogSide.addAction(Actions.sequence(Actions.moveTo(touchX - dog.getWidth() / 2f, dog.getY(), Math.abs((touchX - dog.getWidth() / 2f) - oldX) / 400), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                sound.stop();
                                dog.setPosition(touchX - dog.getWidth() / 2f, dog.getY());
                                dog.setVisible(true);
                                dogSide.setVisible(false);
                                barkListener.clicked(event, touchX, touchY);
                            }
                        })));
                    }
                }
            }
        }
    };

    /**
     * Plays a bubble's click animation, then returns it to its idle loop.
     */
    ClickListener bubbleListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            final Actor actor = event.getListenerActor();
            if (actor != null && actor instanceof AnimActor) {
                // The bubble is disabled during its click animation so repeat taps do not restart
                // it.
                actor.setTouchable(Touchable.disabled);
                ((AnimActor) actor).playAnimation("click", false, new Runnable() {
                    @Override
                    public void run() {
                        ((AnimActor) actor).setAnimation("idle", true);
                        actor.setTouchable(Touchable.enabled);
                    }
                });
            }
        }
    };

    /**
     * Gives the standing dog a random reaction with a matching sound.
     */
    ClickListener barkListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // Shuffling the shared array places a random reaction at index 0.
            reactions.shuffle();
            // Ignored unless the dog is idle, so reactions do not cut into each other or into an
            // entrance.
            if (dog.getState().getCurrentAnimation().equals("idle")) {
                switch (reactions.get(0)) {
                    case "bark":
                        sound = (Sound) Assets.getManager().get("music/voice/sfx_goujiao_xin.mp3");
                        sound.play();
                        break;
                    case "full":
                        sound = (Sound) Assets.getManager().get("music/voice/sfx_goudaha_xin.mp3");
                        sound.play();
                        break;
                    case "greed":
                        sound = (Sound) Assets.getManager().get("music/voice/sfx_goutushe.mp3");
                        sound.play();
                        break;
                }

                // The reaction name is also the animation name; the dog returns to idle once the
                // animation ends.
                dog.playAnimation(reactions.get(0), false, new Runnable() {
                    @Override
                    public void run() {
                        dog.setAnimation("idle", true);
                    }
                });
            }
        }
    };


    public interface SceneListener {
        void onSceneClick(DogScene scene);
    }

    /**
     * entry is EGZH or EGEN for the two halves of a SideCharacter, the video character's choice
     * for VIDEO, and null for the other subjects.
     */
    public interface ResultListener {
        void onResult(SceneType scene, Language.EntryPoint entry);
    }
}
