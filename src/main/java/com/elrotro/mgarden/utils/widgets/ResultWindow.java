/*
 * Full-stage win overlay: when added to a stage it takes the stage's size, loads and plays its
 * sounds and builds layered animations over a dark backdrop. It then plays a timed intro that ends
 * by showing an again button and an exit button. Either button plays its touch-up animation, calls
 * reset or handleBack on a PreviewScreen stage, then fades the window out and removes it. Removal
 * reaches setStage(null), which disposes the window, and each new stage add builds all children
 * afresh.
 */
package com.elrotro.mgarden.utils.widgets;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.screen.PreviewScreen;

public class ResultWindow extends Group implements Disposable
{
    private AnimationActor bgAnim;
    private AnimationActor fgAnim;
    private AnimationActor lightAnim;
    private AnimationActor winAnim;
    private AnimationActor exitButton;
    private AnimationActor againButton;
    private AnimationActor starAnim;
    private AnimationActor secondStarAnim;
    private AnimationActor dogAnim;

    private Texture blankTexture;
    DisposableImage backdrop;
    SoundPlayer sounds;

    /**
     * Every position comes from the current size. The add order sets draw order from back to
     * front: backdrop, light, two stars, background, foreground. The dog, win animation and
     * buttons join later during the intro.
     */
    private void buildChildren() {
        winAnim = new AnimationActor("window/anim/win.json");
        winAnim.setPosition(getWidth() * 0.5f, 360, Align.center);
        bgAnim = new AnimationActor("window/anim/rz_bg.json");
        bgAnim.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);
        fgAnim = new AnimationActor("window/anim/rz_fg.json");
        fgAnim.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);
        lightAnim = new AnimationActor("window/anim/light.json");
        lightAnim.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);
        exitButton = new AnimationActor("window/anim/exit.json");
        exitButton.setPosition(getWidth() * 0.45f, 220, Align.center);
        againButton = new AnimationActor("window/anim/again.json");
        againButton.setPosition(getWidth() * 0.55f, 220, Align.center);
        starAnim = new AnimationActor("window/anim/star.json");
        starAnim.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);
        secondStarAnim = new AnimationActor("window/anim/star.json");
        secondStarAnim.setPosition(getWidth() * 0.5f, getHeight() * 0.5f, Align.center);
        buildDog();
        backdrop = new DisposableImage();
        // new Color(0xff) is RGBA8888 opaque black; the 3x3 texture becomes a nine-patch with
        // one-pixel borders so it can stretch, and playIntro animates its alpha to 0.6.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(0xff));
        NinePatchDrawable background = new NinePatchDrawable(new NinePatch((blankTexture = new Texture(pixmap)), 1, 1, 1, 1));
        pixmap.dispose();
        backdrop.setDrawable(background);
        addActor(backdrop);
        addActor(lightAnim);
        addActor(starAnim);
        addActor(secondStarAnim);
        addActor(bgAnim);
        addActor(fgAnim);
        exitButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                exitButton.playAnimation("touch_up", false,new Runnable() {
                    @Override
                    public void run() {
                        // Only a PreviewScreen is told to go back; on any other stage the window
                        // just fades out.
                        if(getStage()!=null && getStage() instanceof PreviewScreen){
                            ((PreviewScreen)getStage()).handleBack();
                        }
                        fadeAndRemove();
                    }
                });
            }
        });
        againButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                againButton.playAnimation("touch_up", false,new Runnable() {
                    @Override
                    public void run() {
                        // Likewise only a PreviewScreen is reset before the fade.
                        if(getStage()!=null && getStage() instanceof PreviewScreen){
                            ((PreviewScreen)getStage()).reset();
                        }
                        fadeAndRemove();
                    }
                });
            }
        });
        playIntro();
    }

    private void fadeAndRemove() {
        // Removing the actor from its parent leads to setStage(null), which disposes the window.
        addAction(Actions.sequence(Actions.fadeOut(0.3f),Actions.removeActor()));
    }

    private void buildDog() {
        dogAnim = new AnimationActor("window/anim/ma_dog.json");
        // Origin at the bottom; the dog isn't added here but inserted by playIntro.
        dogAnim.setOrigin(Align.bottom);
        dogAnim.setPosition(getWidth() * 0.5f, 560, Align.center);
    }

    /**
     * Intro timeline from the call: the first star loops at once and the second after 0.8 s.
     * Light, background and foreground play "in" then loop "idle", the light with time scale 0.5.
     * The backdrop reaches alpha 0.6 over 0.3 s, and at 0.5 s the dog appears with its voice line.
     * The win animation comes at 0.7 s, the again button at 1.0 s and the exit button at 1.3 s.
     */
    private void playIntro()
    {
        starAnim.playAnimation("idle", true);
        secondStarAnim.addAction(delay(0.8f, run(new Runnable()
        {
            @Override
            public void run()
            {
                secondStarAnim.playAnimation("idle", true);
            }
        })));
        lightAnim.getSpine().setTimeScale(1f);
        lightAnim.playAnimation("in", false, 0, new Runnable()
        {
            @Override
            public void run()
            {
                lightAnim.getSpine().setTimeScale(0.5f);
                lightAnim.playAnimation("idle", true);
            }
        });
        bgAnim.playAnimation("in", false,0,new Runnable() {
            @Override
            public void run() {
                bgAnim.playAnimation("idle", true);
            }
        });
        fgAnim.playAnimation("in", false, 0, new Runnable() {
            @Override
            public void run() {
                fgAnim.playAnimation("idle", true);
            }
        });
        backdrop.addAction(sequence(
                alpha(0.6f, 0.3f),
                delay(0.2f,run(new Runnable() {
            @Override
            public void run() {
                // addActorAfter puts the dog just above bgAnim, so fgAnim still draws over it.
                addActorAfter(bgAnim, dogAnim);
                dogAnim.playAnimation("idle", true,0,null);
                sounds.play("window/sound/svo_dog_win.mp3");
            }
        }))));
        addAction(sequence(
                delay(0.7f, run(new Runnable() {
                    @Override
                    public void run() {
                        addActor(winAnim);
                        winAnim.playAnimation("idle", false);
                    }
                })),
                delay(0.3f, run(new Runnable() {
                    @Override
                    public void run() {
                        addActor(againButton);
                        againButton.playAnimation("in",false);
                    }
                })),delay(0.3f, run(new Runnable() {
                    @Override
                    public void run() {
                        addActor(exitButton);
                        exitButton.playAnimation("in",false);
                    }
                }))
        ));
    }

    @Override
    public void dispose()
    {
        // clear removes every child and action first; then the blank texture is released, with a
        // failing dispose ignored, and the sounds are stopped.
        clear();
        if (blankTexture != null)
        {
            try
            {
                blankTexture.dispose();
            }
            catch (Exception ignored)
            {
            }
        }
        if(sounds !=null){
            sounds.stopAll();
        }
    }

    @Override
    protected void setStage(Stage stage)
    {
        super.setStage(stage);
        if (stage != null)
        {
            // Size first, because buildChildren positions everything from it. A window closed by
            // a button faded out to alpha 0 and shows fully again.
            setSize(stage.getWidth(), stage.getHeight());
            getColor().a = 1;
            // A new SoundPlayer on each add loads each sound under its own path as key, and the
            // two effects start before the children are built.
            sounds = new SoundPlayer();
            sounds.load("window/sound/sfx_ma_dog.mp3","window/sound/sfx_ma_dog.mp3");
            sounds.load("window/sound/sfx_effect.mp3","window/sound/sfx_effect.mp3");
            sounds.load("window/sound/svo_dog_win.mp3","window/sound/svo_dog_win.mp3");
            sounds.play("window/sound/sfx_ma_dog.mp3");
            sounds.play("window/sound/sfx_effect.mp3");
            buildChildren();
        }
        else
        {
            // Being removed from the stage disposes the window.
            dispose();
        }
    }
}
