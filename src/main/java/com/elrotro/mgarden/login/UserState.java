/*
 * Runs the login screen: it loads the login assets, builds a layered garden scene with looping
 * animations and drifting clouds, and slides the login, register, account, verify-code,
 * reset-password and bind-phone panels in and out over a dimming mask. A stored non-empty token
 * skips straight to the home stage. Otherwise a click on the animated button opens either a panel
 * or the H5 login page URL through the platform. Login results arrive as JSON strings through
 * LoginNotifier, which this stage observes from construction until dispose. A successful result
 * sets UserInfo, hands over to the home stage and then disposes this stage.
 */
package com.elrotro.mgarden.login;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.app.AppContext;
import com.elrotro.mgarden.ui.dialog.MessageDialog;
import com.elrotro.mgarden.utils.PackageHandlerFactory;
import com.elrotro.mgarden.utils.data.BackgroundTasks;
import com.elrotro.mgarden.utils.data.RewardManager;
import com.elrotro.mgarden.utils.data.GamePrefs;
import com.elrotro.mgarden.utils.data.ProgressManager;
import com.elrotro.mgarden.utils.widget.AnimActor;
import com.elrotro.mgarden.utils.widget.AnimWidget;
import com.elrotro.mgarden.utils.widget.GardenStage;
import com.elrotro.mgarden.utils.widget.ImageWidget;
import com.elrotro.mgarden.utils.widget.PopupHelper;
import com.elrotro.mgarden.utils.platform.AppConfig;
import com.elrotro.mgarden.utils.netutils.LoginApi;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;

import java.util.Observable;
import java.util.Observer;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveToAligned;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * A stage and an observer at once: it registers itself with LoginNotifier in the constructor, and
 * the platform's H5 flow or panels feed results back through update.
 */
public class UserState extends GardenStage implements Disposable, Observer {
    private AnimActor loginButton;
    private ImageWidget maskImage;
    private ImageWidget rooterImage;
    private ImageWidget cloudImage;
    private ImageWidget cloudImage2;

    RegisterPanel registerPanel;
    LoginPanel loginPanel;
    AccountLoginPanel accountLoginPanel;
    VerifyCodePanel verifyCodePanel;
    ResetPasswordPanel resetPasswordPanel;
    BindPhonePanel bindPhonePanel;

    /**
     * Most recently shown or switched-in popup, used by onBack to decide whether Back closes a
     * panel or leaves the stage.
     */
    Group currentPopup;

    private AnimWidget maskotAnim;
    private AnimWidget catAnim;
    private AnimWidget bearAnim;
    private AnimWidget rabbitAnim;
    private AnimWidget foxAnim;
    private AnimWidget dcAnim;
    /**
     * Guards dispose so that a second call, for example from a transition callback after the stage
     * was already disposed, does nothing; also stops onLoginResult from starting a second
     * transition.
     */
    boolean disposed;
    private ImageWidget skyImage;
    private ImageWidget groundImage;
    private AnimWidget cao1Anim;
    private AnimWidget cao2Anim;
    private AnimWidget cao3Anim;
    private AnimWidget cao4Anim;
    private AnimWidget shu1Anim;

    /**
     * Set through setKicked before create and show run, since both read it to open the account
     * panel and show the other-device warning.
     */
    private boolean kicked;
    /**
     * Cloud drift in stage units per second; at 60 frames per second each cloud moves about 0.67
     * units per frame.
     */
    private float scrollSpeed = 40f;

    /**
     * Seconds since the stage began acting, or -1 once the platform has been told the stage is
     * ready.
     */
    float elapsed = 0f;

    public UserState() {
        // The light-assets branch loads the animation group and a fixed list of images one by one;
        // the other branch loads the whole login group. dispose uses the same platform check to
        // choose how to unload.
        if (AppConfig.getInstance().getPlatform().useLightAssets()) {
            assets.loadAll(R.login.anim.class);
            assets.loadFile("login/img/cloud.png");
            assets.loadFile("login/img/ground.png");
            assets.loadFile("login/img/login.atlas");
            assets.loadFile("login/img/rooter.png");
            assets.loadFile("login/img/sky.png");
            assets.loadFile("login/img/ic_login.png");
            assets.loadFile("login/img/ic_login_weixin.png");
            assets.loadFile("login/img/ic_register.png");
            assets.loadFile("login/img/ic_enter.png");
        } else {
            assets.loadAll(R.login.class);
        }
        // Registered here and removed only in dispose, so a stage that is built but never disposed
        // keeps receiving login results.
        LoginNotifier.getInstance().addObserver(this);
    }

