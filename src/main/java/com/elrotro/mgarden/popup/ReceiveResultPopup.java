/*
 * Full-stage popup that is built and shown by its constructor: a tinted mask stretched from a tiny
 * texture, plus the result image centred and scaled up from zero over 0.3 s. The whole group
 * listens for clicks, so a tap on either the mask or the image calls close. close fades the group,
 * removes it, frees the mask texture, and then runs onClose.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;

/**
 * The result of a coupon claim: the result image over a dim mask. It shows itself on the given
 * stage; a tap anywhere closes it, then onClose runs.
 */
public class ReceiveResultPopup extends Group implements Disposable {
    private Texture maskTexture;
    private final DisposableImage resultImage;
    private final Runnable onClose;
    private boolean closing;

    public ReceiveResultPopup(BaseStage stage, String imagePath, Runnable onClose) {
        this.onClose = onClose;
        // The size is taken from the stage passed in, so the popup covers that stage as it is at
        // construction.
        setSize(stage.getWidth(), stage.getHeight());
        // Same mask as the coupon popup: a 3x3 nine-patch stretched over the stage.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
        pixmap.setColor(new Color(0x88));
        pixmap.fill();
        maskTexture = new Texture(pixmap);
        pixmap.dispose();
        // The nine-patch splits off 1 pixel on each side, so the single centre pixel stretches
        // across the whole mask.
        DisposableImage mask = new DisposableImage(new NinePatchDrawable(new NinePatch(maskTexture, 1, 1, 1, 1)));
        mask.setSize(getWidth(), getHeight());
        addActor(mask);

        resultImage = new DisposableImage(imagePath);
        resultImage.setName("receiveResult");
        resultImage.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
        // A centre origin makes the scale-up grow outward from the middle instead of from the
        // bottom-left corner.
        resultImage.setOrigin(Align.center);
        resultImage.setScale(0);
        resultImage.addAction(Actions.scaleTo(1, 1, 0.3f));
        addActor(resultImage);

        // Touchable.enabled lets the group itself be hit, so a click anywhere inside its bounds
        // reaches the listener below.
        setTouchable(Touchable.enabled);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });
        stage.addActor(this);
    }

    /** Fades out, removes itself, then runs onClose; later calls do nothing. */
    public void close() {
        if (closing) return;
        closing = true;
        addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.run(new Runnable() {
            @Override
            public void run() {
                remove();
                dispose();
                if (onClose != null) onClose.run();
            }
        })));
    }

    @Override
    public void dispose() {
        if (maskTexture != null) {
            maskTexture.dispose();
            maskTexture = null;
        }
    }
}
