package com.elrotro.mgarden.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.GzipUtils;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.video.ClassItem;
import com.elrotro.mgarden.video.EnglishLesson;
import com.elrotro.mgarden.video.LogicLesson;
import com.elrotro.mgarden.video.MathLesson;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * JOBS E1 (maps and list fetch), E2 (class cache), E3 (item states), E8 (common package) on the logic
 * map; E1 for the math and English maps, E9 (grade choice) and E10 (map menus, guides, back).
 * The lesson items are named by BaseClassStage.getLessonName, whose prefix is a hidden (blank) string:
 * "lo001" never matches the server's "l00lo001", so every item stays NOT_CAN_DOWNLOAD.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.LANDSCAPE)
public class LessonMapTest {
    final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * ClassManager's current merged infos for a subject, keyed by class id such as "l00lo001".
     */
    static Map<String, ClassResult.ClassInfo> infos(CourseCategory c) {
        return ClassManager.getInstance().getLessonInfos(c);
    }

    /**
     * Reads the app's private preferences through the application that Lessons provides.
     */
    static SharedPreferences prefs(String name) {
        return Lessons.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** All 36 lesson items of the map, named as the map names them. */
    void assertLessons(String subject) {
        // Items "#lo001" to "#lo036" must exist and "#lo037" must not. The screen dump is the
        // failure message.
        for (int i = 1; i <= 36; i++) assertNotNull(host.screen(), host.find(String.format("#%s%03d", subject, i)));
        assertNull(host.find(String.format("#%s%03d", subject, 37)));
    }

    @Test
    public void logicMapFetchesItsListMergesThePresetAndUpdatesTheCommonPackage() throws Exception {
        String uid = Lessons.signIn(host, "13900000711", "LO");
        Lessons.home(host);
        // the device cannot write the common package's download at first (a folder stands in its place)
        File download = new File(StorageManager.getInstance().getPlatform().getCachePathBase(), "common.zip");
        assertTrue(download.mkdirs());
        File commonDex = new File(Lessons.classes(), "common/common.dex");
        // The preset common.dex length, kept to confirm later that the file was replaced.
        long presetDex = commonDex.length();

        Lessons.open(host, "anim siwei", LogicLesson.class);
        // E1: 36 lessons; the list is fetched from the server stand-in page by page (two pages)
        assertLessons("lo");
        // The list is fully merged when three LO infos exist.
        assertTrue(host.playUntil(() -> infos(CourseCategory.LO).size() == 3, 20));
        Map<String, String> request = host.server.lastRequest("clazzAction_getClassListByType.do");
        assertEquals("102", request.get("class_type"));
        // The last list request asked for page 2, showing that both pages were fetched.
        assertEquals("2", request.get("currentPage"));
        // E2: the installed list sent with it holds the preset lesson and common package unpacked at start
        JSONArray installed = JSON.parseArray(request.get("clazzRecord"));
        // Compared as sets, so the order of the installed records does not matter.
        assertEquals(new HashSet<>(Arrays.asList("l00lo001", "common")),
                new HashSet<>(Arrays.asList(installed.getJSONObject(0).getString("class_id"), installed.getJSONObject(1).getString("class_id"))));
        // merged: the installed lesson is up to date, the others are to download; the free one and the
        // lesson ClassManager always opens are paid, the store's lesson is not
        ClassResult.ClassInfo preset = infos(CourseCategory.LO).get("l00lo001");
        // Both update flags are 0 because the installed preset matches the server's versions.
        assertEquals(0, preset.getZip_update());
        assertEquals(0, preset.getDex_update());
        assertEquals(1, preset.getIs_pay());
        assertEquals(1, infos(CourseCategory.LO).get("l00lo002").getZip_update());
        assertEquals(0, infos(CourseCategory.LO).get("l00lo002").getIs_pay());
        assertEquals(1, infos(CourseCategory.LO).get("l00lo013").getIs_pay());
        // and kept for the next start, compressed, under the subject and user
        assertTrue(host.playUntil(() -> prefs("user").getString("LO" + uid, "").startsWith("H4s"), 5));
        JSONObject kept = JSON.parseObject(GzipUtils.decompress(prefs("user").getString("LO" + uid, "")));
        assertEquals(new HashSet<>(Arrays.asList("l00lo001", "l00lo002", "l00lo013")), kept.keySet());
        // a list longer than one read buffer keeps its characters whole
        String names = new String(new char[3000]).replace("\0", "麦田");
        assertEquals(names, GzipUtils.decompress(GzipUtils.compress(names)));

        // E8: the server's common package is newer: the update dialog downloads it; the first try fails
        assertTrue(host.playUntil(() -> host.find("更新失败,请重试") != null, 20));
        assertNotNull(host.find("\"0%\""));
        // The retry must then succeed and show "100%".
        host.tap("更新失败,请重试");
        assertTrue(host.playUntil(() -> host.find("数据更新成功") != null, 20));
        assertNotNull(host.find("\"100%\""));
        // The update dialog's background disappears when the dialog closes.
        assertTrue(host.playUntil(() -> host.find("common/bg_tips_white.png") == null, 5));
        assertTrue("the server's common.dex replaced the preset one", commonDex.length() != presetDex);
        assertTrue(new File(commonDex.getParentFile(), "common.json").exists());
        // Nothing is left at the download path after the update.
        assertFalse(download.exists());
        JSONObject common = JSON.parseObject(prefs("class").getString("common", null));
        assertEquals("3", common.getString("zip_version"));
        // The stored common record and ClassManager's copy both mark the package as up to date.
        assertEquals(0, common.getIntValue("zip_update"));
        assertEquals(0, ClassManager.getInstance().getCommonInfo().getZip_update());

        // E3: no item matches its lesson's info (hidden name prefix): each is NOT_CAN_DOWNLOAD, and a
        // tap shakes it and plays the lock voice
        for (int i = 1; i <= 36; i++) {
            assertEquals(ClassItem.ClassState.NOT_CAN_DOWNLOAD, ((ClassItem) host.find(String.format("#lo%03d", i))).getState());
        }
        ClassItem second = (ClassItem) host.find("#lo002");
        // The stage's music count before the tap. A locked item's tap adds exactly one sound.
        int musics = host.stage().getMusicList().size;
        host.tap(second);
        assertTrue(second.getActions().size > 0);
        assertEquals(musics + 1, host.stage().getMusicList().size);
        host.play(0.5f);
        // After half a second the shake has ended and the item's rotation is back to 0.
        assertEquals(0f, second.getRotation(), 0.01f);
        // E6 in the map's eyes no lesson is downloaded (the preset l00lo001 is), so a long press offers no delete
        Lessons.longPress(host, host.find("#lo001"), 1.5f);
        host.play(0.5f);
        assertNull(host.find("是否"));
        assertTrue(new File(Lessons.classes(), "l00lo001/l00lo001.dex").exists());
    }

    @Test
    public void mathMapGradeChoiceMenusGuidesAndBackThenTheEnglishMap() throws Exception {
        // This account is given all three subjects, so the math and English maps open as well.
        String uid = Lessons.signIn(host, "13900000712", "LO,MA,EN");
        Lessons.home(host);
        Lessons.pageTo(host, "anim shuxue");
        // E9: the first visit asks the grade; the middle one opens the map at lesson 13
        host.tap("anim shuxue");
        assertTrue(host.playUntil(() -> host.find("#determine") != null, 3));
        // Grade 2 is the middle choice. It is stored as 2 and places the map at lesson 13.
        host.tap("#grade2");
        host.tap("#determine");
        assertTrue(host.playUntilStage(MathLesson.class, 30));
        assertLessons("ma");
        assertEquals(2, prefs("settings").getInt("grade_MA" + uid, 0));
        host.play(0.5f);
        assertTrue(Lessons.onScreen(host, host.find("#ma013")));
        assertFalse(Lessons.onScreen(host, host.find("#ma001")));
        // The math list is merged when four MA infos exist.
        assertTrue(host.playUntil(() -> infos(CourseCategory.MA).size() == 4, 20));
        // the common package is brought up to date first (E8)
        assertTrue(host.playUntil(() -> ClassManager.getInstance().getCommonInfo().getZip_update() == 0
                && host.find("common/bg_tips_white.png") == null, 20));

        // E10 guides: the lesson guide shows once; its tap is remembered (it would pass the tap on to the
        // first lesson, but that lesson's name is a hidden string)
        assertNotNull(host.find("GuideHalo"));
        host.tap("GuideHalo");
        // The guide's tap is remembered in the settings as soon as it happens.
        assertTrue(prefs("settings").getBoolean("guide_class", false));
        assertTrue(host.playUntil(() -> host.find("GuideHalo") == null, 3));

        // E9 on the map: the grade switch moves it to the large grade, at lesson 25
        host.tap("main/imgs/ic_change.png");
        assertTrue(host.playUntil(() -> host.find("#grade4") != null, 3));
        host.tap("#grade4");
        host.tap("#determine");
        host.play(0.5f);
        // Grade 4 replaces grade 2 under the same key and moves the visible lessons to 25.
        assertEquals(4, prefs("settings").getInt("grade_MA" + uid, 0));
        assertTrue(Lessons.onScreen(host, host.find("#ma025")));
        assertFalse(Lessons.onScreen(host, host.find("#ma013")));

        // E10 menus: the activity centre opens the message page; the class centre asks the parent first
        host.tap("main/imgs/ic_activity.png");
        assertTrue(host.playUntil(() -> host.startedLast(WebViewActivity.class) != null, 5));
        assertTrue(host.startedLast(WebViewActivity.class).getStringExtra("url").contains("MessageCenter.html"));
        Lessons.comeBack(host);
        host.tap("main/imgs/ic_curriculum.png");
        // The class centre has not started yet, because the parent gate comes first.
        assertNull(host.startedLast(CourseCenterActivity.class));
        Lessons.gate(host);
        assertTrue(host.playUntil(() -> host.startedLast(CourseCenterActivity.class) != null, 5));
        // The server must also record action "1" for this uid.
        assertTrue(host.playUntil(() -> host.server.actions().stream().anyMatch(a -> uid.equals(a.get("uid")) && "1".equals(a.get("actionId"))), 5));
        Lessons.comeBack(host);

        // back on the map the back guide shows once; its tap goes back to the home hub
        assertTrue(host.playUntil(() -> host.find("PasswordDialog") == null && host.find("GuideHalo") != null, 5));
        Lessons.tapShown(host, host.find("GuideHalo"));
        assertTrue(prefs("settings").getBoolean("guide_back", false));
        assertTrue(host.playUntilStage(HomeScreen.class, 10));

        // E1 (and E15's place): the English map, its 36 lessons and its list
        Lessons.pageTo(host, "anim yingyu");
        Lessons.open(host, "anim yingyu", EnglishLesson.class);
        assertLessons("en");
        // The English list is merged when two EN infos exist.
        assertTrue(host.playUntil(() -> infos(CourseCategory.EN).size() == 2, 20));
        // and the map's back button leaves it
        host.tap("#backButton");
        assertTrue(host.playUntilStage(HomeScreen.class, 10));
    }
}
