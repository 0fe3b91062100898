/*
 * Runs the app as the libGDX listener that owns one active BaseStage and sends it input, drawing,
 * resizing and resume. create starts asset loading and builds the login, loading, classroom and
 * startup stages. It then either shows a launch ad that fades into the startup stage, or goes
 * straight to the startup stage. setScreen and onKeyboardChanged share keyboardVisible and
 * keyboardTop, and both raise the active stage's root so a focused actor stays above the soft
 * keyboard. dispose removes observers and releases the stages, assets and user data.
 */
package com.elrotro.mgarden.game;

import cn.ayogame.algorithm.SqljetDatabaseOpenHelper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.data.LaunchADResponse;
import com.elrotro.mgarden.account.ui.PersonalInfoScreen;
import com.elrotro.mgarden.account.ui.SettingsScreen;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.popup.GameStage;
import com.elrotro.mgarden.screen.ClassroomScreen;
import com.elrotro.mgarden.screen.LoadingScreen;
import com.elrotro.mgarden.screen.StartupVideoScreen;
import com.elrotro.mgarden.video.ClassObservable;
import com.elrotro.mgarden.utils.NetCache;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.AppServices;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.classcache.ShareUtils;
import com.elrotro.mgarden.utils.netutils.AppAction;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.SoftKeyboardListener;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.SoundCache;
import com.elrotro.mgarden.utils.widgets.Toast;

import java.io.File;
import java.util.HashSet;

public class MainGame implements ApplicationListener, SoftKeyboardListener {
    /**
     * Assigned in the constructor, so getInstance returns null until a MainGame has been built.
     */
    private static MainGame sInstance = null;
    public LoadingScreen loadingStage;
    public BaseStage settingsScreen;
    public BaseStage homeStage;
    public ClassroomScreen classroomScreen;
    public BaseStage parentsScreen;
    public PersonalInfoScreen personalInfoScreen;
    public SettingsScreen accountSettingsScreen;

    /**
     * Both sets are handed out by synchronized getters; callers receive the live set, and the lock
     * covers only the return.
     */
    HashSet<String> tags = new HashSet<>();
    HashSet<String> flags = new HashSet<>();
    final AssetLoader assetManager = AssetLoader.getInstance();
    /**
     * Static, so the ad state outlives a MainGame instance within the same process; lastAdTime
     * starts at class load.
     */
    static boolean adShown = false;
    static long lastAdTime = System.currentTimeMillis();
    /**
     * Written by onKeyboardChanged and read by the focus listener installed in setScreen;
     * keyboardTop is the visibleBottom screen coordinate from the platform.
     */
    boolean keyboardVisible = false;
    float keyboardTop = 0;

    /**
     * The only stage that gets input, act/draw, resize and resume; it stays null until create or
     * the ad callback calls setScreen.
     */
    private BaseStage screen;
    public LoginScreen loginScreen;
    public GameStage launchAdStage;
    private Runnable startRunnable;

    public MainGame(Runnable runnable) {
        this.startRunnable = runnable;
        this.sInstance = this;
    }

    public static MainGame getInstance() {
        return sInstance;
    }

    public StartupVideoScreen startupScreen;

