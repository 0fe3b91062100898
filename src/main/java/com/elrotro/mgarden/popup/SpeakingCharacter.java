/*
 * Shows a character animation inside an animated TV frame and plays a spoken clip chosen by course
 * category. The constructor builds the TV, whose taps run the given callback, and places the
 * speaker over it. A course category set through setUserObject nudges and scales the speaker, and
 * later picks the clip in playVoice. playVoice runs the TV's idle animation and the speaker's
 * voice animation once, and each then returns to a looping animation. stopVoice stops the clip
 * last played.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.widgets.AnimationActor;
import com.elrotro.mgarden.utils.widgets.AssetLoader;

public class SpeakingCharacter extends Group {
    /**
     * Holds the clip from the latest playVoice call, so stopVoice can stop it; it stays null until
     * a known category plays.
     */
    Sound voiceSound;

    AnimationActor tvActor = new AnimationActor("main/anims/others/tv.json");
    AnimationActor speakerActor;
    String nextAnimation;
    String voiceAnimation;

    public SpeakingCharacter(String speakerPath, final Runnable onClick, String nextAnimation, String voiceAnimation, String tvSkin) {
        tvActor.getSpine().setSkin(tvSkin);
        // The TV loops idle3 at rest, and playVoice returns it to idle3 after one idle run.
        tvActor.setAnimation("idle3", true);
        addActor(tvActor);
        setSize(tvActor.getWidth(), tvActor.getHeight());

        speakerActor = new AnimationActor(speakerPath);
        // Starts by looping the first animation found in the speaker's skeleton data.
        speakerActor.setAnimation(speakerActor.getSpine().getAnimations().get(0).getName(), true);
        tvActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (onClick != null) {
                    onClick.run();
                }
            }
        });

        this.nextAnimation = nextAnimation;
        this.voiceAnimation = voiceAnimation;
        addActor(speakerActor);
        // The speaker is centered using its size before that size is set to zero, so these two
        // lines must stay in this order.
        speakerActor.setPosition((getWidth() - speakerActor.getWidth()) / 2, (getHeight() - speakerActor.getHeight()) / 2);
        speakerActor.setSize(0, 0);
    }

    public void stopVoice() {
        if (voiceSound != null) {
            voiceSound.stop();
        }
    }

    /**
     * The clip is fetched from the asset manager, which must already hold it. A user object
     * outside the five categories plays no sound, but both animations still run.
     */
    public void playVoice() {
        if (getUserObject() == ClassManager.CourseCategory.CH) {
            voiceSound = AssetLoader.getAssetManager().get("music/voice/svo_ch.mp3");
            voiceSound.play();

        } else if (getUserObject() == ClassManager.CourseCategory.HI) {
            voiceSound = AssetLoader.getAssetManager().get("music/voice/svo_ls.mp3");
            voiceSound.play();

        } else if (getUserObject() == ClassManager.CourseCategory.GE) {
            voiceSound = AssetLoader.getAssetManager().get("music/voice/svo_lj.mp3");
            voiceSound.play();

        } else if (getUserObject() == ClassManager.CourseCategory.LI) {
            voiceSound = AssetLoader.getAssetManager().get("music/voice/svo_sh.mp3");
            voiceSound.play();
        } else if (getUserObject() == ClassManager.CourseCategory.SE) {
            voiceSound = AssetLoader.getAssetManager().get("music/voice/svo_kxts.mp3");
            voiceSound.play();
        }
        // One idle run of the TV, then back to the idle3 loop.
        tvActor.playAnimation("idle", false, new Runnable() {
            @Override
            public void run() {
                tvActor.setAnimation("idle3", true);
            }
        });
        //播放一次语音动画后循环播放 nextAnimation
        speakerActor.playAnimation(voiceAnimation, false, new Runnable() {
            @Override
            public void run() {
                speakerActor.setAnimation(nextAnimation, true);
            }
        });

    }


    @Override
    public void setUserObject(Object userObject) {
        // Offsets are added to the current position, so setting a category again shifts the
        // speaker again. Scales are set outright.
        super.setUserObject(userObject);
        if (userObject == ClassManager.CourseCategory.LI)
            speakerActor.setScale(.95f);
        if (userObject == ClassManager.CourseCategory.HI) {
            // HI moves the speaker 15 left, while GE and SE move it 20 down, and CH moves it both
            // 20 left and 20 down.
            speakerActor.setX(speakerActor.getX() - 15f);
        }
        if (userObject == ClassManager.CourseCategory.GE) {
            speakerActor.setY(speakerActor.getY() - 20);
            speakerActor.setScale(1.2F);
        }
        if (userObject == ClassManager.CourseCategory.CH) {
            speakerActor.setX(speakerActor.getX() - 20);
            speakerActor.setY(speakerActor.getY() - 20);
            speakerActor.setScale(1.2F);
        }
        if (userObject == ClassManager.CourseCategory.SE) {
            speakerActor.setY(speakerActor.getY() - 20);
            speakerActor.setScale(1.1f);
        }
    }

}
