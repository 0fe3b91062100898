/*
 * Runs the login stage: the constructor queues either the animated or plain login assets plus the
 * user atlas and registers with LoginNotifier. buildUi lays out the animated scene, creates the
 * panels and decides whether to skip straight to loading, while act scrolls two clouds and fires a
 * one-time platform request. Login results arrive as JSON through onLoginResponse, either from the
 * notifier via update or from the device login callback, and on success lead to the home stage,
 * through the loading stage when none exists yet. Panels slide in from the top over a dim mask
 * with showPanel, swap with switchPanel and slide out with hidePanel, and currentPanel lets
 * handleBack close the open one. dispose is guarded by the disposed flag, which also stops a late
 * login response from starting a transition.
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
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.utils.PackageHandlerFactory;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.AppServices;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.classcache.ProgressStore;
import com.elrotro.mgarden.screen.TipsDialog;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.bridge.PlatformBridge;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.widgets.AnimationActor;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;
import com.elrotro.mgarden.utils.widgets.SpineActor;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes LoginNotifier, which delivers login JSON strings to update; the matching deleteObserver
 * call is in dispose.
 */
public class LoginScreen extends BaseStage implements Disposable, Observer {
    private SpineActor foxAnim, maitianAnim;
    /**
     * Clicking it opens the web login when the platform reports its preload ready, otherwise shows
     * loginMenu.
     */
    private AnimationActor loginButton;

    /**
     * Created lazily on the first showPanel and reused; it starts transparent, fades to 0.6 alpha
     * behind a panel, and hidePanel fades it out and removes it.
     */
    private DisposableImage dimMask;

    /**
     * Only has effect if set before buildUi or enableTouch read it; when true and the web preload
     * is not ready, the account panel is shown.
     */
    private boolean loggedInElsewhere;

    /**
     * The panels are null until buildUi creates them, which is why dispose null-checks each one.
     */
    RegisterPanel registerPanel;
    AccountPanel accountPanel;
    PhonePanel phonePanel;
    AgreementPanel agreementPanel;
    HelpPanel helpPanel;
    LoginMenu loginMenu;

    /**
     * Last panel given to showPanel or switchPanel; handleBack only hides it while it is still
     * attached to a stage.
     */
    Group currentPanel;

    /**
     * Set once in dispose; the login success path also checks it so a response arriving after
     * disposal starts no transition.
     */
    boolean disposed;
    private DisposableImage skyImage, groundImage, rooterImage, cloudImage, cloudImage2;
    private SpineActor dcAnim, caoAnim1, caoAnim2, caoAnim3, caoAnim4, shuAnim, catAnim, bearAnim, rabbitAnim;
    /**
     * Cloud drift in stage units per second; at 40, a frame delta of 0.016 moves a cloud 0.64
     * units left.
     */
    private float scrollSpeed = 40;

    /**
     * Assets are only queued here; buildUi creates the actors that read these files. dispose
     * repeats the isAnimatedLogin check to unload the matching group.
     */
    public LoginScreen() {
        if (StorageManager.getInstance().getPlatform().isAnimatedLogin()) {
            assets.loadGroup(R.login.anim.class);
            assets.loadFile("login/img/cloud.png");
            assets.loadFile("login/img/ground.png");
            assets.loadFile("login/img/login.atlas");
            assets.loadFile("login/img/rooter.png");
            assets.loadFile("login/img/sky.png");
            assets.loadFile("login/img/ic_login.png");
            assets.loadFile("login/img/ic_login_weixin.png");
            assets.loadFile("login/img/ic_register.png");
            assets.loadFile("login/img/ic_enter.png");
        } else assets.loadGroup(R.login.class);
        // The login panels draw from the user atlas.
        assets.loadFile("parents/user.atlas");


        // Registered before any UI exists, so notifier updates can reach this screen from
        // construction until dispose.
        LoginNotifier.getInstance().addObserver(this);

    }

    /**
     * Moves a cloud left by scrollSpeed times delta and, once its right edge passes x = 0, puts
     * its top-left corner at the stage's right edge, between 0 and 50 units below the top, so each
     * cloud loops. The null check covers calls before buildUi sets the fields.
     */
    private void scrollCloud(float delta, DisposableImage cloudImage) {
        if (cloudImage != null) {
            cloudImage.moveBy(-scrollSpeed * delta, 0);
            if (cloudImage.getRight() < 0) {
                cloudImage.setPosition(getWidth(), getHeight() - MathUtils.random(50), Align.topLeft);
            }
        }

    }