    public void setKicked(boolean kicked) {
        this.kicked = kicked;
    }

    @Override
    public void create() {
        skyImage = new ImageWidget("login/img/sky.png");
        groundImage = new ImageWidget("login/img/ground.png");
        rooterImage = new ImageWidget("login/img/rooter.png");
        cloudImage = new ImageWidget("login/img/cloud.png");
        cloudImage2 = new ImageWidget("login/img/cloud.png");


        dcAnim = new AnimWidget("login/anim/dc.json");

        // Sky is pinned by its top-left corner to the stage top. One cloud starts centred on the
        // left edge and the other on the right edge, 20 units higher, so they scroll in offset.
        skyImage.setPosition(0, getHeight(), Align.topLeft);
        rooterImage.setPosition(254, 137);
        cloudImage.setPosition(0, getHeight() - 25, Align.top);
        cloudImage2.setPosition(getWidth(), getHeight() - 5, Align.top);

        dcAnim.setPosition(1032, 402);

        cao1Anim = new AnimWidget("login/anim/cao1.json");
        cao2Anim = new AnimWidget("login/anim/cao2.json");
        cao3Anim = new AnimWidget("login/anim/cao3.json");
        cao4Anim = new AnimWidget("login/anim/cao4.json");
        shu1Anim = new AnimWidget("login/anim/shu1.json");

        cao1Anim.setPosition(242, 400);
        cao2Anim.setPosition(1188, 405);
        cao3Anim.setPosition(360, 385);
        cao4Anim.setPosition(65, 333);
        shu1Anim.setPosition(745, 368);

        catAnim = new AnimWidget("login/anim/maogou.json");
        bearAnim = new AnimWidget("login/anim/xiong1.json");
        rabbitAnim = new AnimWidget("login/anim/tuzi_22052.json");
        foxAnim = new AnimWidget("login/anim/huli_22052.json");

        catAnim.setPosition(713, 401);
        bearAnim.setPosition(503, 258);
        rabbitAnim.setPosition(408, 115);
        foxAnim.setPosition(960, 110);

        rabbitAnim.play("idle1", true);


        // Only that package on iOS uses the alternative mascot, at half scale and placed 150 units
        // higher than the default one.
        if (AppConfig.getInstance().getPlatform().getPackageName().equals("com.elrotro.appstore.rz") && Gdx.app.getType() == Application.ApplicationType.iOS) {
            maskotAnim = new AnimWidget("login/anim/myrz.json");
            maskotAnim.setScale(0.5f, 0.5f);
            maskotAnim.setPosition(getWidth() * 0.5f, (getHeight() - 180));
        } else {
            maskotAnim = new AnimWidget("login/anim/maitian052.json");
            maskotAnim.setPosition(getWidth() * 0.5f, (getHeight() - 330));
        }

        loginButton = new AnimActor("login/anim/anniu1052.json");
        loginButton.reset();
        loginButton.reset();
        loginButton.play("idle", true);
        loginButton.setPosition(getWidth() * 0.5f, 100, Align.bottom);


        // Actors are drawn in the order added, so sky and clouds sit at the back, ground covers
        // the rear grass and the dc animation, and the mascot and login button are drawn over
        // everything else.
        addActors(skyImage, cloudImage, cloudImage2,
                cao1Anim, cao2Anim,
                dcAnim, groundImage, cao3Anim, cao4Anim, shu1Anim, rooterImage,
                catAnim, bearAnim, rabbitAnim, foxAnim, maskotAnim, loginButton);

        // The rabbit is absent here because it was already started on its own idle1 loop above.
        idleAll(dcAnim, cao1Anim, cao2Anim, cao3Anim, cao4Anim, shu1Anim,
                catAnim, bearAnim, foxAnim, maskotAnim);

        loginPanel = new LoginPanel(this);
        registerPanel = new RegisterPanel(this);
        accountLoginPanel = new AccountLoginPanel(this);
        // Created with an empty string; the panel is built once here and reused by the popup
        // methods.
        verifyCodePanel = new VerifyCodePanel(this, "");
        resetPasswordPanel = new ResetPasswordPanel(this);
        bindPhonePanel = new BindPhonePanel(this);

        // Below a UI scale of 0.8 each panel is shrunk about its centre so it still fits the
        // screen; at 0.8 or above the panels stay at scale 1.
        if (getUiScale() < 0.8f) {
            loginPanel.setOrigin(Align.center);
            loginPanel.setScale(getUiScale());

            registerPanel.setOrigin(Align.center);
            registerPanel.setScale(getUiScale());

            accountLoginPanel.setOrigin(Align.center);
            accountLoginPanel.setScale(getUiScale());

            verifyCodePanel.setOrigin(Align.center);
            verifyCodePanel.setScale(getUiScale());

            resetPasswordPanel.setOrigin(Align.center);
            resetPasswordPanel.setScale(getUiScale());

            bindPhonePanel.setOrigin(Align.center);
            bindPhonePanel.setScale(getUiScale());
        }

        addLoginClickListener();


        // review builds on iOS sign in with a fixed test account
        if (Gdx.app.getType() == Application.ApplicationType.iOS && ProgressManager.getInstance().isReviewMode()) {
            // UserInfo is filled with a token and uid before the request returns, so the token
            // check below already sees a non-empty token and moves to the home stage without
            // waiting for the network.
            UserInfo.init(new UserInfo());
            UserInfo.get().setToken("REVIEW_TOKEN_PLACEHOLDER");
            UserInfo.get().setUid("100000018");
            ProgressManager.getInstance().setReviewMode(true);

            Gdx.app.log("loginStage", "审核登录");

            // On success the callback replaces UserInfo with the server's token and uid, saves it
            // through the platform and stores the channel values. Failures are ignored, leaving
            // the preset values in place.
            LoginApi.login("10000000000", "REVIEW_PASSWORD_PLACEHOLDER", new NetClient.NetCallback() {
                @Override
                public void success(NetResult result) {
                    onLoginSuccess((UserResult.LoginResult) result);
                }

                public void onLoginSuccess(UserResult.LoginResult result) {
                    Gdx.app.log("loginStage", "审核登录成功");

                    UserInfo.init(new UserInfo());
                    UserInfo.get().setToken(result.getInfo().getToken());
                    UserInfo.get().setUid(result.getInfo().getUid());

                    AppConfig.getInstance().getPlatform().saveUserInfo(UserInfo.get());
                    AppConfig.getInstance().getPlatform().setChannelInfo(result.getCh(), result.getCls());
                }

                @Override
                public void fail(NetResult result) {
                }
            });
        }


        // A non-empty stored token means the user is already signed in: the home stage is created,
        // placed in the overlay, and the transition's end callback disposes any pending screen.
        if (UserInfo.get() != null && UserInfo.get().getToken() != null && UserInfo.get().getToken().length() > 0) {
            AppContext.getInstance().loadingView = PackageHandlerFactory.createHomeStage(AppConfig.getInstance().getPlatform().getPackageName());
            AppContext.getInstance().overlay.setContent(AppContext.getInstance().loadingView);
            PopupHelper.transition(AppContext.getInstance().getStage(), AppContext.getInstance().overlay, new Runnable() {
                @Override
                public void run() {
                    if (AppContext.getInstance().pendingScreen != null) {
                        AppContext.getInstance().pendingScreen.dispose();
                        AppContext.getInstance().pendingScreen = null;
                    }
                }
            });

        } else if (AppContext.getInstance().getStage() == AppContext.getInstance().pendingScreen) {
            PopupHelper.transition(AppContext.getInstance().getStage(), this, new Runnable() {
                @Override
                public void run() {
                    if (AppContext.getInstance().pendingScreen != null) {
                        AppContext.getInstance().pendingScreen.dispose();
                        AppContext.getInstance().pendingScreen = null;
                    }
                }
            });
        }

        // For non-H5 logins a kicked user is taken straight to the account panel.
        if (kicked && !AppConfig.getInstance().getPlatform().isH5Login(Gdx.app)) {
            showPopup(accountLoginPanel);
        }

        // Exceptions thrown by the platform hook are swallowed so a platform error cannot stop the
        // login screen from finishing create.
        try {
            AppConfig.getInstance().getPlatform().onLoginStageCreated(Gdx.app);
        } catch (Exception e) {
        }
    }

