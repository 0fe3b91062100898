/*
 * Gives the home tests shared static helpers to sign in, seed SharedPreferences, and find and
 * drive the hub's pages through an AppHost. Pages are the PetScene actors found by a depth-first
 * walk of the stage in child order. The current page is the one at PageIndicator's index, so
 * current, onPage and reaches all need that indicator on the stage. The waiting helpers play
 * frames until a condition holds and fail with the host's screen dump. The popup helpers treat a
 * popup's index among the stage's top-level actors as its stacking order.
 */
package com.elrotro.mgarden.home;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.popup.CouponPopup;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.popup.PageIndicator;
import com.elrotro.mgarden.popup.PetScene;
import com.elrotro.mgarden.popup.PopupAdActor;
import com.elrotro.mgarden.popup.PrizeActor;
import com.elrotro.mgarden.popup.TeachingPanel;
import com.elrotro.mgarden.utils.classcache.AppServices;
import com.elrotro.mgarden.utils.widgets.AnimationActor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The home hub as a user sees and drives it: its pages, the current page, the parent gate. */
final class Hub {
    private Hub() {}

    static SharedPreferences prefs(String name) {
        // Reads and writes the named file in the Robolectric application's private storage, so
        // tests can seed values before start and check them afterwards.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Registers the user and stores its session (an earlier sign-in); returns the uid. */
    static String signIn(AppHost host, String phone) {
        // signedIn returns the login JSON, and the uid sits under its info object.
        return host.signedIn(phone, "secret-" + phone).getJSONObject("info").getString("uid");
    }

    /** The parent's "music off" setting: lesson maps start no background track (theirs is a blanked path). */
    static void musicOff() {
        prefs("settings").edit().putBoolean("sp_bg_music_enable", false).commit();
    }

    /** The guides this device has already shown (house, guidepost, slide). */
    static void guidesSeen(String... guides) {
        SharedPreferences.Editor e = prefs("settings").edit();
        // Each name becomes the key guide_<name> set to true; for example "house" gives
        // guide_house.
        for (String g : guides) e.putBoolean("guide_" + g, true);
        // commit, unlike apply, returns only after the write is done.
        e.commit();
    }

    static void start(AppHost host) {
        host.start();
    }

    static void home(AppHost host) {
        assertTrue("home not reached:\n" + host.screen(), host.playUntilStage(HomeScreen.class, 60));
    }

    static List<PetScene> scenes(AppHost host) {
        List<PetScene> out = new ArrayList<>();
        collect(host.stage().getRoot(), out);
        return out;
    }

    private static void collect(Actor a, List<PetScene> out) {
        // The children of a PetScene are not searched, so the list holds only outermost scenes, in
        // depth-first order.
        if (a instanceof PetScene) out.add((PetScene) a);
        else if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) collect(c, out);
    }

    /** The subject each page shows, in page order: the scene's building (its Spine name) or "video" for the TV row. */
    static List<String> pages(AppHost host) {
        List<String> out = new ArrayList<>();
        for (PetScene scene : scenes(host)) {
            // The first child that is a TeachingPanel or an AnimationActor names the page; a scene
            // with neither still adds null, so the indices stay in line with scenes.
            String name = null;
            for (Actor c : scene.getChildren()) {
                if (c instanceof TeachingPanel) name = "video";
                else if (c instanceof AnimationActor) name = AppHost.describe(c).replace("[button ", "").replace("]", "").replace("anim ", "");
                if (name != null) break;
            }
            out.add(name);
        }
        return out;
    }

    static PageIndicator indicator(AppHost host) {
        // Only top-level stage actors are searched; when no indicator is there this returns null,
        // and page then throws a NullPointerException.
        for (Actor a : host.stage().getActors()) if (a instanceof PageIndicator) return (PageIndicator) a;
        return null;
    }

    static int page(AppHost host) {
        return indicator(host).getCurrentPage();
    }

    static PetScene current(AppHost host) {
        // Uses the indicator's page index as an index into the scene list, so the indicator and
        // the scenes must count pages in the same order.
        return scenes(host).get(page(host));
    }

    /** The current page's actor whose description contains the text. */
    static Actor onPage(AppHost host, String what) {
        Actor found = find(current(host), what);
        assertNotNull("no '" + what + "' on page " + page(host) + ":\n" + host.screen(), found);
        return found;
    }

