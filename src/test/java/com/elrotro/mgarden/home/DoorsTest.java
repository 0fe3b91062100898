/*
 * Drives one signed-in user through the home hub with an AppHost that plays frames and taps
 * actors. The house guide's halo leads through the grade choice into the LO map, then the dog is
 * tapped and sent running, then each chosen subject's door is opened and left again. The helpers
 * enters and back wrap every visit: on the way in they check the log for the loading screen, and
 * on the way out they wait until HomeScreen is back and settled. The steps must run in this order,
 * because the house guide shows only while guide_house is unset and the signpost indices follow
 * the pages list.
 */
package com.elrotro.mgarden.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.utils.widgets.AnimationActor;
import com.elrotro.mgarden.video.EnglishLesson;
import com.elrotro.mgarden.video.LogicLesson;
import com.elrotro.mgarden.video.MathLesson;
import com.elrotro.mgarden.video.SinologyLesson;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * JOBS D3, D4 (lesson maps), D11 (house guide): a new user's first door through the house halo, the
 * grade choice on the first MA and LO visits, the dog, and each subject's door to its lesson map
 * through the loading screen and back.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host, and stop
     * releases it afterwards.
     */
    final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void doorsOpenTheirLessonMapsAndTheFirstMaAndLoVisitsAskTheGrade() {
        String uid = Hub.signIn(host, "13900000062");
        // The subject prefs map the uid to a comma-separated list of chosen subjects; the expected
        // pages put LO (siwei) first and then RZ, MA and EN in this order.
        Hub.prefs("subject").edit().putString(uid, "RZ,MA,EN").commit();
        Hub.musicOff();
        Hub.start(host);
        Hub.home(host);
        assertEquals(Arrays.asList("siwei", "renzi", "shuxue", "yingyu"), Hub.pages(host));

        // D11: a new user is shown the house; the halo opens the LO door: first the grade choice
        assertTrue(host.playUntil(() -> host.find("main/imgs/halo_big.png") != null, 10));
        host.tap("GuideHalo");
        assertTrue(host.playUntil(() -> host.find("#determine") != null, 5));
        assertTrue(Hub.prefs("settings").getBoolean("guide_house", false));
        // Half a second of frames passes before the grade buttons are tapped.
        host.play(0.5f);
        host.tap("#grade2");
        host.tap("#determine");
        enters(LogicLesson.class);
        // Choosing grade2 stores 2 under grade_LO followed by the uid; the default 0 would mean
        // nothing was stored.
        assertEquals(2, Hub.prefs("settings").getInt("grade_LO" + uid, 0));

        // back home: the house guide is not shown again (the guidepost's is next)
        back();
        assertNull(host.find("main/imgs/halo_big.png"));
        // halo_small is the guidepost's guide, which comes after the house guide.
        assertTrue(host.find("main/imgs/halo_small.png") != null);

        // D3: the dog reacts to a tap and runs to a tapped spot of the ground
        AnimationActor dog = Hub.current(host).findActor("main/anims/others/gou.json");
        assertTrue(host.playUntil(() -> dog.isVisible() && "idle".equals(dog.getSkeleton().getCurrentAnimation()), 10));
        host.tap(dog);
        assertTrue(Arrays.asList("bark", "full", "greed").contains(dog.getSkeleton().getCurrentAnimation()));
        assertTrue(host.playUntil(() -> "idle".equals(dog.getSkeleton().getCurrentAnimation()), 10));
        // This is the dog's x before the run; after the ground is tapped at page point (400, 60),
        // the dog must come back to the left of it.
        float from = dog.getX();
        tapScene(400, 60);
        // During the run a separate dog_side animation is shown and the idle dog stays hidden
        // until it arrives.
        AnimationActor runner = (AnimationActor) Hub.onPage(host, "anim dog_side");
        assertEquals("run", runner.getSkeleton().getCurrentAnimation());
        assertFalse(dog.isVisible());
        assertTrue(host.playUntil(() -> dog.isVisible(), 10));
        assertTrue(dog.getX() < from);

        // D4: RZ opens its map without a grade choice
        host.tap(Hub.onPage(host, "anim lubiao"));
        // Each signpost tap moves one page on: 0 is LO, 1 is RZ, 2 is MA and 3 is EN.
        Hub.reaches(host, 1);
        host.tap(Hub.onPage(host, "anim renzi"));
        enters(SinologyLesson.class);
        back();

        // MA: the first visit asks the grade; closed without a choice it starts at basic
        host.tap(Hub.onPage(host, "anim lubiao"));
        Hub.reaches(host, 2);
        host.tap(Hub.onPage(host, "anim shuxue"));
        assertTrue(host.playUntil(() -> host.find("#determine") != null, 5));
        host.play(0.5f);
        // A tap at screen point (5, 5), outside the dialog, closes it without a choice; the grade
        // then reads 1, not the default 0.
        GdxRobolectric.tap(host.launcher, 5, 5);
        enters(MathLesson.class);
        assertEquals(1, Hub.prefs("settings").getInt("grade_MA" + uid, 0));
        back();

        host.tap(Hub.onPage(host, "anim lubiao"));
        Hub.reaches(host, 3);
        host.tap(Hub.onPage(host, "anim yingyu"));
        enters(EnglishLesson.class);
    }

    /** The door leads through the loading screen to the map. */
    void enters(Class<?> map) {
        // Only log lines added after this point are searched, so a loading screen from an earlier
        // visit cannot satisfy the check.
        int seen = host.log().size();
        assertTrue(map.getSimpleName() + " not reached:\n" + host.screen(), host.playUntilStage(map, 30));
        assertTrue(host.log().subList(seen, host.log().size()).stream().anyMatch(l -> l.startsWith("shows stage LoadingScreen")));
        host.play(0.6f);
    }

    void back() {
        host.back();
        assertTrue(host.playUntilStage(HomeScreen.class, 10));
        // Waits until the page takes taps again, so the next signpost tap is not lost.
        Hub.settled(host);
    }

    /** A tap at a point of the current page (its own coordinates: the page is scaled on narrow screens). */
    void tapScene(float x, float y) {
        // The page-local point goes to stage coordinates through the page's own transform, then to
        // screen pixels for the tap; on a scaled page (400, 60) does not land at stage (400, 60).
        Vector2 p = host.stage().stageToScreenCoordinates(Hub.current(host).localToStageCoordinates(new Vector2(x, y)));
        GdxRobolectric.tap(host.launcher, p.x, p.y);
        host.frame();
    }
}