    @Override
    public void show() {
        super.show();

        // The application's screen list is cleared whenever the login stage is shown, so earlier
        // screens are no longer kept there.
        if (Gdx.app != null) {
            ApplicationListener l = Gdx.app.getApplicationListener();
            if (l != null && l instanceof AppContext) {
                ((AppContext) l).getScreens().clear();
            }
        }
        if (!AppConfig.getInstance().getPlatform().isH5Login(Gdx.app)) {
            // Only for non-H5 logins: a kicked user sees a warning that the account was signed in
            // on another device, then the account panel. Otherwise the account panel opens when a
            // non-empty phone number is saved in preferences.
            if (kicked) {
                new MessageDialog().setMessage(
                        "您的账号在其他设备登录，如非您本人所为，\n\n可能密码已经泄露，请及时修改密码").build().show(this, null, null);
                if (accountLoginPanel != null) {
                    showPopup(accountLoginPanel);
                }
            } else if (GamePrefs.getInstance().prefs.getString("phone", null) != null
                    && GamePrefs.getInstance().prefs.getString("phone", null).length() != 0) {
                if (accountLoginPanel != null) {
                    showPopup(accountLoginPanel);
                }
            }
        }

        playMusic("music/bgm/bgm_login.mp3", true, 1f, 1f);

        // Any loading view still held in AppContext is disposed once the login stage is showing,
        // so it is not kept alive behind it.
        if (AppContext.getInstance().loadingView != null) {
            AppContext.getInstance().loadingView.dispose();
            AppContext.getInstance().loadingView = null;
        }

    }