    /**
     * Loops each given actor on its "idle" animation; rabbitAnim is not passed here because
     * buildUi plays "idle1" on it instead.
     */
    private void playIdle(SpineActor... anims) {
        for (SpineActor anim : anims)
            anim.play("idle", true);
    }

    private void bindLoginButton() {
        ClickListener clickListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The preload check is made at click time, so the choice between web login and the
                // native menu follows the state when tapped.
                if (StorageManager.getInstance().getPlatform().isH5PreloadReady(Gdx.app)) openWebLogin();
                else showPanel(loginMenu);
            }
        };
        loginButton.addListener(clickListener);
    }

    /**
     * Places the panel with its bottom edge at the stage top, just off screen, and slides it to
     * the centre over 0.5 s with circleOut while the mask, resized to the current stage, fades to
     * 0.6 alpha. The mask is added before the panel so the panel draws above it. Example: on a
     * 1280 by 720 stage the panel starts bottom-centred at (640, 720) and ends centred at (640,
     * 360).
     */
    public void showPanel(Group g) {
        if (dimMask == null) {
            dimMask = new DisposableImage(1, 1);
            dimMask.setColor(Color.CLEAR);
        }
        dimMask.setSize(getWidth(), getHeight());
        dimMask.addAction(Actions.alpha(0.6f, 0.5f));
        g.setPosition(getWidth() * 0.5f, getHeight(), Align.bottom);
        g.addAction(Actions.moveToAligned(getWidth() * 0.5f, getHeight() * 0.5f, Align.center, 0.5f, Interpolation.circleOut));

        addActors(dimMask, g);

        currentPanel = g;
    }

    /**
     * Hides the keyboard, slides the old panel back above the top edge over 0.5 s and removes it,
     * and starts the new panel after 0.48 s, so the two moves overlap by 0.02 s. The mask is not
     * touched, so it keeps its dimmed alpha.
     */
    public void switchPanel(Group from, Group to) {
        Gdx.app.getInput().setOnscreenKeyboardVisible(false);

        from.addAction(Actions.sequence(Actions.moveToAligned(getWidth() * 0.5f, getHeight(), Align.bottom, 0.5f, Interpolation.circleIn), Actions.removeActor()));
        to.setPosition(getWidth() * 0.5f, getHeight(), Align.bottom);
        to.addAction(Actions.delay(0.48f, Actions.moveToAligned(getWidth() * 0.5f, getHeight() * 0.5f, Align.center, 0.5f, Interpolation.circleOut)));
        addActor(to);

        currentPanel = to;
    }

    /**
     * Parses the JSON into a LoginResult; only a result code of 1 counts as success, and a parse
     * failure or any other exception is printed and otherwise dropped.
     */
    public void onLoginResponse(String response) {
        final UserResult.LoginResult loginResult;
        try {
            loginResult = JSONObject.parseObject(response, UserResult.LoginResult.class);
            if (loginResult.getResult() == 1) {
                // postRunnable moves the success work onto the application's render thread,
                // whichever thread delivered the response.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo.init(loginResult.getInfo());
                        // UserInfo is initialised first on the render thread; saving progress and
                        // syncing update records then run on the background executor.
                        AppServices.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                ProgressStore.getInstance().save(loginResult);
                                StorageManager.getInstance().getPlatform().syncUpdateRecords(loginResult.getCh(), loginResult.getCls());

                            }
                        });

                        // A response arriving after dispose still initialises UserInfo and saves
                        // progress, but starts no transition.
                        if (!disposed) {
                            // The home stage is built and installed in the loading stage only when none
                            // exists. Either way, this screen disposes itself when the transition
                            // ends.
                            if (MainGame.getInstance().homeStage == null) {
                                MainGame.getInstance().homeStage = PackageHandlerFactory.createHomeStage(StorageManager.getInstance().getPlatform().getPackageName());
                                MainGame.getInstance().loadingStage.load(MainGame.getInstance().homeStage, new BaseStage[0]);
                                ScreenTransition.lastTransitionTime = 0;
                                ScreenTransition.start(LoginScreen.this, MainGame.getInstance().loadingStage, new Runnable() {
                                    @Override
                                    public void run() {
                                        LoginScreen.this.dispose();
                                    }
                                });
                            } else {
                                ScreenTransition.lastTransitionTime = 0;
                                ScreenTransition.start(LoginScreen.this, MainGame.getInstance().homeStage, new Runnable() {
                                    @Override
                                    public void run() {
                                        LoginScreen.this.dispose();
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

    /**
     * Seconds of act time until the one-time platform call; set to -1 afterwards so the check in
     * act never passes again.
     */
    float elapsed;

    @Override
    public void act(float delta) {
        super.act(delta);
        scrollCloud(delta, cloudImage);
        scrollCloud(delta, cloudImage2);
        // Notify the platform once, half a second after the screen starts acting
        final float dt = 0.5f;
        // Once elapsed is -1 the first test fails, so accumulation stops too. Example: at 60
        // frames per second with deltas of 0.0167 s, elapsed reaches 0.5 on about the 30th frame,
        // the call fires and elapsed becomes -1.
        if (0 <= elapsed && dt <= (elapsed += delta)) {
            elapsed = -1;
            // Exceptions from the platform call are swallowed so it cannot break the act loop.
            try {
                StorageManager.getInstance().getPlatform().requestPermissionsOnce(Gdx.app);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Expects dimMask to exist, so it needs an earlier showPanel. The panel slides back above the
     * top edge before removal; currentPanel is kept, and handleBack relies on getStage turning
     * null once the panel is removed.
     */
    public void hidePanel(Group g) {
        Gdx.app.getInput().setOnscreenKeyboardVisible(false);
        dimMask.addAction(Actions.sequence(Actions.alpha(0f, 0.5f), Actions.removeActor()));
        g.addAction(Actions.sequence(Actions.moveToAligned(getWidth() * 0.5f, getHeight(), Align.bottom, 0.5f, Interpolation.circleIn), Actions.removeActor()));
    }

    public void setLoggedInElsewhere(boolean loggedInElsewhere) {
        this.loggedInElsewhere = loggedInElsewhere;
    }

    @Override
    public void dispose() {

        // Repeat calls do nothing. Unloads follow the constructor's loads under the same
        // isAnimatedLogin check, and the game's loginScreen reference is cleared last.
        if (!disposed) {
            disposed = true;
            LoginNotifier.getInstance().deleteObserver(this);

            super.dispose();
            if (loginMenu != null) loginMenu.dispose();
            if (registerPanel != null) registerPanel.dispose();
            if (accountPanel != null) accountPanel.dispose();
            if (phonePanel != null) phonePanel.dispose();
            if (agreementPanel != null) agreementPanel.dispose();
            if (helpPanel != null) helpPanel.dispose();
            if (dimMask != null) dimMask.dispose();

            if (StorageManager.getInstance().getPlatform().isAnimatedLogin()) {
                assets.unloadGroup(R.login.anim.class);
                assets.unload("login/img/cloud.png");
                assets.unload("login/img/ground.png");
                assets.unload("login/img/rooter.png");
                assets.unload("login/img/sky.png");
                assets.unload("login/img/ic_login.png");
                assets.unload("login/img/ic_login_weixin.png");
                assets.unload("login/img/ic_register.png");
                assets.unload("login/img/ic_enter.png");
            } else
                assets.unloadGroup(R.login.class);
            assets.unload("parents/user.atlas");
            MainGame.getInstance().loginScreen = null;
        }
    }

    /**
     * NetClient.updateBaseUrl() runs before baseUrl is read.
     */
    public void openWebLogin() {
        NetClient.updateBaseUrl();
        // Opens the login page path appended to the refreshed base URL through the platform's
        // openUrl.
        StorageManager.getInstance().getPlatform().openUrl(Gdx.app, NetClient.baseUrl + "myt_market/h5LoginView/html/index.html");
    }

    /**
     * Scene actors are added in back-to-front draw order: sky, clouds, distant grass and the dc
     * animation, then ground, foreground plants, rooter, the animals, maitian and the login button
     * on top. Positions are fixed stage coordinates except those derived from getWidth or
     * getHeight.
     */
    @Override
    public void buildUi() {
        skyImage = new DisposableImage("login/img/sky.png");
        groundImage = new DisposableImage("login/img/ground.png");
        rooterImage = new DisposableImage("login/img/rooter.png");
        cloudImage = new DisposableImage("login/img/cloud.png");
        cloudImage2 = new DisposableImage("login/img/cloud.png");
        dcAnim = new SpineActor("login/anim/dc.json");

        skyImage.setPosition(0, getHeight(), Align.topLeft);
        rooterImage.setPosition(254, 137);
        cloudImage.setPosition(0, getHeight() - 25, Align.top);
        cloudImage2.setPosition(getWidth(), getHeight() - 5, Align.top);
        dcAnim.setPosition(1032, 402);
        caoAnim1 = new SpineActor("login/anim/cao1.json");
        caoAnim2 = new SpineActor("login/anim/cao2.json");
        caoAnim3 = new SpineActor("login/anim/cao3.json");
        caoAnim4 = new SpineActor("login/anim/cao4.json");
        shuAnim = new SpineActor("login/anim/shu1.json");
        caoAnim1.setPosition(242, 400);
        caoAnim2.setPosition(1188, 405);
        caoAnim3.setPosition(360, 385);
        caoAnim4.setPosition(65, 333);
        shuAnim.setPosition(745, 368);


        catAnim = new SpineActor("login/anim/maogou.json");
        bearAnim = new SpineActor("login/anim/xiong1.json");
        rabbitAnim = new SpineActor("login/anim/tuzi_22052.json");
        foxAnim = new SpineActor("login/anim/huli_22052.json");
        catAnim.setPosition(713, 401);
        bearAnim.setPosition(503, 258);
        rabbitAnim.setPosition(408, 115);
        foxAnim.setPosition(960, 110);
        rabbitAnim.play("idle1",true);

        maitianAnim = new SpineActor("login/anim/maitian052.json");
        loginButton = new AnimationActor("login/anim/anniu1052.json");
        loginButton.prepare();
        loginButton.prepare();
        loginButton.play("idle", true);
        // maitian is centred horizontally, 330 units below the top; on a 720-high stage that puts
        // it at y = 390.
        maitianAnim.setPosition(getWidth() * 0.5f, getHeight() - 330);
        loginButton.setPosition(getWidth() * 0.5f, 100, Align.bottom);


        addActors(skyImage, cloudImage, cloudImage2, caoAnim1, caoAnim2, dcAnim, groundImage, caoAnim3, caoAnim4, shuAnim, rooterImage, catAnim, bearAnim, rabbitAnim, foxAnim, maitianAnim, loginButton);
        playIdle(dcAnim, caoAnim1, caoAnim2, caoAnim3, caoAnim4, shuAnim, catAnim, bearAnim, foxAnim
                , maitianAnim);

        // Panels are created once here and reused by every later showPanel and switchPanel call;
        // each is given this screen.
        loginMenu = new LoginMenu(this);
        registerPanel = new RegisterPanel(this);
        accountPanel = new AccountPanel(this);
        phonePanel = new PhonePanel(this, "");
        agreementPanel = new AgreementPanel(this);
        helpPanel = new HelpPanel(this);

        // Panels are scaled about their centre only when getUsableRatio is below 0.8, so a ratio
        // of 0.75 shrinks each to 75 percent while 0.85 leaves them at full size.
        if (getUsableRatio() < 0.8f) {
            loginMenu.setOrigin(Align.center);
            loginMenu.setScale(getUsableRatio());

            registerPanel.setOrigin(Align.center);
            registerPanel.setScale(getUsableRatio());

            accountPanel.setOrigin(Align.center);
            accountPanel.setScale(getUsableRatio());

            phonePanel.setOrigin(Align.center);
            phonePanel.setScale(getUsableRatio());

            agreementPanel.setOrigin(Align.center);
            agreementPanel.setScale(getUsableRatio());

            helpPanel.setOrigin(Align.center);
            helpPanel.setScale(getUsableRatio());
        }

        bindLoginButton();

        // Fixed test account login on iOS when enabled
        if(Gdx.app.getType() == Application.ApplicationType.iOS && ClassOrderManager.getInstance().isTestLoginEnabled())
        {

            // A token is set before the login call, so the token check below finds one and goes to
            // loading; when the call succeeds, UserInfo is replaced with the server's token and
            // uid and the records are synced, while a failure is ignored.
            UserInfo.init(new UserInfo());
           UserInfo.get().setToken("YOUR_TOKEN");
            UserInfo.get().setUid("100000001");
            UserApi.login("13800000000", "YOUR_PASSWORD", new NetClient.NetCallback<UserResult.LoginResult>() {
                public void onLogin(UserResult.LoginResult response) {
                    UserInfo.init(new UserInfo());
                    UserInfo.get().setToken(response.getInfo().getToken());
                    UserInfo.get().setUid(response.getInfo().getUid());
                    StorageManager.getInstance().getPlatform().syncUpdateRecords(response.getCh(), response.getCls());

                }

                @Override
                public void fail(NetResult result) {
                }

                @Override
                public void success(UserResult.LoginResult result) {
                    onLogin(result);
                }
            });
        }

        // A non-empty saved token skips the login UI: a home stage is built and loaded behind the
        // loading stage, and the startup screen is disposed and cleared after the transition.
        if (UserInfo.get() != null && UserInfo.get().getToken() != null && UserInfo.get().getToken().length() > 0) {
            MainGame.getInstance().homeStage = PackageHandlerFactory.createHomeStage(StorageManager.getInstance().getPlatform().getPackageName());
            MainGame.getInstance().loadingStage.load(MainGame.getInstance().homeStage, new BaseStage[0]);
            ScreenTransition.start(MainGame.getInstance().getScreen(), MainGame.getInstance().loadingStage, new Runnable() {
                @Override
                public void run() {
                    if (MainGame.getInstance().startupScreen != null) {
                        MainGame.getInstance().startupScreen.dispose();
                        MainGame.getInstance().startupScreen = null;
                    }
                }
            });
        } else if (MainGame.getInstance().getScreen() == MainGame.getInstance().startupScreen) {
            ScreenTransition.start(MainGame.getInstance().getScreen(), this, new Runnable() {
                @Override
                public void run() {
                    if (MainGame.getInstance().startupScreen != null) {
                        MainGame.getInstance().startupScreen.dispose();
                        MainGame.getInstance().startupScreen = null;
                    }
                }
            });
        }

        // enableTouch also shows the account panel for this case; both skip it when the web
        // preload is ready.
        if (loggedInElsewhere && !StorageManager.getInstance().getPlatform().isH5PreloadReady(Gdx.app)) showPanel(accountPanel);

        // The device login starts only when the platform reports a matching device; its success
        // JSON takes the same onLoginResponse path as notifier updates, and any exception from the
        // check or start is ignored.
        try {
            if (StorageManager.getInstance().getPlatform().isHuaweiDevice(Gdx.app)) StorageManager.getInstance().getPlatform().startHuaweiLogin(Gdx.app, new PlatformBridge.LoginCallback() {
                @Override
                public void onLoginSuccess(HashMap<String, String> info, String responseJson) {
                    onLoginResponse(responseJson);
                }
            });
        } catch (Exception e) {

        }





    }

    /**
     * When touch is enabled this clears the game's tags, picks a panel to show, starts the looping
     * login music and disposes any existing home stage, so a later successful login takes the
     * loading-stage branch.
     */
    @Override
    public void enableTouch() {
        super.enableTouch();
        if (Gdx.app != null) {

            ApplicationListener applicationListener = Gdx.app.getApplicationListener();
            if (applicationListener != null && applicationListener instanceof MainGame) {

                ((MainGame) applicationListener).getTags().clear();
            }
        }
        // Without web preload, a remembered non-empty phone preference also opens the account
        // panel; loggedInElsewhere adds a warning dialog, closed when done, before the same panel.
        if (!StorageManager.getInstance().getPlatform().isH5PreloadReady(Gdx.app)) {
            if (loggedInElsewhere) {
                new TipsDialog().setMessage("您的账号在其他设备登录，如非您本人所为，\n\n可能密码已经泄露，请及时修改密码")
                        .markCloseWhenDone().show(this, null, null);
                if (accountPanel != null) showPanel(accountPanel);
            } else if (AppPreferences.getUserPrefs().getString("phone", null) != null && AppPreferences.getUserPrefs().getString("phone", null).length() != 0) {
                if (accountPanel != null)
                    showPanel(accountPanel);
            }
        }

        playMusic("music/bgm/bgm_login.mp3", true, 1.0f, 1.0f);

        if (MainGame.getInstance().homeStage != null) {
            MainGame.getInstance().homeStage.dispose();
            MainGame.getInstance().homeStage = null;
        }
    }

    /**
     * Closes the open panel while it is still on a stage; otherwise back handling falls to
     * BaseStage.
     */
    @Override
    public void handleBack() {
        if (currentPanel != null && currentPanel.getStage() != null) hidePanel(currentPanel);
        else super.handleBack();
    }

    /**
     * Only String payloads from LoginNotifier are treated as login JSON; other observables and
     * payload types are ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof LoginNotifier) {
            if (o != null && o instanceof String) {
                onLoginResponse((String) o);
            }
        }
    }
}
