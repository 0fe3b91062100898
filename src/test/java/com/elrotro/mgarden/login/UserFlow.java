/*
 * Base class for UI tests that operate the running app through one AppHost. Actors are found by
 * their shown text or texture path, then tapped or typed into, and game time moves forward by
 * playing frames. The assertion helpers poll with playUntil and, on failure, report the last four
 * log lines and a screen dump. The route helpers chain these steps into whole journeys: sign-in,
 * the parent gate and the parents' settings screen. They rely on fixed settle times between taps.
 * JUnit makes a new instance, and so a new host, for each test, and stop() ends that host
 * afterwards.
 */
package com.elrotro.mgarden.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.elrotro.mgarden.account.ui.ParentScreen;
import com.elrotro.mgarden.account.ui.ParentsMenuScreen;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.host.GdxRobolectric;


import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user would for the login and parent-screen tests. */
abstract class UserFlow {
    AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Returns false on timeout instead of failing, so callers can branch or build their own
     * assertion message.
     */
    boolean waitFor(String text, float seconds) {
        return host.playUntil(() -> host.find(text) != null, seconds);
    }

    /** Plays until the text shows; fails with the recent steps and the screen. */
    void see(String text, float seconds) {
        assertTrue("'" + text + "' not seen:\n" + tail() + "\n" + host.screen(), waitFor(text, seconds));
    }

    /** Plays until the reply to a request has come (the loading spinner is gone: its owner takes touches again). */
    void replied() {
        assertTrue("no reply", host.playUntil(() -> host.find("common/ic_loading.png") == null, 10));
    }

    String tail() {
        // Takes the last four log entries, or all of them when there are fewer. With ten entries
        // this is subList(6, 10); with two it is subList(0, 2).
        return String.join("\n", host.log().subList(Math.max(0, host.log().size() - 4), host.log().size()));
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    void reach(Class<?> stage, float seconds) {
        assertTrue(stage.getSimpleName() + " not reached:\n" + tail() + "\n" + host.screen(), host.playUntilStage(stage, seconds));
        // ScreenTransition refuses a switch within 0.5 s of the last one, as a quick second tap.
        host.play(0.6f);
    }

    void tapAndSettle(String what) {
        host.tap(what);
        host.play(1.2f);
    }

    void fill(String hint, String text) {
        host.tap(hint);
        host.type(text);
    }

    /** Types over what the field holds (a second tap within 0.4 s would select a word instead). */
    void refill(String hint, String text) {
        host.play(0.5f);
        // The twelve backspaces erase up to twelve characters already in the field before the new
        // text is typed. The half-second pause first keeps this tap apart from the previous one.
        fill(hint, "\b\b\b\b\b\b\b\b\b\b\b\b" + text);
    }

    /** Answers the parent gate's addition; wrong gives a wrong digit first. */
    void answerGate(boolean wrongFirst) {
        assertTrue("gate shows", waitFor("button_number9_normal", 3));
        if (wrongFirst) {
            int sum = gateSum();
            // Any digit other than the sum counts as wrong. A sum of 4 taps 5, and a sum of 9 taps
            // 1 because there is no button past 9.
            host.tap("button_number" + (sum == 9 ? 1 : sum + 1) + "_normal");
            host.play(0.5f);
            // The 9 button must still be found, which shows the wrong digit did not open the gate.
            assertNotNull("still gated after a wrong answer (" + sum + ")\n" + String.join("\n", host.log().subList(Math.max(0, host.log().size() - 4), host.log().size())) + "\n" + host.screen(), host.find("button_number9_normal"));
        }
        host.tap("button_number" + gateSum() + "_normal");
    }

    int gateSum() {
        Integer sum = host.gateSum();
        assertNotNull(host.screen(), sum);
        return sum;
    }

    /** Taps the tab button whose up image is the texture. */
    void tapTab(String texture) {
        Actor tab = findButton(host.stage().getRoot(), texture);
        assertNotNull(texture, tab);
        host.tap(tab);
        host.play(0.5f);
    }

    static Actor findButton(Actor a, String texture) {
        if (a instanceof Button && ((Button) a).getStyle().up instanceof TextureRegionDrawable) {
            // The cast assumes the up image is backed by a file. Matching is by substring of the
            // file path, so the first button in depth-first order whose path contains the text
            // wins.
            FileTextureData d = (FileTextureData) ((TextureRegionDrawable) ((Button) a).getStyle().up).getRegion().getTexture().getTextureData();
            if (d.getFileHandle().path().contains(texture)) return a;
        }
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) {
            Actor f = findButton(c, texture);
            if (f != null) return f;
        }
        return null;
    }

    /** From home through the parent icon (and the gate, if on) to the parents' settings screen. */
    void openParentScreen(boolean gated, boolean failGateOnce) {
        host.tap("main/imgs/ic_parent.png");
        if (gated) answerGate(failGateOnce);
        else assertNull("gate switched off", host.find("button_number9_normal"));
        reach(ParentsMenuScreen.class, 20);
        host.tap("parents/ic_setting.png");
        reach(ParentScreen.class, 10);
    }

    void openParentScreen(boolean gated) {
        openParentScreen(gated, false);
    }

    /** Signs in through the login menu's account panel. */
    void signIn(String phone, String password) {
        // Each tap settles for 1.2 s so the next panel is up before the following tap. The two
        // fields are then found by their hint text.
        tapAndSettle("anniu1052");
        tapAndSettle("login/img/ic_login.png");
        fill("请输入手机号", phone);
        fill("请输入密码", password);
        host.tap("login/img/ic_enter.png");
        reach(HomeScreen.class, 40);
    }

    /** The app ends (activity destroyed, MainGame disposed) and starts again from Launcher. */
    void restart() {
        // The lifecycle calls run in order on the launcher's GL thread before the host starts a
        // new launch.
        GdxRobolectric.withGlThread(host.launcher, () -> host.controller.pause().stop().destroy());
        host.start();
    }

    /** The actor of the type in the same group as the one showing the text. */
    <T extends Actor> T besides(String text, Class<T> type) {
        Actor a = host.find(text);
        assertNotNull(text, a);
        // Returns the first sibling of that type in child order. The actor showing the text counts
        // too if it has the type.
        for (Actor c : a.getParent().getChildren()) if (type.isInstance(c)) return type.cast(c);
        throw new AssertionError("no " + type.getSimpleName() + " beside " + text);
    }
}
