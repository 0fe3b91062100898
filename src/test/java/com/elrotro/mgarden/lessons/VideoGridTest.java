/*
 * An end-to-end test of the CH video grid. It signs in, walks from the home hub to the grid, then
 * checks cell states, download, covers, paging, playback with seeking, the result window, deletion
 * by long press and the locked purchase path. Cell state comes from labels, which joins each
 * cell's visible texts, and records reads the play count the app writes to a content provider. The
 * steps share one test because each needs the one before: playback needs the download, and the
 * delete needs a downloaded file. A smaller test checks that one tips dialog can be shown and
 * confirmed twice.
 */
package com.elrotro.mgarden.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.screen.ClassroomScreen;
import com.elrotro.mgarden.screen.TipsDialog;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;
import com.elrotro.mgarden.video.ClassVideoScreen;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * JOBS E11 (video grid and paging), E12 (download, buy behind the parent gate, delete by long press),
 * E13 (player: play/pause, seek, back) and E14 (result window, its event and record) for the CH videos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.LANDSCAPE)
public class VideoGridTest {
    /**
     * Each test instance gets its own host, which stop shuts down after the test.
     */
    final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /** The grid's cell for the video id (cells are named by the video they show). */
    Group cell(String id) {
        // A cell is found by # plus the video id; when the match is a child rather than the group,
        // its parent is taken as the cell.
        Actor a = host.find("#" + id);
        assertNotNull(host.screen(), a);
        return a instanceof Group ? (Group) a : a.getParent();
    }

    /** The texts of the grid's six cells, in order. */
    List<String> labels() {
        List<String> out = new ArrayList<>();
        // The cast assumes the grid is the current stage, so callers must reach ClassVideoScreen
        // first.
        ClassVideoScreen grid = (ClassVideoScreen) host.stage();
        for (Actor a : grid.getActors()) {
            // Only top-level stage actors are checked, and a cell is a named Group that carries a
            // user object.
            if (a instanceof Group && a.getName() != null && a.getUserObject() != null) {
                String text = "";
                for (Actor c : ((Group) a).getChildren()) text += texts(c);
                // Each entry reads name:texts, for example l00ch001:"点击下载视频", or just l00ch001:
                // when the cell shows no text.
                out.add(a.getName() + ":" + text);
            }
        }
        return out;
    }

