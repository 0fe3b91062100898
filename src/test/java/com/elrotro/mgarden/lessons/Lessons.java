/*
 * Test helpers that drive the app as a user would, on a libGDX stage hosted by Robolectric. signIn
 * seeds shared preferences and a registered session. home and homeWithoutGuides start the app and
 * clear the hub's popups, pageTo and open walk to a subject's door, and the other methods find,
 * check and tap actors. Actors are found by their AppHost.describe text, and taps turn stage
 * coordinates into view pixels before the touch goes to the game view. signIn must run before
 * home, because the app reads the preferences it commits when it starts.
 */
package com.elrotro.mgarden.lessons;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.popup.CouponPopup;
import com.elrotro.mgarden.popup.PetScene;
import com.elrotro.mgarden.popup.PopupAdActor;
import com.elrotro.mgarden.popup.PrizeActor;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.utils.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The way into the lesson maps and the video grid as a signed-in user takes it from the home hub. */
final class Lessons {
    private Lessons() {}

    /**
     * Every helper reads and writes preferences and providers through this Robolectric
     * application, so they share that state with the app under test.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the user, stores its session and the subjects the user chose earlier (home pages), and
     * the parent's "music off" setting: the maps' background track is a blanked path. Returns the uid.
     */
    static String signIn(AppHost host, String phone, String subjects) {
        // Written with commit rather than apply, so the value is stored before the call returns
        // and before the app starts reading it.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("sp_bg_music_enable", false).commit();
        // The uid comes from the info object of the sign-in reply; the password is built from the
        // phone, so each phone has its own fixed password.
        String uid = host.signedIn(phone, "secret-" + phone).getJSONObject("info").getString("uid");
        // The subject choice is stored with the uid as its key, so it applies only to the user
        // just signed in.
        app().getSharedPreferences("subject", Context.MODE_PRIVATE).edit().putString(uid, subjects).commit();
        return uid;
    }

    /** Starts the app and waits for the home hub. */
    static void home(AppHost host) {
        host.start();
        // Fails the test unless the home hub becomes the stage within 60 s of play.
        assertTrue(host.playUntilStage(HomeScreen.class, 60));
    }

    /** The home hub's guides were seen before: the hub then shows its popups (ad, coupon), closed here as a user does. */
    static void homeWithoutGuides(AppHost host) {
        // All three guide flags are set to true, so the hub skips its guides and goes on to its
        // popups.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("guide_house", true).putBoolean("guide_guidepost", true).putBoolean("guide_slide", true).commit();
        home(host);
        // Waits up to 20 s for both the ad and the coupon popup; the result is not asserted, so
        // the loop below also copes with popups that never appear.
        host.playUntil(() -> popup(host, PopupAdActor.class) >= 0 && popup(host, CouponPopup.class) >= 0, 20);
        host.play(1.2f);
        // Up to six close attempts, ending as soon as no ad, coupon or prize popup is left on the
        // stage; the bound stops the loop if a popup never closes.
        for (int i = 0; i < 6 && (popup(host, PopupAdActor.class) >= 0 || popup(host, CouponPopup.class) >= 0 || popup(host, PrizeActor.class) >= 0); i++) {
            // The ad's close button is tapped when present; otherwise the tap lands at view pixel
            // (5, 5), near the view's corner.
            if (host.find("main/imgs/ad_close.png") != null) host.tap("main/imgs/ad_close.png");
            else GdxRobolectric.tap(host.launcher, 5, 5);
            host.play(0.8f);
        }
    }

    /** The stage position of the home popup of the type, -1 when not shown. */
    static int popup(AppHost host, Class<?> type) {
        // Scans from the last stage actor, which is drawn on top, so the index of the topmost
        // instance is returned.
        for (int i = host.stage().getActors().size - 1; i >= 0; i--) {
            if (type.isInstance(host.stage().getActors().get(i))) return i;
        }
        return -1;
    }

    /** Taps a subject's door on the home hub (the first visit of MA/LO asks the grade first) and waits for the stage. */
    static void open(AppHost host, String door, Class<?> stage) {
        // Taps a visible part of the door rather than its centre, which may be covered.
        tapShown(host, host.find(door));
        assertTrue(host.screen(), host.playUntilStagePastGrade(stage, 30));
    }

    /** Follows the home hub's signposts (the page's "lubiao") to the door's page and waits for the door. */
    static void pageTo(AppHost host, String door) {
        // The door may sit on a page not yet on screen, so the search includes hidden and
        // off-screen actors.
        Actor page = anyActor(host.stage().getRoot(), door);
        assertTrue(host.screen(), page != null);
        while (!(page instanceof PetScene)) page = page.getParent();
        final Actor scene = page;
        // At most five signpost taps, stopping as soon as the page's centre lies inside the view.
        for (int i = 0; i < 5 && !onScreen(host, scene); i++) {
            // Waits until the root takes touches again and a touchable signpost is on screen
            // before tapping it.
            host.playUntil(() -> host.stage().getRoot().isTouchable() && onScreenActor(host, "anim lubiao") != null, 20);
            host.tap(onScreenActor(host, "anim lubiao"));
            host.playUntil(() -> onScreen(host, scene), 5);
        }
        // The page being on screen is not enough: the door itself must have a point that is
        // uncovered and inside the view.
        assertTrue(door + " not shown:\n" + host.screen(), host.playUntil(() -> shownPoint(host, host.find(door)) != null, 20));
        host.play(1);
    }