    static Actor find(Actor a, String what) {
        // A hidden actor and everything under it are skipped, so a hidden dog or an invisible
        // layer never matches.
        if (!a.isVisible()) return null;
        // Matches any substring of the description, and the first match in depth-first order wins.
        if (AppHost.describe(a).contains(what)) return a;
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) {
            Actor f = find(c, what);
            if (f != null) return f;
        }
        return null;
    }

    /** Plays until the current page takes taps again (the dog has come in and greeted). */
    static void settled(AppHost host) {
        // The page and the stage root must both accept touches, and the host must report the
        // screen as shown.
        assertTrue("page " + page(host) + " stays busy", host.playUntil(() -> current(host).isTouchable()
                && host.stage().getRoot().isTouchable() && host.shown(), 20));
        // A short extra play after the condition holds, before the caller's next tap.
        host.play(0.3f);
    }

    /** Plays until the indicator shows the page, then until it is settled. */
    static void reaches(AppHost host, int page) {
        // On failure the message shows the last log lines and the screen dump.
        assertTrue("page " + page + " not reached (on " + page(host) + ")\n" + tail(host) + host.screen(), host.playUntil(() -> page(host) == page, 5));
        settled(host);
    }

    static String tail(AppHost host) {
        // Gives the last four log lines, or fewer when the log is shorter; a log of 2 lines gives
        // subList(0, 2).
        return String.join("\n", host.log().subList(Math.max(0, host.log().size() - 4), host.log().size())) + "\n";
    }

    /** Answers the parent gate's addition. */
    static void gate(AppHost host) {
        host.passGate(5);
    }

    /** Plays until the app starts an activity and returns its intent. */
    static Intent started(AppHost host, int before) {
        assertTrue("no activity started:\n" + host.screen(), host.playUntil(() -> host.startedActivities.size() > before, 10));
        // The intent at index before is the first one started after the caller took its count.
        return host.startedActivities.get(before);
    }

    /** The user comes back from another activity (AndroidLauncher pauses and resumes). */
    static void comeBack(AppHost host) {
        // Pauses and resumes the controller on the GL thread, as the launcher's lifecycle would;
        // the following frame lets the game react.
        GdxRobolectric.withGlThread(host.launcher, () -> host.controller.pause().resume());
        host.frame();
    }

    /** The stage position of the home popup of the type (ad, coupon, prize), -1 when not shown. */
    static int popup(AppHost host, Class<?> type) {
        // Scans from the top of the stage down, so the result is the top-most instance, and a
        // higher index means drawn above.
        for (int i = host.stage().getActors().size - 1; i >= 0; i--) {
            if (type.isInstance(host.stage().getActors().get(i))) return i;
        }
        return -1;
    }

    static boolean allPopupsShown(AppHost host) {
        return popup(host, PopupAdActor.class) >= 0 && popup(host, CouponPopup.class) >= 0 && popup(host, PrizeActor.class) >= 0;
    }

    /** An unclaimed coupon is offered again on each return home: the user closes it. */
    static void closeCoupon(AppHost host) {
        assertTrue(host.playUntil(() -> popup(host, CouponPopup.class) >= 0, 10));
        // Waits a moment after the coupon appears before its close button is tapped.
        host.play(1.2f);
        host.tap("main/imgs/ad_close.png");
        assertTrue(host.playUntil(() -> popup(host, CouponPopup.class) < 0, 3));
    }

    /** Waits for the popup ad, the coupon and the prize the server has, then closes them as a user would. */
    static void closePopups(AppHost host) {
        assertTrue("popups:\n" + host.screen(), host.playUntil(() -> allPopupsShown(host), 20));
        host.play(1.2f);
        // Back hides the popup ad first; the coupon and the prize are then closed one by one.
        host.back();
        // Runs at most four rounds, and each round closes whichever of the coupon and the prize
        // lies higher. With the coupon at 5 and the prize at 4, the coupon closes first and the
        // prize after it. The loop stops once neither is found.
        for (int i = 0; i < 4 && (popup(host, CouponPopup.class) >= 0 || popup(host, PrizeActor.class) >= 0); i++) {
            // An absent coupon has index -1, so the prize branch is taken while only the prize
            // remains.
            if (popup(host, CouponPopup.class) > popup(host, PrizeActor.class)) host.tap("main/imgs/ad_close.png");
            else GdxRobolectric.tap(host.launcher, 5, 5); // the prize's mask
            host.play(0.8f);
        }
        assertTrue(host.screen(), popup(host, PopupAdActor.class) < 0 && popup(host, CouponPopup.class) < 0 && popup(host, PrizeActor.class) < 0);
    }

    /** A finger swipe across the game view from one point to another (view pixels), in moves one frame apart. */
    static void swipe(AppHost host, float fromX, float fromY, float toX, float toY, int moves) {
        android.view.View v = GdxRobolectric.graphics(host.launcher).getView();
        long t = android.os.SystemClock.uptimeMillis();
        // Sends moves + 2 events: DOWN at i = 0, MOVEs for i = 1 to moves, and UP at i = moves +
        // 1. With moves = 10 the MOVEs run from f = 0.1 to f = 1.0, and the UP is clamped to f =
        // 1, so it lands on the end point.
        for (int i = 0; i <= moves + 1; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == moves + 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            float f = Math.min(i, moves) / (float) moves;
            // Every event shares down time t and is 16 ms after the one before, so fewer moves
            // make a faster swipe.
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + i * 16, action, fromX + (toX - fromX) * f, fromY + (toY - fromY) * f, 0);
            v.dispatchTouchEvent(e);
            // recycle hands the event back to MotionEvent's pool once it has been dispatched.
            e.recycle();
            // A frame after each event lets the game see each move on its own frame.
            host.frame();
        }
    }

    /** A swipe across most of the view's width at 70% of its height (below the guide halos); left = finger to the left. */
    static void swipe(AppHost host, boolean left, int moves) {
        android.view.View v = GdxRobolectric.graphics(host.launcher).getView();
        // Runs between 92% and 5% of the width; on a view 1280 px wide that is from 1177.6 to 64
        // px.
        float a = v.getWidth() * 0.92f, b = v.getWidth() * 0.05f, y = v.getHeight() * 0.7f;
        if (left) swipe(host, a, y, b, y, moves);
        else swipe(host, b, y, a, y, moves);
    }
}
