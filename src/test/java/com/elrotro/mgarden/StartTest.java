/*
 * Runs the app's start-up under Robolectric through AppHost and checks each step. The tests cover
 * the launcher and game wiring, SDK setup with one-time activation, unpacking of preset lessons,
 * and the order of launch ad, start video and login screen. They also cover leaving the app with
 * two backs, and the soft keyboard and input-method handling on the login form. Each test gets a
 * fresh host in start and stops it in stop; tests whose names begin with signedIn start the host
 * themselves after setting up their user.
 */
package com.elrotro.mgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.popup.GameStage;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.screen.LoadingScreen;
import com.elrotro.mgarden.screen.StartupVideoScreen;
import com.elrotro.mgarden.utils.AndroidPlatformBridge;
import com.elrotro.mgarden.utils.DeviceIdUtils;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.mob.MobSDK;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (JOBS A1-A10): Launcher to AndroidLauncher to MainGame, launch ad, start video, login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    AppHost host;

    @Before
    public void start() {
        host = new AppHost();
        // The TestName rule has already recorded the method name at this point, so the prefix
        // decides whether to start now; a signedIn test must set its user before launch.
        if (!name.getMethodName().startsWith("signedIn")) host.start();
    }

    @Rule
    public TestName name = new TestName();

    @Test
    public void signedInUserGoesThroughTheLoadingScreenToHome() {
        // Sets up a signed-in account before the host starts, so start-up goes through the loading
        // screen instead of the login screen.
        host.signedIn("13900000001", "secret1");
        host.start();
        assertTrue(host.playUntilStage(LoadingScreen.class, 40));
        assertTrue(host.playUntilStage(HomeScreen.class, 40));
        // The game's homeStage must be the very stage the host now shows.
        assertTrue(host.game().homeStage == host.stage());
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void launcherOpensTheGameHostWithThePlatformBridge() {
        // The first logged event is the launcher activity opening AndroidLauncher.
        assertEquals("activity Launcher -> com.elrotro.mgarden.AndroidLauncher", host.log().get(0));
        assertTrue(Gdx.app == host.launcher);
        assertTrue(Gdx.app.getApplicationListener() instanceof MainGame);
        // The storage manager must hold the Android platform bridge, and MainGame must be its
        // soft-keyboard listener.
        assertTrue(StorageManager.getInstance().getPlatform() instanceof AndroidPlatformBridge);
        assertTrue(StorageManager.getInstance().getSoftKeyboardListener() == MainGame.getInstance());
    }

    @Test
    public void appSetupStartsTheSdksAndActivatesOnce() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(MobSDK.getContext());
        assertFalse(DeviceIdUtils.deviceId.isEmpty());
        // Activation happens asynchronously, so the test plays until the flag is stored, then
        // checks that the server saw exactly one activation.
        assertTrue("activation posted by the job queue",
                host.playUntil(() -> PreferencesUtils.getBoolean(context, "activate", false), 20));
        assertEquals(1, host.server.activationCount());
    }

    @Test
    public void presetLessonsAreUnpackedIntoClasses() {
        Context context = RuntimeEnvironment.getApplication();
        File classes = new File(context.getExternalFilesDir(""), "classes");
        // Waits until a lesson's dex file is unpacked and the class preferences record the common
        // package.
        assertTrue(host.playUntil(() -> new File(classes, "l00lo001/l00lo001.dex").exists()
                && context.getSharedPreferences("class", Context.MODE_PRIVATE).contains("common"), 10));
        assertTrue(new File(classes, "common/common.dex").exists());
        // The LO preferences must hold an entry for that lesson whose text begins with the prefix
        // checked here.
        assertTrue(context.getSharedPreferences("class_LO", Context.MODE_PRIVATE).getString("l00lo001", "").startsWith("H4s"));
    }

    @Test
    public void launchAdThenStartVideoThenLoginScreen() {
        // The stages must appear in this order: launch ad, start video, login.
        assertTrue(host.playUntilStage(GameStage.class, 10));
        assertTrue(host.playUntilStage(StartupVideoScreen.class, 15));
        assertTrue(host.playUntilStage(LoginScreen.class, 20));
        // The login button is found by its actor name, and its animation must be loaded in the
        // shared AssetLoader.
        assertNotNull("the login button", host.find("anniu1052"));
        assertTrue(AssetLoader.getInstance().isLoaded("login/anim/anniu1052.json"));
    }

    @Test
    public void backTwiceLeavesTheApp() {
        assertTrue(host.playUntilStage(LoginScreen.class, 40));
        // The first back only shows the exit hint, a toast found by the name Toast gives its
        // label.
        host.back();
        assertFalse(host.launcher.isFinishing());
        assertNotNull("exit hint", host.find("toast"));
        host.back();
        // A couple of frames let the second back finish the activity.
        host.frames(2);
        assertTrue(host.launcher.isFinishing());
    }

    @Test
    public void keyboardLiftsTheFocusedField() {
        openAccountPanel();
        Actor field = host.find("field");
        field.getStage().setKeyboardFocus(field);
        // With a field focused, a keyboard 150 high must lift the root above 0.
        StorageManager.getInstance().getSoftKeyboardListener().onKeyboardChanged(true, 150);
        assertTrue(host.stage().getRoot().getY() > 0);
        StorageManager.getInstance().getSoftKeyboardListener().onKeyboardChanged(false, 0);
        assertEquals(0, host.stage().getRoot().getY(), 0);
        // focus leaves the field before the keyboard hides: the stage still comes down
        StorageManager.getInstance().getSoftKeyboardListener().onKeyboardChanged(true, 150);
        field.getStage().setKeyboardFocus(null);
        StorageManager.getInstance().getSoftKeyboardListener().onKeyboardChanged(false, 0);
        assertEquals(0, host.stage().getRoot().getY(), 0);
    }

    /** With FlyIME as the device's input method, a typed letter counts only after a key press; with another one, every letter does. */
    @Test
    public void flyImeLettersNeedAKeyPress() {
        // Set before the panel opens, so the form starts with FlyIME as the input method.
        inputMethod("com.iflytek.inputmethod/.FlyIME");
        openAccountPanel();
        TextField field = (TextField) host.tap("请输入密码");
        host.type("ab");
        // Only the c is preceded by a key press, sent on the GL thread like real input, so the
        // "ab" typed before it is dropped.
        GdxRobolectric.onGlThread(() -> host.stage().keyDown(Input.Keys.C));
        host.type("c");
        assertEquals("c", field.getText());
        inputMethod("com.android.inputmethod.latin/.LatinIME");
        // Plays a short while after the switch so that the change can take effect before typing
        // again.
        host.play(0.1f);
        host.type("de");
        // After the switch both letters count, appended to the earlier c.
        assertEquals("cde", field.getText());
    }

    /** From the login screen through its menu to the account panel (phone and password fields). */
    void openAccountPanel() {
        assertTrue(host.playUntilStage(LoginScreen.class, 40));
        // Opens the menu with the login button, then the account entry by its image path, playing
        // between the taps so each panel has time to appear.
        host.tap("anniu1052");
        host.play(1);
        host.tap("login/img/ic_login.png");
        host.play(1.5f);
    }

    /** The user picks the device's default input method; the system announces the change. */
    static void inputMethod(String id) {
        Context context = RuntimeEnvironment.getApplication();
        // Writes the default input method, then broadcasts INPUT_METHOD_CHANGED as the system
        // does, so anything listening for the change hears of it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
        context.sendBroadcast(new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
    }
}