    /** The first actor (shown or not) whose description contains the text. */
    static Actor anyActor(Actor actor, String what) {
        // Depth-first with the parent before its children, so the first match in that order wins,
        // shown or not.
        if (AppHost.describe(actor).contains(what)) return actor;
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) {
            Actor found = anyActor(child, what);
            if (found != null) return found;
        }
        return null;
    }

    /** A point (view pixels) of the actor the user sees and can tap: inside the game view, not covered; or null. */
    static Vector2 shownPoint(AppHost host, Actor actor) {
        if (actor == null) return null;
        View view = GdxRobolectric.graphics(host.launcher).getView();
        // Probes a 7 by 7 grid over the actor, row by row from the lower-left: i = 0 gives (w/14,
        // h/14), i = 24 the centre, i = 48 (13w/14, 13h/14).
        for (int i = 0; i < 49; i++) {
            float x = actor.getWidth() * (0.5f + ((i % 7) - 3) / 7f), y = actor.getHeight() * (0.5f + ((i / 7) - 3) / 7f);
            Vector2 p = actor.localToStageCoordinates(new Vector2(x, y));
            // The hit test needs stage coordinates, so it runs before p is converted in place to
            // view pixels on the next line.
            Actor hit = host.stage().hit(p.x, p.y, true);
            host.stage().stageToScreenCoordinates(p);
            // A point counts only when the topmost actor there is the actor or one of its
            // descendants and the point lies inside the view.
            if (hit != null && hit.isDescendantOf(actor) && p.x >= 0 && p.x <= view.getWidth() && p.y >= 0 && p.y <= view.getHeight()) return p;
        }
        return null;
    }

    /** A tap on a part of the actor the user sees (its centre may be covered). */
    static void tapShown(AppHost host, Actor actor) {
        Vector2 p = shownPoint(host, actor);
        // Fails with the screen's description instead of tapping an actor that is covered or off
        // screen.
        if (p == null) throw new AssertionError(AppHost.describe(actor) + " cannot be tapped:\n" + host.screen());
        GdxRobolectric.tap(host.launcher, p.x, p.y);
        // One frame lets the game handle the tap before the caller goes on.
        host.frame();
    }

    /** A finger held on the actor for the seconds, then lifted (a long press). */
    static void longPress(AppHost host, Actor actor, float seconds) {
        // Unlike tapShown, the press goes to the actor's centre, covered or not.
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        host.stage().stageToScreenCoordinates(p);
        View v = GdxRobolectric.graphics(host.launcher).getView();
        // Both down time and event time are the current uptime, the clock MotionEvent uses.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0);
        v.dispatchTouchEvent(down);
        // The event goes back to the MotionEvent pool once dispatched.
        down.recycle();
        // The finger stays down while the game plays for the given seconds, so the app sees a held
        // touch.
        host.play(seconds);
        t = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0);
        v.dispatchTouchEvent(up);
        up.recycle();
        host.frame();
    }

    /** The visible button on screen whose description contains the text. */
    static Actor onScreenActor(AppHost host, String what) {
        List<Actor> all = new ArrayList<>();
        collect(host.stage().getRoot(), all);
        // Scans backwards, so among visible, touchable matches the one drawn last, on top, wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            Actor a = all.get(i);
            // Only Touchable.enabled actors count, so groups that only pass touches on to their
            // children are skipped.
            if (a.getTouchable() == Touchable.enabled && AppHost.describe(a).contains(what) && onScreen(host, a)) return a;
        }
        return null;
    }

    private static void collect(Actor actor, List<Actor> out) {
        // A hidden actor hides its whole subtree, so none of its children are collected.
        if (!actor.isVisible()) return;
        out.add(actor);
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) collect(child, out);
    }

    /** Whether the actor's centre lies inside the game view (the part of the stage the user sees). */
    static boolean onScreen(AppHost host, Actor actor) {
        if (actor == null) return false;
        // Only the centre is tested; a covered actor still counts as on screen.
        Vector2 p = host.stage().stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        View view = GdxRobolectric.graphics(host.launcher).getView();
        return p.x >= 0 && p.x <= view.getWidth() && p.y >= 0 && p.y <= view.getHeight();
    }

    /** The folder the app keeps lessons, videos and covers in. */
    static File classes() {
        // The path is built from the storage manager's platform on each call rather than kept.
        return new File(StorageManager.getInstance().getPlatform().getClassPathBase(), "classes");
    }

    /** Answers the parent gate's addition on screen. */
    static void gate(AppHost host) {
        host.passGate(5);
    }

    /** The user comes back from another activity (AndroidLauncher pauses and resumes). */
    static void comeBack(AppHost host) {
        // Pause and resume run together on the GL thread, then three frames let the resumed app
        // draw before the caller checks anything.
        GdxRobolectric.withGlThread(host.launcher, () -> host.controller.pause().resume());
        host.frames(3);
    }

}
