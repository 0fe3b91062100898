/*
 * Shows a full-screen coupon offer: a dim mask covers the stage, the coupon image loaded from a
 * local file is centred, and a close button sits on its top-right corner. Callers start the
 * entrance through addAction, which animates only the coupon image and reveals the close button
 * when it ends. Clicking the coupon posts a receive request once; each outcome shows a toast,
 * schedules the close, and in most branches opens a ReceiveResultPopup. A successful receive is
 * also recorded in preferences. dismiss fades the popup and removes it, and leaving the stage
 * disposes the textures the popup created.
 */
package com.elrotro.mgarden.popup;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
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
import com.elrotro.mgarden.data.ActivityResponse;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.Toast;

import java.util.HashMap;
import java.util.Map;

public class CouponPopup extends Group implements Disposable {
    ActivityResponse.CouponBean coupon;
    /**
     * Created from the coupon's local file in the constructor and disposed in dispose().
     */
    private Texture couponTexture;
    private DisposableImage couponImage;
    DisposableImage closeButton;
    /**
     * Built in setStage for the dim overlay and disposed in dispose().
     */
    Texture maskTexture;
    DisposableImage maskOverlay;
    /**
     * Once set, later dismiss calls do nothing, so the closing animation and removal are queued
     * only once.
     */
    private boolean closing;

    public CouponPopup(ActivityResponse.CouponBean coupon) {
        // The file must exist at the absolute path, and the texture is built with mipmaps in
        // RGBA8888.
        couponTexture = new Texture(Gdx.files.absolute(coupon.getLocalImgPath()), Pixmap.Format.RGBA8888, true);
        couponImage = new DisposableImage(couponTexture);
        couponImage.setOrigin(Align.center);
        setOrigin(Align.center);
        closeButton = new DisposableImage("main/imgs/ad_close.png");
        // The button starts at 60% opacity and cannot be touched until the entrance sequence
        // reaches its run step.
        closeButton.getColor().a = 0.6f;
        closeButton.setTouchable(Touchable.disabled);
        this.coupon = coupon;
    }

    /**
     * maskOverlay exists only after setStage, so a call before staging throws, and the catch
     * prints the error instead of passing it on.
     */
    void dismiss() {
        try {
            if (!closing) {
                closing = true;
                closeButton.setVisible(false);
                maskOverlay.addAction(Actions.fadeOut(0.5f));
                // The coupon fades and shrinks to scale 0 over 0.5s in parallel, then remove()
                // takes the whole group off the stage, which leads to setStage(null) and
                // dispose().
                couponImage.addAction(Actions.sequence(Actions.parallel(
                        Actions.fadeOut(0.5f),
                        Actions.scaleTo(0, 0, 0.5f)),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                remove();
                            }
                        })));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the action to the group itself through super.addAction, bypassing the override below,
     * so delayed callbacks do not reset the coupon image.
     */
    public void addImmediateAction(Action action, boolean immediate) {
        super.addAction(action);
    }

