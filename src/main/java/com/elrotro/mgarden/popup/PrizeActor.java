/*
 * Shows a full-screen prize popup made of a dimming mask, the prize image loaded from its saved
 * local file, and a close button on the image's top-right corner. setStage lays out and wires
 * these parts when the group joins a stage, and disposes the textures when it leaves. An action
 * passed to addAction plays on the image, after which the close button appears. Tapping the mask
 * or close button hides the popup. Tapping the image logs a click, opens the prize URL, and hides
 * the popup shortly after.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.storage.StorageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 奖品弹窗
 */
public class PrizeActor extends Group implements Disposable {
    DisposableImage maskActor;
    Texture maskTexture;
    private Texture prizeTexture;
    private DisposableImage prizeImage;
    DisposableImage closeButton;
    PrizeBean prizeInfo;

    public PrizeActor(PrizeBean prizeInfo) {
        // Reads the prize picture, with mipmaps, from its saved absolute path; the texture belongs
        // to this group and is freed in dispose.
        prizeTexture = new Texture(Gdx.files.absolute(prizeInfo.getSaveImgPath()), Pixmap.Format.RGBA8888, true);

        prizeImage = new DisposableImage(prizeTexture);
        // Centered origins make hide's scale-to-zero collapse the image toward its centre.
        prizeImage.setOrigin(Align.center);
        setOrigin(Align.center);
        closeButton = new DisposableImage("main/imgs/ad_close.png");
        closeButton.getColor().a = .6f;
        // The close button stays untouchable until the action given to addAction has run on the
        // image.
        closeButton.setTouchable(Touchable.disabled);
        this.prizeInfo = prizeInfo;

    }

    /**
     * Guards hide so only the first call starts the fade-out; later mask taps, close taps or the
     * delayed hide do nothing.
     */
    private boolean hidden;

    void hide() {
        try {
            // Clears pending group actions, including a delayed hide queued by an image tap,
            // before fading.
            clearActions();
            //退出所有操作
            if (!hidden) {
                hidden = true;
                closeButton.setVisible(false);
                maskActor.addAction(Actions.fadeOut(.5f));
                prizeImage.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(.5f), Actions.scaleTo(0, 0, .5f)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // Taking the group off its parent makes scene2d call setStage with null,
                        // which disposes the textures.
                        remove();
                    }
                })));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Added to the image in setStage. The first tap removes the listener so the URL cannot open
     * twice, then queues hide for 0.3 seconds later. The hide is queued even when the prize has no
     * URL.
     */
    public ClickListener clickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            prizeImage.removeListener(this);
            clearActions();
            // addDismissAction adds the delay to the group directly, skipping the addAction
            // override that would restart the image's intro.
            addDismissAction(Actions.delay(.3f, Actions.run(hideRunnable)), true);
            if (prizeInfo == null || prizeInfo.getUrl() == null || prizeInfo.getUrl().length() == 0) {//获取不到跳转链接，直接取消操作
                return;
            }
            Map<String, String> map = new HashMap<>();
            // The ad_id entry holds the prize URL itself, alongside the click time in
            // milliseconds.
            map.put("ad_id", prizeInfo.getUrl());
            map.put("time", System.currentTimeMillis() + "");
            StorageManager.getInstance().getPlatform().trackEvent(Gdx.app, "ad_click_event", map);
            // Open modes 0 and 2 go through the platform's openUrl, and every other mode opens the
            // external browser. Either way a BaseStage is paused.
            if (prizeInfo.getOpenMode() == 0 || 2 == prizeInfo.getOpenMode()) {
                StorageManager.getInstance().getPlatform().openUrl(Gdx.app, prizeInfo.getUrl());
                if (getStage() != null && getStage() instanceof BaseStage)
                    ((BaseStage) getStage()).setPaused(true);
            } else {
                StorageManager.getInstance().getPlatform().openUrlInBrowser(prizeInfo.getUrl());
                if (getStage() != null && getStage() instanceof BaseStage)
                    ((BaseStage) getStage()).setPaused(true);
            }
        }
    };

    public void addDismissAction(Action action, boolean finish) {
        super.addAction(action);
    }

    /**
     * Any action added to this group is redirected to the image. The image restarts from scale 0
     * at 30% opacity, and the close button is shown and made touchable only after the action
     * completes.
     */
    @Override
    public void addAction(Action action) {
        prizeImage.setScale(0);
        prizeImage.getColor().a = .3f;
        prizeImage.addAction(Actions.sequence(action, Actions.run(new Runnable() {
            @Override
            public void run() {
                closeButton.setTouchable(Touchable.enabled);
                closeButton.setVisible(true);
            }
        })));
        closeButton.setVisible(false);

    }

    @Override
    public void dispose() {
        // Removes children and listeners, then frees the prize and mask textures this group
        // created.
        clear();
        if (prizeTexture != null)
            prizeTexture.dispose();
        if (maskTexture != null) {
            maskTexture.dispose();
        }
    }

    /**
     * scene2d calls this with the stage on add and with null on removal.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setSize(stage.getWidth(), stage.getHeight());
            if (stage instanceof BaseStage) {
                float width = ((BaseStage) stage).getRightInset() - ((BaseStage) stage).getLeftInset();
                // Shrinks while keeping the aspect ratio: to 100 below the inset width if too wide,
                // then, if too tall, to 100 below the height. For example, insets 1000 apart, image
                // 1200x600 and height 400 give 900x450 and then 600x300.
                if (prizeImage.getWidth() >= width) {
                    prizeImage.setSize(width - 100, (width - 100) * prizeImage.getHeight() / prizeImage.getWidth());
                }
                // This height test runs whether or not the width was reduced, so a narrow but tall
                // image is still brought to 100 below the group height.
                if (prizeImage.getHeight() >= getHeight()) {
                    prizeImage.setSize(prizeImage.getWidth() * (getHeight() - 100) / prizeImage.getHeight(), getHeight() - 100);
                }
            }


            // The mask is a small filled pixmap wrapped in a nine-patch so it stretches to the
            // stage size. Only the pixmap is freed here; the texture lives until dispose.
            Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
            pixmap.setColor(new Color(136));
            pixmap.fill();
            maskTexture = new Texture(pixmap);
            maskActor = new DisposableImage(new NinePatchDrawable(new NinePatch(maskTexture, 1, 1, 1, 1)));
            pixmap.dispose();

            maskActor.setSize(getWidth(), getHeight());
            addActor(maskActor);
            maskActor.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    hide();
                }
            });

            // Centering uses the size after any shrinking above, so it must come after that step.
            prizeImage.setPosition((stage.getWidth() - prizeImage.getWidth()) / 2, (stage.getHeight() - prizeImage.getHeight()) / 2);
            addActor(prizeImage);

            // The close button's centre sits on the image's top-right corner.
            closeButton.setPosition(prizeImage.getX() + prizeImage.getWidth() - closeButton.getWidth() / 2, prizeImage.getY() + prizeImage.getHeight() - closeButton.getHeight() / 2);
            addActor(closeButton);

            closeButton.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Darkens the red channel while held and restores it on release. Any release
                    // of a touch begun on the button hides the popup.
                    event.getListenerActor().getColor().r = .8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 1;
                    hide();
                }
            });

            prizeImage.addListener(clickListener);
        } else {
            // Removal from the stage releases the textures here.
            dispose();
        }
    }


}
