/*
 * Shows a pulsing halo over a spot the user should tap, and plays a guide voice when the halo
 * joins a stage. The constructor sizes the group to its texture and adds a click listener. Each
 * time the halo lands on a stage before it is dismissed, setStage starts the pulse and the voice.
 * A tap calls the optional HaloListener and then dismiss, which stops the voice, fades the group
 * out, removes it and runs onDone. The clicked and dismissed flags make each of those steps happen
 * at most once.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

/**
 * A pulsing halo that points the user at the next thing to tap, with the guide voice of its type.
 * A tap on the halo goes to the halo listener and dismisses the guide; once it has left the stage
 * onDone runs. The texture belongs to the caller.
 */
public class GuideHalo extends Group {

    public enum HaloType {
        GUIDEPOST("music/voice/lvo_guide_guidepost.mp3"),
        HOUSE("music/voice/lvo_guide_house_1.mp3", "music/voice/lvo_guide_house_2.mp3", "music/voice/lvo_guide_house_3.mp3"),
        MAIN_SLIDE("music/voice/lvo_guide_main_slide.mp3"),
        CLASS("music/voice/lvo_guide_class.mp3"),
        BACK("music/voice/lvo_guide_back.mp3");

        /** The guide voice; a type with several plays one of them. */
        final String[] voices;

        HaloType(String... voices) {
            this.voices = voices;
        }
    }

    public interface HaloListener {
        void onClick(InputEvent event, float x, float y);
    }

    private final Vector2 position;
    private final HaloType type;
    private final Runnable onDone;
    private final Image halo;
    private HaloListener haloListener;
    private Sound voice;
    /**
     * Set by the first dismiss; setStage checks it, so a dismissed halo that is added again
     * neither pulses nor speaks.
     */
    private boolean dismissed;
    /**
     * Set by the first tap, whether or not a HaloListener is set.
     */
    private boolean clicked;

    /** position is the halo's bottom-left corner in stage coordinates. */
    public GuideHalo(Vector2 position, Texture texture, HaloType type, Runnable onDone) {
        // The caller's vector is copied, so later changes to it do not move the halo;
        // adjustPosition always starts from this copy.
        this.position = new Vector2(position);
        this.type = type;
        this.onDone = onDone;
        halo = new Image(texture);
        // The group takes the texture's size, so a tap anywhere on the image hits it.
        setSize(halo.getWidth(), halo.getHeight());
        setPosition(position.x, position.y);
        // Scaling pivots on the centre, so the pulse grows the halo evenly instead of from its
        // bottom-left corner.
        setOrigin(Align.center);
        addActor(halo);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A guide dismissed by a touch elsewhere still reports a tap that ends on it.
                if (clicked) return;
                clicked = true;
                // The listener is optional and may be set after construction; without one, a tap
                // only dismisses the halo.
                if (haloListener != null) {
                    haloListener.onClick(event, x, y);
                }
                dismiss();
            }

            // The slide guide is followed by a slide: a touch that began on it counts wherever it ends.
            @Override
            public boolean isOver(Actor actor, float x, float y) {
                return GuideHalo.this.type == HaloType.MAIN_SLIDE || super.isOver(actor, x, y);
            }
        });
    }

    public void setHaloListener(HaloListener listener) {
        this.haloListener = listener;
    }

    public HaloType getType() {
        return type;
    }

    /**
     * The house and slide halos stand at a fixed stage position; the others follow an actor the
     * caller measured.
     */
    public boolean isFixedPosition() {
        return type == HaloType.HOUSE || type == HaloType.MAIN_SLIDE;
    }

    /** Moves the halo back inside the visible part of the stage, between its insets. */
    public void adjustPosition() {
        float x = position.x;
        if (getStage() instanceof BaseStage) {
            BaseStage stage = (BaseStage) getStage();
            // Only x is held in range, and only on a BaseStage. With a left inset of 0, a right
            // inset of 1280 and a halo 200 wide, a stored x of 1200 becomes 1080; y is kept as
            // given.
            x = MathUtils.clamp(x, stage.getLeftInset(), stage.getRightInset() - getWidth());
        }
        setPosition(x, position.y);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null && !dismissed) {
            // clearActions drops any earlier pulse and setScale undoes its scale, so adding the
            // halo again neither stacks pulses nor starts it half-grown.
            clearActions();
            setScale(1);
            // Grows to 110% over half a second and shrinks back over half a second, repeating
            // until dismiss clears it.
            addAction(Actions.forever(Actions.sequence(
                    Actions.scaleTo(1.1f, 1.1f, 0.5f), Actions.scaleTo(1f, 1f, 0.5f))));
            // MathUtils.random(n) returns 0 to n inclusive, so for HOUSE random(2) can pick any of
            // the three voices, and a type with one voice always gets index 0.
            String path = type.voices[MathUtils.random(type.voices.length - 1)];
            // The halo never loads its voice itself; if no one has loaded the path, it stays
            // silent and voice stays null.
            if (AssetLoader.getInstance().isLoaded(path)) {
                voice = AssetLoader.getInstance().get(path, Sound.class);
                voice.play();
            }
        }
    }

    /** Fades the halo out and takes it off the stage, then runs onDone; later calls do nothing. */
    public void dismiss() {
        if (dismissed) return;
        dismissed = true;
        // Sound.stop stops every playing instance of this sound.
        if (voice != null) voice.stop();
        // Clearing the pulse first stops it from scaling the halo during the fade.
        clearActions();
        addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.run(new Runnable() {
            @Override
            public void run() {
                // remove calls setStage(null), which the override ignores because the stage is
                // null, so onDone runs only after the halo has left the stage.
                remove();
                if (onDone != null) onDone.run();
            }
        })));
    }
}
