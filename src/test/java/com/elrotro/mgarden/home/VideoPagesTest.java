/*
 * Drives one signed-in session across the home pages. It signs in, marks the guides as seen,
 * starts the app and checks the four page names. It then moves page by page with the lubiao
 * animation and taps a target on each page. The helpers below check the result: grid waits for the
 * course grid screen and its background. asked polls the server's recorded request for the
 * expected class_type. back returns to the home screen. The story tap is checked through the
 * intents the host has captured.
 */
package com.elrotro.mgarden.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.video.ClassVideoScreen;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * JOBS D4 (video, song and story doors), D5: the video page's TV row introduces its courses and a
 * tapped TV opens that course's video grid; the song house's doors open the song grid; the story
 * house opens the story app.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPagesTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AppHost and
     * its own server, which stop() shuts down afterwards.
     */
    final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void tvRowSongHouseAndStoryHouseOpenTheirContent() {
        // The returned uid is kept because the story intent must carry the same value as its "uid"
        // extra.
        String uid = Hub.signIn(host, "13900000063");
        // The subject list is stored under the user's uid before Hub.start, so it is already in
        // place when the app starts.
        Hub.prefs("subject").edit().putString(uid, "LI,EGZH,STORY").commit();
        Hub.guidesSeen("house", "guidepost", "slide");
        Hub.start(host);
        Hub.home(host);
        assertEquals(Arrays.asList("siwei", "video", "erge", "gushi"), Hub.pages(host));
        Hub.closePopups(host);
        Hub.settled(host);

        // D5: on the video page the TVs take turns introducing their courses
        host.tap(Hub.onPage(host, "anim lubiao"));
        // Page index 1 is "video" in the list checked above (0 siwei, 1 video, 2 erge, 3 gushi);
        // the song and story steps below use 2 and 3.
        Hub.reaches(host, 1);
        // Passes as soon as the #HI or #GE TV's character plays "speak", within 7 s; equals is
        // called on the literal, so a null animation name just does not match.
        assertTrue(host.playUntil(() -> "speak".equals(speaker("#HI")) || "speak".equals(speaker("#GE")), 7));
        host.tap(Hub.onPage(host, "#LI"));
        assertEquals("speak", speaker("#LI"));
        grid("classes/videos/rgb888_bg_LI.png");
        asked("clazzAction_getVideoClassListByType.do", "20");
        back();
        Hub.closeCoupon(host);

        // D4: the song house's left door opens the Chinese songs
        host.tap(Hub.onPage(host, "anim lubiao"));
        Hub.reaches(host, 2);
        host.tap(Hub.onPage(host, "anim erge"));
        grid("classes/videos/rgb888_bg_EG.png");
        asked("clazzAction_getSongClassListByType.do", "44");
        back();
        Hub.closeCoupon(host);

        // the story house opens the story app as the signed-in user
        host.tap(Hub.onPage(host, "anim lubiao"));
        Hub.reaches(host, 3);
        // Counted before the tap, so only activities started after it are looked at when reading
        // the story intent.
        int before = host.startedActivities.size();
        host.tap(Hub.onPage(host, "anim gushi"));
        Intent story = Hub.started(host, before);
        assertEquals("com.elrotro.story.launcher", story.getAction());
        assertEquals(uid, story.getStringExtra("uid"));
    }

    /** The animation the TV's character plays. */
    String speaker(String tv) {
        com.badlogic.gdx.scenes.scene2d.Group set = (com.badlogic.gdx.scenes.scene2d.Group) Hub.onPage(host, tv);
        // Expects the TV's group to hold the character's AnimationActor at child index 1; any
        // other layout throws ClassCastException or IndexOutOfBoundsException.
        return ((com.elrotro.mgarden.utils.widgets.AnimationActor) set.getChildren().get(1)).getSkeleton().getCurrentAnimation();
    }

    void grid(String background) {
        // The screen dump is the assertion message, so a time-out reports what was on stage
        // instead.
        assertTrue(host.screen(), host.playUntilStage(ClassVideoScreen.class, 30));
        assertNotNull(host.screen(), host.find(background));
        host.play(0.6f);
    }

    /** The grid asked the server for its course's list (the class type the server files it under). */
    void asked(String action, String classType) {
        // lastRequest is checked for null before its class_type is read, so the poll keeps waiting
        // until the grid's request has arrived.
        assertTrue(host.playUntil(() -> host.server.lastRequest(action) != null
                && classType.equals(host.server.lastRequest(action).get("class_type")), 10));
    }

    void back() {
        host.back();
        assertTrue(host.playUntilStage(HomeScreen.class, 10));
        Hub.settled(host);
    }
}