    private void addLoginClickListener() {

        ClickListener listener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The login button either opens the H5 page or slides in the login panel,
                // depending on the platform.
                if (AppConfig.getInstance().getPlatform().isH5Login(Gdx.app)) {
                    openH5Login();
                } else {
                    showPopup(loginPanel);
                }
            }
        };
        loginButton.addListener(listener);
    }

    /**
     * The mask is created lazily as a 1x1 clear image, stretched to the stage size and faded to
     * 60% opacity over half a second. The popup drops from just above the top edge to the stage
     * centre over the same time.
     */
    public void showPopup(Group popup) {
        if (maskImage == null) {
            maskImage = new ImageWidget(1, 1);
            maskImage.setColor(Color.CLEAR);
        }
        maskImage.setSize(getWidth(), getHeight());
        maskImage.addAction(alpha(0.6f, 0.5f));
        popup.setPosition(getWidth() * 0.5f, getHeight(), Align.bottom);
        popup.addAction(moveToAligned(getWidth() * 0.5f, getHeight() * 0.5f, Align.center, 0.5f, Interpolation.circleOut));
        // The mask is added before the popup so it is drawn beneath the panel and dims only the
        // scene.
        addActors(maskImage, popup);
        currentPopup = popup;
    }

    /**
     * The mask stays in place. The current panel slides up and is removed after 0.5 s, while the
     * next one starts sliding in after 0.48 s, so the two motions overlap by 0.02 s.
     */
    public void switchPopup(Group curr, Group next) {
        Gdx.app.getInput().setOnscreenKeyboardVisible(false);
        curr.addAction(sequence(moveToAligned(getWidth() * 0.5f, getHeight(), Align.bottom, 0.5f, Interpolation.circleIn), removeActor()));
        next.setPosition(getWidth() * 0.5f, getHeight(), Align.bottom);
        next.addAction(delay(0.48f, moveToAligned(getWidth() * 0.5f, getHeight() * 0.5f, Align.center, 0.5f, Interpolation.circleOut)));
        addActor(next);
        currentPopup = next;
    }

    /**
     * Requires showPopup to have run first, since maskImage is created only there. Both the mask
     * and the panel are removed from the stage when their half-second animations end, which is
     * what onBack checks through getStage.
     */
    public void hidePopup(Group popup) {
        Gdx.app.getInput().setOnscreenKeyboardVisible(false);
        maskImage.addAction(sequence(alpha(0, 0.5f), removeActor()));
        popup.addAction(sequence(moveToAligned(getWidth() * 0.5f, getHeight(), Align.bottom, 0.5f, Interpolation.circleIn), removeActor()));
    }

    private void idleAll(AnimWidget... animWidgets) {
        for (AnimWidget anim : animWidgets) {
            anim.play("idle", true);
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        scrollCloud(delta, cloudImage);
        scrollCloud(delta, cloudImage2);

        // notify the platform once, half a second after the stage starts acting
        if (0 <= elapsed && 0.5f <= (elapsed += delta)) {
            elapsed = -1;
            try {
                AppConfig.getInstance().getPlatform().onLoginStageReady(Gdx.app);
            } catch (Exception e) {
            }
        }
    }

    private void scrollCloud(float delta, ImageWidget imageWidget) {
        if (imageWidget != null) {
            imageWidget.moveBy(-scrollSpeed * delta, 0);
            // once off the left edge, wrap back in from the right at a random height
            if (imageWidget.getRight() < 0) {
                imageWidget.setPosition(getWidth(), getHeight() - MathUtils.random(50), Align.topLeft);
            }
        }
    }


    @Override
    public void dispose() {
        if (!disposed) {
            disposed = true;
            // The observer is removed first so that no login result can reach a stage that is
            // being torn down.
            LoginNotifier.getInstance().deleteObserver(this);
            super.dispose();
            if (loginPanel != null)
                loginPanel.dispose();
            if (registerPanel != null)
                registerPanel.dispose();
            if (accountLoginPanel != null)
                accountLoginPanel.dispose();
            if (verifyCodePanel != null)
                verifyCodePanel.dispose();
            if (resetPasswordPanel != null)
                resetPasswordPanel.dispose();
            if (bindPhonePanel != null)
                bindPhonePanel.dispose();

            if (maskImage != null) {
                maskImage.dispose();
            }

            if (AppConfig.getInstance().getPlatform().useLightAssets()) {
                assets.unloadAll(R.login.anim.class);
                assets.unload("login/img/cloud.png");
                assets.unload("login/img/ground.png");
                assets.unload("login/img/rooter.png");
                assets.unload("login/img/sky.png");
                assets.unload("login/img/ic_login.png");
                assets.unload("login/img/ic_login_weixin.png");
                assets.unload("login/img/ic_register.png");
                assets.unload("login/img/ic_enter.png");
            } else {
                assets.unloadAll(R.login.class);
            }
            // Clears the current screen reference held in AppContext.
            AppContext.getInstance().currentScreen = null;
        }
    }

    @Override
    public void onBack() {
        // A popup still attached to the stage is closed; once hidePopup has removed it, the next
        // Back press falls through to the default handling.
        if (currentPopup != null && currentPopup.getStage() != null) {
            hidePopup(currentPopup);
        } else {
            super.onBack();
        }
    }


    /**
     * Expects a JSON login result; only a result code of 1 is acted on, and any other code is
     * ignored. A parse error or a null result throws inside the try and is only printed.
     */
    public void onLoginResult(String s) {
        try {
            final UserResult.LoginResult info =
                    JSONObject.parseObject(s, UserResult.LoginResult.class);

            if (info.getResult() == 1) {
                // The UI work is posted to the render thread because Observable calls update on
                // whatever thread notified LoginNotifier.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo.init(info.getInfo());
                        // Reward handling and channel info run on the background executor, so they
                        // may finish after the transition has already begun.
                        BackgroundTasks.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                RewardManager.getInstance().handleLogin(info);
                                AppConfig.getInstance().getPlatform().setChannelInfo(info.getCh(), info.getCls());
                            }
                        });
                        if (!disposed) {
                            // If no loading view exists, a home stage is built and shown through
                            // the overlay. Otherwise the existing loading view becomes the target.
                            // In both cases the delay is reset to zero and this stage is disposed
                            // when the transition ends.
                            if (AppContext.getInstance().loadingView == null) {
                                AppContext.getInstance().loadingView = PackageHandlerFactory.createHomeStage(AppConfig.getInstance().getPlatform().getPackageName());
                                AppContext.getInstance().overlay.setContent(AppContext.getInstance().loadingView);
                                PopupHelper.pendingDelay = 0;
                                PopupHelper.transition(UserState.this, AppContext.getInstance().overlay, new Runnable() {
                                    @Override
                                    public void run() {
                                        UserState.this.dispose();
                                    }
                                });
                            } else {
                                PopupHelper.pendingDelay = 0;
                                PopupHelper.transition(UserState.this, AppContext.getInstance().loadingView, new Runnable() {
                                    @Override
                                    public void run() {
                                        UserState.this.dispose();
                                    }
                                });
                            }
                        }

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only String payloads from LoginNotifier are treated as login results; other observables
        // and non-string values are ignored.
        if (observable instanceof LoginNotifier && o != null && o instanceof String) {
            onLoginResult((String) o);
        }
    }

    public void openH5Login() {
        // The base URL is refreshed first so the H5 login page path is appended to the current
        // server address.
        NetClient.updateBaseUrl();
        AppConfig.getInstance().getPlatform().openUrl(Gdx.app, NetClient.baseUrl + "myt_market/h5LoginView/html/index.html");
    }
}
