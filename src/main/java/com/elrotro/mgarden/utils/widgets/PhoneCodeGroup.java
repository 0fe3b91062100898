/*
 * Lays out a phone row with a background, a text field, a countdown label, a separator and a
 * send-code label, and handles requests for a verification code. Touching the send label runs an
 * optional callback, validates the stored phone string, records the send time and requests the
 * code through UserApi, showing a toast for each outcome. The send time is static, so all
 * instances share one countdown. updateCountdown rebuilds it from that time whenever the group
 * joins a stage, and leaving the stage clears the pending tick actions.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import net.mwplay.nativefont.NativeTextField;

public class PhoneCodeGroup extends Group {

    /**
     * Length of the resend lockout in seconds; it also caps the countdown value.
     */
    public static long countdownSeconds = 60;
    /**
     * 上次发送验证码的时间戳
     */
    public static long lastSendTime = System.currentTimeMillis() - countdownSeconds * 60 * 1000;

    TextureAtlas loginAtlas = AssetLoader.getInstance().get("login/img/login.atlas");

    public NativeTextField phoneField;
    NativeLabel countdownLabel;
    NativeLabel sendLabel;
    DisposableImage separator;

    /**
     * This is the number that the send action validates and submits; it is set by the constructor
     * and setPhone, not read from phoneField.
     */
    public String phone;
    Runnable clickCallback;

    public PhoneCodeGroup(TextureRegion background, TextField.TextFieldStyle style, String phone) {
        DisposableImage bg = new DisposableImage(background);
        setSize(bg.getWidth(), bg.getHeight());

        // 背景
        addActor(bg);
        // 手机号输入框
        phoneField = new NativeTextField("", style);
        phoneField.setAlignment(Align.center);
        phoneField.setSize(280, getHeight());
        // Children sit left to right in a fixed row of 20 + 280 + 18 + 60 + 12 + 2 + 12 + 220
        // pixels, each as tall as the group except the separator.
        phoneField.setPosition(20, 0);
        addActor(phoneField);
        // 倒计时文本
        countdownLabel = new NativeLabel("30s", (NativeFont) style.font, new Color(0x585858FF));
        countdownLabel.setAlignment(Align.center);
        countdownLabel.setSize(60, getHeight());
        countdownLabel.setVisible(false);
        countdownLabel.setX(phoneField.getX() + phoneField.getWidth() + 18);
        addActor(countdownLabel);
        // 分隔线
        separator = new DisposableImage(DisposableImage.createColorDrawable(new Color(0xFFAB0BFF), 2, (int) (getHeight() * 0.5f)));
        // The separator is half the group height and vertically centred, e.g. a height of 80 gives
        // a 40 px line at y 20.
        separator.setPosition(countdownLabel.getX() + countdownLabel.getWidth() + 12, (getHeight() - separator.getHeight()) / 2);
        addActor(separator);
        // 发送
        sendLabel = new NativeLabel("获取验证码", (NativeFont) style.font, new Color(0x585858FF));
        sendLabel.setWidth(220);
        sendLabel.setAlignment(Align.center);
        sendLabel.setHeight(getHeight());
        sendLabel.setX(separator.getX() + separator.getWidth() + 12);
        addActor(sendLabel);

        sendLabel.addListener(sendListener);

        this.phone = phone;
    }

    ClickListener sendListener = new ClickListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Lowering the red channel while pressed tints the label as touch feedback; returning
            // true keeps touchUp coming.
            event.getListenerActor().getColor().r = 0.8f;
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            event.getListenerActor().getColor().r = 1;
            // The callback runs before validation, so a callback that calls setPhone changes the
            // number checked below.
            if (clickCallback != null) clickCallback.run();

            // 检查手机号
            if (phone == null || phone.length() == 0) {
                Toast.show(getStage(), "手机号不为空");
                return;
            }

            // 检查手机号格式
            if (phone.length() < 11) {
                Toast.show(getStage(), "手机号格式错误");
                return;
            }

            Toast.show(getStage(), "发送验证码...");
            // The lockout starts as soon as the request is sent, whatever the server later
            // answers.
            lastSendTime = System.currentTimeMillis();
            updateCountdown();
            UserApi.getVerificationCode(phone, new NetClient.NetCallback<NetResult>(ActorUtils.showLoadingOn(sendLabel)) {
                @Override
                public void error(NetResult errorResponse) {
                    Toast.show(getStage(), errorResponse.getDescription());
                }

                @Override
                public void fail(NetResult failResponse) {
                    Toast.show(getStage(), failResponse.getDescription());
                }

                @Override
                public void failed(Throwable t) {
                    Toast.show(getStage(), "网络异常");
                }

                @Override
                public void success(NetResult successResponse) {
                    Toast.show(getStage(), "发送验证码成功");
                }
            });
        }
    };

    /**
     * 更新验证码倒计时状态
     */
    void updateCountdown() {
        // With less than a whole second left there is no tick to count, so sending is enabled.
        if (System.currentTimeMillis() + 1000 <= lastSendTime + countdownSeconds * 1000) {
            // Remaining whole seconds, rounded down and capped at countdownSeconds; e.g. 59.4 s
            // left gives a delta of 59.
            int delta = (int) Math.min((lastSendTime + countdownSeconds * 1000 - System.currentTimeMillis()) / 1000, countdownSeconds);
            // The current count lives in the label's user object, so each tick can read and
            // decrement it.
            countdownLabel.setUserObject(delta);
            countdownLabel.setVisible(true);
            countdownLabel.postText(delta + "s");
            sendLabel.getColor().a = 0.8f;
            sendLabel.setTouchable(Touchable.disabled);
            // Runs delta one-second ticks; with a delta of 59 the label shows 58s down to 0s, and
            // the tick that reaches 0 hides it and re-enables the send label.
            addAction(Actions.repeat(delta, Actions.sequence(Actions.delay(1), Actions.run(new Runnable() {
                @Override
                public void run() {
                    int newValue = (int) countdownLabel.getUserObject() - 1;
                    countdownLabel.postText(newValue + "s");

                    if (newValue > 0) {
                        countdownLabel.setUserObject(newValue);
                    } else {
                        sendLabel.getColor().a = 1;
                        sendLabel.setTouchable(Touchable.enabled);
                        countdownLabel.setVisible(false);
                    }
                }
            }))));
        } else {
            countdownLabel.setVisible(false);
            sendLabel.getColor().a = 1;
            sendLabel.setTouchable(Touchable.enabled);
        }
    }

    public void setCallback(Runnable clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Joining a stage restarts the display from the shared send time; leaving it drops the
        // tick actions so none run off-stage.
        if (stage != null) {
            updateCountdown();
        } else {
            clearActions();
        }
    }
}