    /**
     * Called from render after draw; isKeyJustPressed is true only in the frame of the press, so
     * one press gives one handleBack call.
     */
    private void handleBackKey() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.BACK) || Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            if(screen != null) {
                screen.handleBack();
            }
        }
    }

    public synchronized HashSet<String> getTags() {
        return tags;
    }

    /**
     * Outgoing music is stopped only for BaseClassStage stages, and a failure there is printed so
     * the swap still happens. The input processor is set even when the new stage is null, which
     * leaves no input handler. Each call adds a fresh focus listener to the incoming stage.
     */
    public void setScreen(BaseStage screen) {
        try {
            if (this.screen != null && this.screen instanceof com.elrotro.mgarden.video.BaseClassStage) {
                this.screen.stopAllMusic();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.screen = screen;
        Gdx.input.setInputProcessor(this.screen);

        if(this.screen != null) {
            this.screen.addListener(new FocusListener() {
                @Override
                public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                    try {
                        // Lift the current stage so the focused actor stays above the soft keyboard
                        BaseStage current = MainGame.this.screen;
                        if (focused && actor != null && keyboardVisible && current != null) {
                            // The keyboard's top edge is converted into stage space, and the
                            // actor's bottom-left origin is taken in stage space including the
                            // root's current offset. For example, stageBottom 300 and actorBottom
                            // 120 raise the root by 180, and a later focus on the same actor finds
                            // no gap and adds nothing.
                            Vector2 stageBottom = current.screenToStageCoordinates(new Vector2(0, keyboardTop));
                            Vector2 actorBottom = actor.localToStageCoordinates(new Vector2(0, 0));
                            Gdx.app.log("MT", stageBottom.y + "###" + actorBottom.y);
                            if (actorBottom.y < stageBottom.y) {
                                current.getRoot().setY(current.getRoot().getY() + stageBottom.y - actorBottom.y);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onKeyboardChanged(boolean visible, float visibleBottom) {
        try {
            // State is stored before the null checks, so the focus listener sees the latest
            // keyboard position even when no stage is set.
            keyboardTop = visibleBottom;
            keyboardVisible = visible;
            if (screen != null) {
                Actor actor = screen.getKeyboardFocus();
                // A hiding keyboard resets the root even when focus has already gone; a lift
                // needs the focused actor.
                if (actor != null || !visible) {
                    if (visible) {
                        Vector2 stageBottom = screen.screenToStageCoordinates(new Vector2(0, keyboardTop));
                        Vector2 actorBottom = actor.localToStageCoordinates(new Vector2(0, 0));
                        Gdx.app.log("MT", stageBottom.y + "###" + actorBottom.y);
                        if (actorBottom.y < stageBottom.y) {
                            screen.getRoot().setY(screen.getRoot().getY() + stageBottom.y - actorBottom.y);
                        }
                    } else {
                        // Resetting to the origin undoes every lift the focus listener or this
                        // method has added.
                        screen.getRoot().setPosition(0, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized HashSet<String> getFlags() {
        return flags;
    }

    @Override
    public void create() {
        // The runnable from the constructor runs before any other startup work.
        startRunnable.run();
        if (Gdx.app != null && Gdx.app.getType() != Application.ApplicationType.Android) {
            ShareUtils.init();
        }

        // The copy of the login music runs on the shared executor, so file I/O does not hold up
        // create.
        AppServices.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                cacheLoginMusic();
            }
        });

        // These only queue assets; render calls update each frame to advance loading.
        assetManager.loadGroup(R.common.class);
        assetManager.loadGroup(R.loading.class);
        assetManager.loadFile("classes/videos/video.atlas");

        NetCache.init(StorageManager.getInstance().getPlatform().getCachePathBase());
        // Registering here routes the platform's keyboard callbacks to onKeyboardChanged.
        StorageManager.getInstance().setSoftKeyboardListener(this);

        AppAction.init();
        UserInfo.init(null);

        this.loadingStage = new LoadingScreen();
        this.classroomScreen = new ClassroomScreen("", "");
        this.loginScreen = new LoginScreen();
        // The startup stage receives the login, loading and classroom stages it can move on to.
        this.startupScreen = new StartupVideoScreen(this.loginScreen, loadingStage, classroomScreen);

        // Allow the launch ad again after 30 minutes
        if (adShown && Math.abs(System.currentTimeMillis() - lastAdTime) >= 1800 * 1000) {
            adShown = false;
            lastAdTime = System.currentTimeMillis();
        }

        // adShown is set before the request, so another create within the window does not request
        // the ad again. Until the callback runs, screen stays null and render only clears the
        // frame.
        if (!adShown && !isAdSuppressed()) {
            if (!adShown) {
                adShown = true;
                AppServices.getInstance().loadLaunchAd(new AppServices.LaunchAdListener() {
                    @Override
                    public void onLaunchAdLoaded(final LaunchADResponse.LaunchADInfo info) {
                        // The loader may call back on another thread, so building the stage and
                        // swapping screens are posted to the render thread.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (info != null) {
                                    try {
                                        launchAdStage = new GameStage(info);
                                        launchAdStage.setOnFinish(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (launchAdStage != null) {
                                                    // After the ad finishes, the stage fades to 0.3
                                                    // alpha over 0.3 s, then hands over to the startup
                                                    // stage with no delay and releases itself. The inner
                                                    // null check covers dispose having cleared the field
                                                    // during the fade.
                                                    launchAdStage.addAction(Actions.sequence(Actions.alpha(0.3f, 0.3f), Actions.run(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            startupScreen.setDelay(0);
                                                            setScreen(startupScreen);
                                                            if (launchAdStage != null) {
                                                                launchAdStage.dispose();
                                                                launchAdStage = null;
                                                            }
                                                        }
                                                    })));
                                                }
                                            }
                                        });
                                        setScreen(launchAdStage);
                                    } catch (Exception e) {
                                        // An exception while building the ad stage, or a null
                                        // info, falls back to the startup stage.
                                        setScreen(startupScreen);
                                    }
                                } else {
                                    setScreen(startupScreen);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            setScreen(this.startupScreen);
        }
    }

    /**
     * Copies the bundled login music to the cache under a temporary name and then renames it. The
     * final file therefore appears only after a full copy, and an earlier interrupted copy is
     * retried on the next launch. Its absolute path is saved in preferences as LoginMusicPath.
     */
    void cacheLoginMusic() {
        try {
            File musicFile = new File(StorageManager.getInstance().getPlatform().getCachePathBase() + "bgm_login" + ".mp3");
            if (!musicFile.exists()) {
                FileHandle handle = Gdx.files.internal("music/bgm/bgm_login.mp3");
                FileHandle to = Gdx.files.absolute(StorageManager.getInstance().getPlatform().getCachePathBase() + "bgm_login" + "_temp" + ".mp3");
                handle.copyTo(to);
                to.file().renameTo(new File(StorageManager.getInstance().getPlatform().getCachePathBase() + "bgm_login" + ".mp3"));
                Preferences preferences = AppPreferences.getPreferences();
                preferences.putString("LoginMusicPath", Gdx.files.absolute(StorageManager.getInstance().getPlatform().getCachePathBase() + "bgm_login" + ".mp3").file().getAbsolutePath());
                preferences.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dispose() {
        // Observers are removed before the stages are released, so stages being disposed do not
        // receive further notifications.
        AppServices.getInstance().deleteObservers();
        SqljetDatabaseOpenHelper.getInstance().deleteObservers();
        ClassObservable.getInstance().deleteObservers();
        SoundCache.release();
        com.elrotro.mgarden.utils.widgets.ActorUtils.resetLoading();
        if (this.startupScreen != null) {
            this.startupScreen.dispose();
        }
        if (this.loadingStage != null) {
            this.loadingStage.dispose();
        }
        if (this.loginScreen != null) {
            this.loginScreen.dispose();
        }
        if (this.parentsScreen != null) {
            this.parentsScreen.dispose();
        }
        if (this.homeStage != null) {
            this.homeStage.dispose();
        }
        if (this.accountSettingsScreen != null) {
            this.accountSettingsScreen.dispose();
        }
        if (this.settingsScreen != null) {
            this.settingsScreen.dispose();
        }
        if (this.classroomScreen != null) {
            this.classroomScreen.dispose();
        }
        if (this.launchAdStage != null) {
            this.launchAdStage.dispose();
            this.launchAdStage = null;
        }
        try {
            if (this.screen != null) {
                this.screen.dispose();
                this.screen = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each field is cleared after its dispose, so a later null check skips a stage that has
        // already been released.
        this.startupScreen = null;
        this.loadingStage = null;
        this.loginScreen = null;
        this.homeStage = null;
        this.parentsScreen = null;
        this.accountSettingsScreen = null;
        this.settingsScreen = null;
        this.classroomScreen = null;

        // The asset manager is disposed while holding the AssetLoader class lock.
        synchronized (AssetLoader.class) {
            assetManager.dispose();
        }
        UserInfo.dispose();
        Toast.release();
    }

    /**
     * Suppresses the launch ad only on iOS while ClassOrderManager reports an active state.
     */
    boolean isAdSuppressed() {
        return Gdx.app.getType() == Application.ApplicationType.iOS && ClassOrderManager.getInstance().isActive();
    }

    public BaseStage getScreen() {
        return screen;
    }

    @Override
    public void pause() {

    }

    @Override
    public void render() {
        // Asset loading advances every frame, even while no stage is set.
        assetManager.update();
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        if (screen != null) {
            screen.act();
            screen.draw();
            handleBackKey();
        }
    }

    @Override
    public void resize(int width, int height) {
        // Only the active stage's viewport is updated; stages not on screen keep their old size
        // until later.
        if(screen != null) {
            screen.getViewport().update(width, height);
        }
    }

    @Override
    public void resume() {
        // Touch is re-enabled only when the stage has marked itself paused; this class's pause()
        // leaves that flag unchanged.
        if(screen != null && screen.paused) {
            screen.enableTouch();
            screen.paused = false;
        }
    }

}
