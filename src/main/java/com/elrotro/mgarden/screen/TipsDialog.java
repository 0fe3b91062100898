/*
 * Modal confirmation panel with a white background, a green area, a message label, a confirm
 * button and a back button. Callers set the message, which lays out every child, then call show
 * with a stage and two callbacks. show adds a dimming mask and slides the panel in. Either button
 * starts the close animation and then runs its callback. close fades the mask and panel out and
 * removes them; if markCloseWhenDone was called it also disposes the panel, otherwise the same
 * instance can be shown again.
 */
package com.elrotro.mgarden.screen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.IconButton;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

public class TipsDialog extends Group implements Disposable {
    /**
     * The size of the field-initialised background sets the panel size in the constructor.
     */
    private DisposableImage background = new DisposableImage("common/bg_tips_white.png");
    private IconButton confirmButton;
    private IconButton cancelButton;
    private NativeLabel messageLabel;
    private DisposableImage maskActor;
    private Runnable onConfirm;
    private Runnable onCancel;
    private NativeFont font;
    /**
     * When true, the close animation disposes the font and mask once the fade ends.
     */
    private boolean closeWhenDone;
    /**
     * Set by close and cleared by show, so repeated taps during a fade queue nothing more.
     */
    private boolean closing;

    public TipsDialog() {
        // This works only because the background field is initialised before the constructor body
        // runs.
        setSize(background.getWidth(), background.getHeight());
        DisposableImage greenArea = new DisposableImage("common/bg_tips_green.png");
        confirmButton = new IconButton("common/button_tips_determine.png");
        cancelButton = new IconButton("common/ic_tips_back.png");
        Color color = new Color(0.3137255f, 0.3137255f, 0.3137255f, 1f);
        font = new NativeFont();
        font.setTextColor(color);
        font.setSize(40);
        messageLabel = new NativeLabel("", font, color);
        // Insertion order is draw order, so the confirm and back buttons sit above the label and
        // backgrounds.
        ActorUtils.addActorsTo(this, background, greenArea, messageLabel, cancelButton, confirmButton);
        addListeners();
    }

    private void addListeners() {
        confirmButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // close runs first, so the fade-out is already queued when the caller's callback
                // runs.
                close();
                if (onConfirm != null) onConfirm.run();
            }
        });
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
                if (onCancel != null) onCancel.run();
            }
        });
    }

    public TipsDialog setMessage(String message) {
        messageLabel.setText(message);
        messageLabel.setOrigin(Align.center);
        messageLabel.setAlignment(Align.center);
        messageLabel.resetWidthAndHeight();
        // Text wider than the panel is scaled to fit the panel width minus 40 px: a 600 px panel
        // with 800 px text gets scale 560 / 800 = 0.7.
        if (messageLabel.getWidth() > getWidth()) {
            messageLabel.setFontScale((getWidth() - 40) / messageLabel.getWidth());
        }
        background.setSize(getWidth(), getHeight());
        confirmButton.setPosition(getWidth() * 0.5f, 21, Align.bottom);
        // Places the label so its top sits 104 px below the panel's top edge.
        messageLabel.setPosition(getWidth() * 0.5f, getHeight() - 104 - messageLabel.getHeight(), Align.bottom);
        // The back button goes in the top-right corner, 12 px below the top edge.
        cancelButton.setPosition(getWidth() - cancelButton.getWidth(), getHeight() - cancelButton.getHeight() - 12);
        return this;
    }

    public void close() {
        // Keeps the fade-out from being queued twice. show() clears this flag.
        if (closing) return;
        closing = true;
        maskActor.addAction(Actions.sequence(Actions.alpha(0, 0.5f), Actions.removeActor()));
        // The panel fades and rises 100 px together, reversing the descent in show, then removes
        // itself.
        addAction(Actions.sequence(Actions.parallel(Actions.alpha(0, 0.5f), Actions.moveBy(0, 100, 0.5f, Interpolation.circleIn)), Actions.run(new Runnable() {
            @Override
            public void run() {
                // Without markCloseWhenDone the panel is only detached, and its font stays alive
                // for reuse.
                if (closeWhenDone) dispose();
            }
        }), Actions.removeActor()));
    }

    public void show(BaseStage stage, Runnable onConfirm, Runnable onCancel) {
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
        closing = false;
        // The mask is created on first show and reused afterwards, with resizing on each call to
        // fit the stage.
        if (maskActor == null) maskActor = new DisposableImage(1, 1);
        // Color.CLEAR is black with zero alpha, so the alpha action below fades in a 60% black
        // veil.
        maskActor.setColor(Color.CLEAR);
        maskActor.setSize(stage.getWidth(), stage.getHeight());
        maskActor.addAction(Actions.alpha(0.6f, 0.5f));
        // The panel starts fully transparent, 100 px above centre, and the action below brings it
        // down to centre over 0.5 s.
        setColor(new Color(1, 1, 1, 0));
        setOrigin(Align.center);
        setScale(1);
        setPosition(stage.getWidth() * 0.5f, stage.getHeight() * 0.5f + 100, Align.center);
        addAction(Actions.parallel(Actions.alpha(1, 0.5f), Actions.moveBy(0, -100, 0.5f, Interpolation.circleOut)));
        // The mask is added before the panel, so it lies beneath the panel but above everything
        // else.
        stage.addActors(maskActor, this);
    }

    public TipsDialog markCloseWhenDone() {
        closeWhenDone = true;
        return this;
    }

    @Override
    public void dispose() {
        // The font is nulled so a second dispose does not free it twice.
        if (maskActor != null) maskActor.dispose();
        if (font != null) {
            font.dispose();
            font = null;
        }
    }
}