    /**
     * Every action passed in is treated as the entrance: the coupon is reset to scale 0 and alpha
     * 0.3, the action runs on the coupon image, and the close button appears afterwards. For
     * example, Actions.scaleTo(1, 1, 0.3f) grows the coupon from nothing.
     */
    @Override
    public void addAction(Action action) {
        couponImage.setScale(0);
        couponImage.getColor().a = 0.3f;
        couponImage.addAction(Actions.sequence(action,
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setTouchable(Touchable.enabled);
                        closeButton.setVisible(true);
                    }
                })));
        // This hides the button until the run step at the end of the sequence shows it.
        closeButton.setVisible(false);
    }

    /**
     * Shared by every result branch to close the popup through dismiss.
     */
    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            CouponPopup.this.dismiss();
        }
    };

    /**
     * Attached to the coupon image in setStage.
     */
    public ClickListener receiveListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // The listener removes itself on the first click, so further clicks send no second
            // request.
            couponImage.removeListener(this);

            // A coupon id of -1 sends no request and only schedules the close.
            if(coupon != null && -1 != coupon.getCoupon_id()) {
                Toast.show(getStage(), "领取中...");
                Map<String, String> params = new HashMap<>();
                params.put("uid", coupon.getUid());
                params.put("token", UserInfo.get().getToken());
                params.put("couponId", coupon.getCoupon_id() + "");
                NetClient.doPost("myt_activity/couponAction_receiveCoupon.do", params,
                        new NetClient.NetCallback<NetResult>(ActorUtils.showLoadingOn(couponImage)) {
                            @Override
                            public void success(NetResult result) {
                                Toast.show(getStage(), "领取成功");
                                Preferences preferences = AppPreferences.getPreferences();
                                coupon.setIsGet(1);
                                // The key joins uid and id as strings, so uid "u7" and id 12 give
                                // the key "u712"; the value is the coupon's JSON with isGet set to
                                // 1.
                                preferences.putString(coupon.getUid() + coupon.getId(), JSONObject.toJSONString(coupon));
                                preferences.flush();
                                // Both actions wait 0.3s and the close is queued first, so dismiss
                                // starts its 0.5s fade in the same frame before the result popup
                                // is built, while the group is still staged.
                                addImmediateAction(Actions.delay(0.3f, Actions.run(closeRunnable)), true);
                                addImmediateAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ReceiveResultPopup((BaseStage) getStage(), "main/imgs/ic_receive_success.png", new Runnable() {
                                            @Override
                                            public void run() {
                                                StorageManager.getInstance().getPlatform().openCoupon(Gdx.app);
                                            }
                                        });
                                    }
                                })), true);
                            }

                            @Override
                            public void fail(NetResult result) {
                                // the server reports an already received coupon as a failure
                                if(result.getDescription() != null && result.getDescription().equalsIgnoreCase("您已经领取过该奖励！")) {
                                    Toast.show(getStage(), "领取成功");
                                    Preferences preferences = AppPreferences.getPreferences();
                                    coupon.setIsGet(1);
                                    preferences.putString(coupon.getUid() + coupon.getId(), JSONObject.toJSONString(coupon));
                                    preferences.flush();
                                    addImmediateAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            new ReceiveResultPopup((BaseStage) getStage(), "main/imgs/ic_receive_success.png", new Runnable() {
                                                @Override
                                                public void run() {
                                                    StorageManager.getInstance().getPlatform().openCoupon(Gdx.app);
                                                    // This branch also pauses the stage, if it is a
                                                    // BaseStage, after the coupon view is opened.
                                                    if(getStage() != null && getStage() instanceof BaseStage) {
                                                        ((BaseStage)getStage()).setPaused(true);
                                                    }
                                                }
                                            });
                                        }
                                    })), true);
                                } else {
                                    Toast.show(getStage(), "领取失败:" + result.getDescription());
                                    addImmediateAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            new ReceiveResultPopup((BaseStage) getStage(), "main/imgs/ic_receive_fail.png", new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            });
                                        }
                                    })), true);
                                }
                                // This runs for both fail branches and is queued after the result
                                // popup, so the popup is built first within the same frame.
                                addImmediateAction(Actions.delay(0.3f, Actions.run(closeRunnable)), true);
                            }

                            // A thrown failure, a server error and a cancellation are all handled
                            // the same way: a failure toast, a close after 0.3s, and the failure
                            // result popup.
                            @Override
                            public void failed(Throwable t) {
                                Toast.show(getStage(), "领取失败");
                                addImmediateAction(Actions.delay(0.3f, Actions.run(closeRunnable)), true);
                                addImmediateAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ReceiveResultPopup((BaseStage) getStage(), "main/imgs/ic_receive_fail.png", new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        });
                                    }
                                })), true);
                            }

                            @Override
                            public void error(NetResult result) {
                                Toast.show(getStage(), "领取失败");
                                addImmediateAction(Actions.delay(0.3f, Actions.run(closeRunnable)), true);
                                addImmediateAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ReceiveResultPopup((BaseStage) getStage(), "main/imgs/ic_receive_fail.png", new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        });
                                    }
                                })), true);
                            }

                            @Override
                            public void cancelled() {
                                Toast.show(getStage(), "领取失败");
                                addImmediateAction(Actions.delay(0.3f, Actions.run(closeRunnable)), true);
                                addImmediateAction(Actions.delay(0.3f, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ReceiveResultPopup((BaseStage) getStage(), "main/imgs/ic_receive_fail.png", new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        });
                                    }
                                })), true);
                            }
                        });
            } else {
                addImmediateAction(Actions.delay(0.3f, Actions.run(closeRunnable)), true);
            }
        }
    };

    /**
     * clear() detaches the children and listeners; the popup then disposes only the textures it
     * created itself. This runs when the popup leaves its stage.
     */
    @Override
    public void dispose() {
        clear();
        if (couponTexture != null) {
            couponTexture.dispose();
        }
        if (maskTexture != null) {
            maskTexture.dispose();
        }
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            // The group fills the stage, so the mask sized from it covers the whole screen.
            setSize(stage.getWidth(), stage.getHeight());

            if (stage instanceof BaseStage) {
                // The width between the insets caps the coupon, which keeps its aspect ratio; for
                // example, insets at 40 and 840 give 800, so a 1000x500 image becomes 700x350.
                float availableWidth = ((BaseStage) stage).getRightInset() - ((BaseStage) stage).getLeftInset();
                if (couponImage.getWidth() >= availableWidth) {
                    couponImage.setSize(availableWidth - 100, (availableWidth - 100) * couponImage.getHeight() / couponImage.getWidth());
                }
                if (couponImage.getHeight() >= getHeight()) {
                    // Then fits the height to 100 px under the group height, e.g. 900x600 in a
                    // 600-high stage becomes 750x500, whatever the width did.
                    couponImage.setSize(couponImage.getWidth() * (getHeight() - 100) / couponImage.getHeight(), getHeight() - 100);
                }
            }

            // The 3x3 pixmap becomes a nine-patch with 1-pixel borders, so its centre stretches
            // across the whole group; Color(0x88) is read as RGBA8888, which gives black at alpha
            // 136/255.
            Pixmap maskPixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
            maskPixmap.setColor(new Color(0x88));
            maskPixmap.fill();
            maskTexture = new Texture(maskPixmap);
            maskOverlay = new DisposableImage(new NinePatchDrawable(new NinePatch(maskTexture, 1, 1, 1, 1)));
            // The texture already holds the pixel data, so the pixmap can be freed at once.
            maskPixmap.dispose();
            maskOverlay.setSize(getWidth(), getHeight());
            // The mask is added first so the coupon and the close button draw above it.
            addActor(maskOverlay);

            // swallows clicks so they do not reach the actors below the mask
            maskOverlay.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                }
            });

            couponImage.setPosition((stage.getWidth() - couponImage.getWidth()) / 2, (stage.getHeight() - couponImage.getHeight()) / 2);
            addActor(couponImage);
            // The close button's centre lands on the coupon's top-right corner.
            closeButton.setPosition(
                    couponImage.getX() + couponImage.getWidth() - closeButton.getWidth() / 2,
                    couponImage.getY() + couponImage.getHeight() - closeButton.getHeight() / 2);
            addActor(closeButton);
            closeButton.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 1.0f;
                    dismiss();
                }
            });
            couponImage.addListener(receiveListener);
        } else {
            dispose();
        }
    }
}