    static String texts(Actor a) {
        // A hidden actor adds nothing, and neither do its children.
        if (!a.isVisible()) return "";
        String d = AppHost.describe(a);
        // Only labels (quoted descriptions) and text buttons are kept: [button "x"] becomes "x"
        // once the prefix and closing bracket are removed, and images add nothing.
        String out = d.startsWith("\"") || d.startsWith("[button \"") ? d.replace("[button ", "").replace("]", "") : "";
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) out += texts(c);
        return out;
    }

    /** The cell's cover: the image under its label. */
    static String cover(Group cell) {
        // Relies on the cover being the cell's first child.
        return AppHost.describe(cell.getChildren().get(0));
    }

    int records(String uid, String classId) {
        // Reads the play count from the provider's update_ch table for this user and class, and
        // try-with-resources closes the cursor.
        try (Cursor c = Lessons.app().getContentResolver().query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"),
                null, "uid = ? AND u_cls_id = ?", new String[]{uid, classId}, null)) {
            // No row means no recorded play, so 0.
            return c.moveToNext() ? c.getInt(c.getColumnIndex("u_ch_total_times")) : 0;
        }
    }

    /** Confirms the dialog on screen and waits until it has gone. */
    void confirm() {
        // Taps the dialog's confirm button, then waits up to 3 s for the dialog background to
        // leave the stage, so later taps do not land on the dialog.
        host.tap("common/button_tips_determine.png");
        assertTrue(host.playUntil(() -> host.find("common/bg_tips_white.png") == null, 3));
    }

    /** The player's play/pause button: checked while the video plays. */
    Button playButton() {
        // Null when the player's controls are not on the stage, since casting null succeeds.
        return (Button) host.find("[button image play]");
    }

    @Test
    public void aTipsDialogShownAgainClosesAgain() {
        host.start();
        assertTrue(host.playUntilStage(LoginScreen.class, 40));
        // A one-element array lets the lambdas below assign the dialog and reuse it.
        TipsDialog[] dialog = new TipsDialog[1];
        // The dialog is built and shown on the GL thread, where the stage is driven.
        GdxRobolectric.onGlThread(() -> dialog[0] = new TipsDialog().setMessage("?"));
        // The same dialog is shown twice; the second confirm proves it can open and close again
        // after its first close.
        for (int i = 0; i < 2; i++) {
            GdxRobolectric.onGlThread(() -> dialog[0].show(host.stage(), null, null));
            host.play(0.6f);
            confirm();
        }
    }

    @Test
    public void videoGridPagesDownloadsPlaysSeeksReturnsDeletesAndALockedVideoAsksForPayment() throws Exception {
        // the device has room for downloads (1 GB free)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        String uid = Lessons.signIn(host, "13900000721", "LO,CH");
        Lessons.homeWithoutGuides(host);
        Lessons.pageTo(host, "#CH");
        // The TV inside the CH door opens the video grid.
        Lessons.tapShown(host, Lessons.anyActor(host.find("#CH"), "anim tv"));
        assertTrue(host.playUntilStage(ClassVideoScreen.class, 30));

        // E11: six cells per page, named by the videos they hold; the server's list gives their states (the
        // second free video opens once the first is done; the third is not bought)
        assertTrue(host.playUntil(() -> labels().toString().contains("l00ch003:\"未购买\""), 20));
        assertEquals("[l00ch001:\"点击下载视频\", l00ch002:\"视频未解锁\", l00ch003:\"未购买\", l00ch004:\"视频还不能下载\", "
                + "l00ch005:\"视频还不能下载\", l00ch006:\"视频还不能下载\"]", labels().toString());
        // The file the download should write, checked both after the download and after the
        // delete.
        File video = new File(Lessons.classes(), "l00ch001/l00ch001.mp4");

        // E12: a free video downloads at once (off Wi-Fi after asking), with its progress shown; the covers
        // arriving meanwhile rebind the cells and leave it running
        host.tap("\"点击下载视频\"");
        // Off Wi-Fi a warning dialog may come first; either it or the progress text ends the wait.
        host.playUntil(() -> host.find("当前wifi不可用") != null || labels().get(0).contains("下载中..."), 3);
        if (host.find("当前wifi不可用") != null) host.tap("common/button_tips_determine.png");
        assertTrue(labels().get(0), host.playUntil(() -> labels().get(0).contains("下载中..."), 3));
        assertTrue(host.playUntil(() -> host.find("common/bg_tips_white.png") == null, 3));
        assertTrue(host.playUntil(video::exists, 20));
        // Once the download ends, the first cell shows no text at all.
        assertTrue(host.playUntil(() -> labels().get(0).equals("l00ch001:"), 10));

        // covers come from the server: each listed video shows its own, the others the grid's lock image
        for (String id : new String[]{"l00ch001", "l00ch002", "l00ch003"}) {
            // The wait needs both the cover file on disk and a drawn image in the cell, so a cover
            // saved but not yet bound does not pass.
            assertTrue(host.playUntil(() -> new File(Lessons.classes(), "cover/" + id + "/" + id + ".png").exists()
                    && cover(cell(id)).equals("image (drawn)"), 10));
        }
        // A video missing from the server's list keeps the grid's lock image.
        assertEquals("image classes/videos/video.png", cover(cell("l00ch004")));
        // The update flag is 0 for the downloaded video and becomes 1 after the delete below.
        assertEquals(0, ClassManager.getInstance().getVideoInfos(CourseCategory.CH).get("l00ch001").getUpdate());

        // paging: the next page holds videos 7-12 (none listed yet), the previous one returns
        assertNull(host.find("button_preview"));
        host.tap("button_next");
        // The next page starts at l00ch007, six videos on.
        assertTrue(host.playUntil(() -> labels().get(0).startsWith("l00ch007:"), 3));
        host.play(0.5f);
        assertNotNull(host.find("button_preview"));
        assertEquals("image classes/videos/video.png", cover(cell("l00ch007")));
        host.tap("button_preview");
        assertTrue(host.playUntil(() -> labels().get(0).startsWith("l00ch001:"), 3));
        host.play(0.5f);

        // E13: the downloaded video plays; pause, play, seek; back returns to the grid
        host.tap(cell("l00ch001"));
        assertTrue(host.playUntilStage(ClassroomScreen.class, 10));
        host.tap("VideoActor");
        // After the tap on the video, the wait needs the play button present, checked and on
        // screen.
        assertTrue(host.playUntil(() -> playButton() != null && playButton().isChecked() && Lessons.onScreen(host, playButton()), 3));
        host.play(0.4f);
        host.tap(playButton());
        host.play(0.3f);
        // Each tap flips the checked state: unchecked means paused, checked means playing again.
        assertFalse(playButton().isChecked());
        host.tap(playButton());
        host.play(0.3f);
        assertTrue(playButton().isChecked());
        Actor track = host.find("[button image classes/videos/video.png]");
        Actor thumb = host.find("progress_bar_move_big");
        float trackMiddle = track.localToStageCoordinates(new Vector2(track.getWidth() / 2, 0)).x;
        // Before the seek, the thumb's right edge lies left of the track's middle by more than a
        // fifth of the track's width.
        assertTrue(thumb.localToStageCoordinates(new Vector2(thumb.getWidth(), 0)).x < trackMiddle - track.getWidth() * 0.2f);
        host.tap(track);
        host.play(0.3f);
        float thumbRight = thumb.localToStageCoordinates(new Vector2(thumb.getWidth(), 0)).x;
        // The thumb must end within a tenth of the track's width of its middle: for a 1000-unit
        // track with its middle at x = 500, the right edge must land between 400 and 600.
        assertEquals("the video plays on from the middle", trackMiddle, thumbRight, track.getWidth() * 0.1f);
        host.tap("ic_back");
        assertTrue(host.playUntilStage(ClassVideoScreen.class, 10));
        // Leaving by back before the end records no play; records are kept under the upper-case
        // class id.
        assertEquals(0, records(uid, "L00CH001"));

        // E14: played to the end, the result window shows; the play is recorded and reported
        host.tap(cell("l00ch001"));
        assertTrue(host.playUntilStage(ClassroomScreen.class, 10));
        // Up to 15 s of play lets the video end, after which the result window appears with its
        // exit button.
        assertTrue(host.playUntil(() -> host.find("anim exit") != null, 15));
        assertTrue(host.find("anim win") != null);
        // The finished play is counted once and reported as open_clazz_event with the class id and
        // uid.
        assertEquals(1, records(uid, "L00CH001"));
        MobclickAgent.Event event = LessonGameTest.lastEvent("open_clazz_event");
        assertEquals("L00CH001", event.params.get("classId"));
        assertEquals(uid, event.params.get("uid"));
        // again plays it once more and takes the window away; at its end the window comes back
        host.tap("anim again");
        // The window must first go away and then return, so a window left over from before cannot
        // pass the second wait.
        assertTrue(host.playUntil(() -> host.find("anim exit") == null, 3));
        assertTrue(host.playUntil(() -> host.find("anim exit") != null, 15));
        assertEquals(2, records(uid, "L00CH001"));
        // exit returns to the grid
        host.tap("anim exit");
        assertTrue(host.playUntilStage(ClassVideoScreen.class, 10));

        // E12: a long press on a downloaded video deletes it (after asking); it is to download again
        Lessons.longPress(host, cell("l00ch001"), 1.5f);
        assertTrue(host.playUntil(() -> host.find("是否删除该课程？") != null, 3));
        confirm();
        // The file is gone and the cell offers the download again.
        assertTrue(host.playUntil(() -> !video.exists() && labels().get(0).equals("l00ch001:\"点击下载视频\""), 5));
        assertEquals(1, ClassManager.getInstance().getVideoInfos(CourseCategory.CH).get("l00ch001").getUpdate());

        // E12: a video not bought asks for payment behind the parent gate, opens the store and stays locked
        host.play(0.5f);
        host.tap("\"未购买\"");
        assertTrue(host.playUntil(() -> host.find("是否购买视频？") != null, 3));
        confirm();
        // Confirming alone opens no store; the parent gate must be passed first.
        assertNull(host.startedLast(CourseCenterActivity.class));
        Lessons.gate(host);
        assertTrue(host.playUntil(() -> host.startedLast(CourseCenterActivity.class) != null, 5));
        assertTrue(host.startedLast(CourseCenterActivity.class).getStringExtra("url").contains("CourseHome.html"));
        // After coming back from the store, the video is still unpaid and its cell keeps the
        // locked text.
        Lessons.comeBack(host);
        assertEquals(0, ClassManager.getInstance().getVideoInfos(CourseCategory.CH).get("l00ch003").getIs_pay());
        assertTrue(labels().get(2).contains("未购买"));
    }
}
