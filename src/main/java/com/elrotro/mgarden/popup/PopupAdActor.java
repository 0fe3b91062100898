/*
 * Shows a full-screen popup ad made of a dimming mask, the ad image loaded from a local file, and
 * a close button on the image's top-right corner. The constructor only loads the texture and
 * prepares the image and button. setStage builds the mask, lays everything out and wires the
 * listeners when the group joins a stage, and disposes the textures when it leaves. An action
 * given to addAction plays on the image and then reveals the close button. Tapping the mask or
 * close button calls hide, which fades and shrinks the popup before removing it; tapping the image
 * also logs a click and opens the ad's URL.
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
import com.elrotro.mgarden.data.PopupADResponse;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.storage.StorageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 弹出式广告
 */
public class PopupAdActor extends Group implements Disposable {
    DisposableImage maskActor;
    Texture maskTexture;
    private Texture adTexture;
    private DisposableImage adImage;
    DisposableImage closeButton;
    PopupADResponse.PopupADInfo adInfo;

    public PopupAdActor(PopupADResponse.PopupADInfo adInfo) {
        // Loads the ad picture, with mipmaps, from the absolute path of its local copy; this group
        // owns the texture and frees it in dispose.
        adTexture = new Texture(Gdx.files.absolute(adInfo.getLocalPath()), Pixmap.Format.RGBA8888, true);

        adImage = new DisposableImage(adTexture);
        // Centering both origins makes the scale-to-zero in hide shrink the image toward its
        // middle.
        adImage.setOrigin(Align.center);
        setOrigin(Align.center);
        closeButton = new DisposableImage("main/imgs/ad_close.png");
        closeButton.getColor().a = .6f;
        // The close button ignores touches until the action given to addAction has finished on the
        // image.
        closeButton.setTouchable(Touchable.disabled);
        this.adInfo = adInfo;

    }

    /**
     * Set by the first hide call, so a later tap on the mask or close button, or the delayed hide
     * after an image click, does not start a second fade-out.
     */
    private boolean hidden;

    void hide() {
        try {
            // Drops pending group actions, such as the delayed hide scheduled by an image click,
            // before the fade begins.
            clearActions();
            //退出所有操作
            if (!hidden) {
                hidden = true;
                closeButton.setVisible(false);
                maskActor.addAction(Actions.fadeOut(.5f));
                adImage.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(.5f), Actions.scaleTo(0, 0, .5f)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the group from its parent makes scene2d call setStage with
                        // null, which disposes the textures.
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
     * Attached to the image in setStage. On the first tap it detaches itself so the link cannot
     * open twice, then schedules hide 0.3 seconds later; the hide is scheduled even when there is
     * no link to open.
     */
    public ClickListener clickListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            adImage.removeListener(this);
            clearActions();
            // addDismissAction puts the delay on the group itself, so it bypasses the addAction
            // override that would replay the image's intro.
            addDismissAction(Actions.delay(.3f, Actions.run(hideRunnable)), true);
            if (adInfo == null || adInfo.getAd_url() == null || adInfo.getAd_url().length() == 0) {//获取不到跳转链接，直接取消操作
                return;
            }
            Map<String, String> map = new HashMap<>();
            // The tracked event carries the ad id and the click time in milliseconds.
            map.put("ad_id", adInfo.getId() + "");
            map.put("time", System.currentTimeMillis() + "");
            StorageManager.getInstance().getPlatform().trackEvent(Gdx.app, "ad_click_event", map);
            // Open mode 0 opens the link through the platform's openUrl, and any other mode sends
            // it to the external browser; in both cases a BaseStage is paused.
            if (adInfo.getOpen_mode() == 0) {
                StorageManager.getInstance().getPlatform().openUrl(Gdx.app, adInfo.getAd_url());
                if (getStage() != null && getStage() instanceof BaseStage)
                    ((BaseStage) getStage()).setPaused(true);
            } else {
                StorageManager.getInstance().getPlatform().openUrlInBrowser(adInfo.getAd_url());
                if (getStage() != null && getStage() instanceof BaseStage)
                    ((BaseStage) getStage()).setPaused(true);
            }
        }
    };

    public void addDismissAction(Action action, boolean finish) {
        super.addAction(action);
    }

    /**
     * Every action added to this group runs on the image instead. The image is reset to scale 0
     * and 30% opacity, the action plays, and only then does the close button become visible and
     * touchable.
     */
    @Override
    public void addAction(Action action) {
        adImage.setScale(0);
        adImage.getColor().a = .3f;
        adImage.addAction(Actions.sequence(action, Actions.run(new Runnable() {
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
        // clear removes the children and listeners before the two textures owned by this group are
        // freed.
        clear();
        if (adTexture != null)
            adTexture.dispose();
        if (maskTexture != null) {
            maskTexture.dispose();
        }
    }

    /**
     * scene2d calls this with the stage when the group is added, and with null when it is removed.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            setSize(stage.getWidth(), stage.getHeight());
            if (stage instanceof BaseStage) {
                // The usable width is the gap between the BaseStage's insets. An image at least
                // that wide is shrunk, keeping its aspect ratio, to 100 below it. Only in that
                // case is it also shrunk to 100 below the group height if still too tall. For
                // example, insets 1000 apart, a 1200x600 image and height 400 give 900x450 and
                // then 600x300. An image narrower than the gap keeps its size.
                float width = ((BaseStage) stage).getRightInset() - ((BaseStage) stage).getLeftInset();
                if (adImage.getWidth() >= width) {
                    adImage.setSize(width - 100, (width - 100) * adImage.getHeight() / adImage.getWidth());
                    if (adImage.getHeight() >= getHeight()) {
                        adImage.setSize(adImage.getWidth() * (getHeight() - 100) / adImage.getHeight(), getHeight() - 100);
                    }
                }
            }


            // A tiny filled pixmap becomes a nine-patch so the mask can stretch over the whole
            // stage. The pixmap is freed once uploaded, while the texture is kept until dispose.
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

            // Centers the image using its possibly reduced size, so this must follow the resizing
            // above.
            adImage.setPosition((stage.getWidth() - adImage.getWidth()) / 2, (stage.getHeight() - adImage.getHeight()) / 2);
            addActor(adImage);

            // Puts the close button's centre on the image's top-right corner.
            closeButton.setPosition(adImage.getX() + adImage.getWidth() - closeButton.getWidth() / 2, adImage.getY() + adImage.getHeight() - closeButton.getHeight() / 2);
            addActor(closeButton);

            closeButton.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Dims the red channel while pressed and restores it on release. The popup
                    // hides on any release of a touch that began on the button.
                    event.getListenerActor().getColor().r = .8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 1;
                    hide();
                }
            });

            adImage.addListener(clickListener);
        } else {
            // A null stage means the group was removed, so its textures are released here.
            dispose();
        }
    }


}
