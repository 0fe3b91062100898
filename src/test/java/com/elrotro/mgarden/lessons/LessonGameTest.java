/*
 * Runs a lesson game through the map's bridge and checks how the app behaves when the lesson ends.
 * launch makes the bridge call, confirms one new GameActivity intent, pauses the map's activity
 * and builds the GameActivity. playGame steps its frames in real time until it finishes. backToMap
 * waits for the process exit, which ProcessEnd catches, then resumes the map. The test runs a
 * sound lesson first, then corrupts one of its images and expects a dialog naming the damaged
 * lesson.
 */
package com.elrotro.mgarden.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.utils.GameActivity;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.video.LogicLesson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * JOBS E7: the bridge starts utils/GameActivity for a lesson; it loads the lesson game from the lesson
 * dex (the stand-in com.elrotro.market.AndroidLauncher) and drives it; a lesson whose assets cannot be
 * read is reported to the map's activity, which names the damaged lesson when it comes back.
 * ClassItem would make the bridge call, but its items never match the server's lesson names (the
 * hidden name prefix in BaseClassStage), so the test makes the call the item makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.LANDSCAPE)
public class LessonGameTest {
    final AppHost host = new AppHost();

    /** GameActivity ends its own process with System.exit when it finishes; here the exit is noted instead. */
    static final class ProcessEnd extends SecurityManager {
        /**
         * Exit statuses seen, in order. A copy-on-write list is used because the exit may be
         * attempted off the test thread while backToMap polls the list.
         */
        final List<Integer> exits = new CopyOnWriteArrayList<>();

        /**
         * Allows every permission, so installing this manager blocks nothing except the exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            exits.add(status);
            // Throwing stops System.exit from ending the test JVM. The status has already been
            // recorded.
            throw new SecurityException("the lesson's process ends here");
        }
    }

    final ProcessEnd processEnd = new ProcessEnd();

    @After
    public void stop() {
        // Removed before the host stops, so a later exit is not intercepted.
        System.setSecurityManager(null);
        host.stop();
    }

    /** As ClassItem does: the bridge call on the GL thread, the map's activity going to the background. */
    GameActivity launch(String classId) {
        // Exactly one activity must be started by the bridge call, so the count taken before is
        // compared afterwards.
        int before = host.startedActivities.size();
        GdxRobolectric.onGlThread(() -> StorageManager.getInstance().getPlatform().startGameActivity(classId));
        host.frame();
        assertEquals(before + 1, host.startedActivities.size());
        Intent intent = host.startedLast(GameActivity.class);
        assertEquals(classId, intent.getStringExtra("classId"));
        // Pauses the map's libGDX side on its GL thread, as the activity going to the background
        // would.
        GdxRobolectric.withGlThread(host.launcher, () -> host.controller.pause());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // GameActivity hooks the lesson's asset manager 100 ms after it is created; then its surface comes up
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        GdxRobolectric.surfaceReady(game);
        return game;
    }

    /** Plays the lesson's frames until it finishes (or the seconds pass). */
    boolean playGame(GameActivity game, float seconds) {
        // The deadline is wall-clock time. With seconds at 1 the loop runs about 1000 ms, roughly
        // 30 rounds of frame, 16 ms of looper time and a 16 ms sleep.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!game.isFinishing() && System.currentTimeMillis() < end) {
            GdxRobolectric.frame(game);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            sleep(16);
        }
        // True only if the lesson finished before the deadline.
        return game.isFinishing();
    }

    /** The lesson's process ends half a second after it finished; then the map's activity is in front again. */
    void backToMap() {
        int exits = processEnd.exits.size();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds, advancing the main looper 100 ms per round, until one more
        // exit has been recorded.
        while (processEnd.exits.size() == exits && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(20);
        }
        assertEquals(exits + 1, processEnd.exits.size());
        // Resumes the map's activity and renders three frames so its stage is current again.
        host.controller.resume();
        host.frames(3);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void bridgeRunsTheLessonGameFromItsDexAndADamagedLessonIsNamedOnReturn() throws IOException {
        String uid = Lessons.signIn(host, "13900000701", "LO");
        Lessons.home(host);
        Lessons.open(host, "anim siwei", LogicLesson.class);
        // the preset lesson and common package were unpacked at start
        File lesson = new File(Lessons.classes(), "l00lo001");
        assertTrue(new File(lesson, "l00lo001.dex").exists());
        assertTrue(new File(Lessons.classes(), "common/common.dex").exists());
        // Installed only after start-up and the checks above, so earlier code runs without it.
        System.setSecurityManager(processEnd);

        // a sound lesson: its game starts in the activity, back ends it, the play time is reported
        GameActivity game = launch("l00lo001");
        assertNotNull("the lesson game started libGDX in the activity", game.getGraphics());
        // A sound lesson is still running after one second, so false is expected.
        assertFalse(playGame(game, 1));
        game.onBackPressed();
        assertTrue(game.isFinishing());
        MobclickAgent.Event event = lastEvent("open_clazz_event");
        assertEquals("l00lo001", event.params.get("classId"));
        assertEquals(uid, event.params.get("uid"));
        // Back is pressed before any play time passes, so the reported time is "0".
        assertEquals("0", event.params.get("time"));
        backToMap();
        // No dialog after a sound lesson, which separates this case from the damaged one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(host.stage() instanceof LogicLesson);

        // a damaged lesson: an image of it cannot be read, the game reports it and ends
        try (FileOutputStream out = new FileOutputStream(new File(lesson, "bg.png"))) {
            out.write("not an image".getBytes("UTF-8"));
        }
        game = launch("l00lo001");
        // Up to 10 seconds are allowed for the asset error to end the game.
        assertTrue("the asset error ends the lesson", playGame(game, 10));
        backToMap();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("麦田思维第1课已损坏", shadowTitle(dialog));
        assertEquals("请您长按课程按钮删除课程后，重新进行下载安装！",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }

    static MobclickAgent.Event lastEvent(String id) {
        List<MobclickAgent.Event> events = MobclickAgent.getEvents();
        // Searches from the newest event backwards, so the latest matching event is returned. If
        // none matches, the assertion error lists every event.
        for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).id.equals(id)) return events.get(i);
        throw new AssertionError("no " + id + " in " + events);
    }
}
