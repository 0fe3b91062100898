/*
 * Calls each method of the page's JS bridge through Pages.js on a WebViewActivity and checks the
 * string it returns, from device and build values through preferences to the stay position.
 * Preferences are seeded before the page opens, since getLevel reads the grades of the uid stored
 * then. ConfigHolder's category is shared state, so the test sets it back to null when done.
 */
package com.elrotro.mgarden.web;

import static com.elrotro.mgarden.web.Pages.js;
import static com.elrotro.mgarden.web.Pages.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ConfigHolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's JS bridge nativeAndroid (JOBS G2): device info, build config, pay types, level, paths, prefs. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    @Test
    public void bridgeAnswersEachOfItsCalls() {
        Context app = RuntimeEnvironment.getApplication();
        // Grades are keyed by subject and uid, so grade_MAu7 belongs to another user and must not
        // appear in the level.
        app.getSharedPreferences("settings", 0).edit().putString("SP_UID_KEY", "u42")
                .putInt("grade_MAu42", 4).putInt("grade_ENu42", 2).putInt("grade_MAu7", 1).commit();
        WebViewActivity page = open(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("url", "http://www.kidgarden.example/market/CourseCenter/MessageCenter.html"));

        assertEquals(DeviceInfo.getDeviceId(MGardenApplication.instance), js(page, "getDeviceInfo", "imei"));
        assertEquals(DeviceInfo.getMacAddress(), js(page, "getDeviceInfo", "MAC"));
        // Values the bridge lacks come back as "", not null: the serial here, and the unknown
        // build field below.
        assertEquals("", js(page, "getDeviceInfo", "serial"));
        assertEquals("2.7.2", js(page, "getBuildConfig", "VERSION_NAME"));
        assertEquals("true", js(page, "getBuildConfig", "isH5Login"));
        assertEquals("", js(page, "getBuildConfig", "NO_SUCH_FIELD"));
        assertEquals(Arrays.asList("aliPay", "wxPay"), JSON.parseArray((String) js(page, "getPayTypes"), String.class));

        // The stored MA grade of 4 comes back as "3", while EN's 2 stays "2". All values are
        // strings in the returned JSON.
        Map<String, String> level = new HashMap<>();
        level.put("MA", "3");
        level.put("EN", "2");
        assertEquals(level, JSON.parseObject((String) js(page, "getLevel"), Map.class));

        assertEquals(app.getFilesDir().getAbsolutePath(), js(page, "getFilesDir"));
        assertEquals(app.getCacheDir().getAbsolutePath(), js(page, "getCacheDir"));
        assertEquals(app.getExternalFilesDir("pdf").getAbsolutePath(), js(page, "getExternalFilesDir", "pdf"));
        assertEquals(app.getDatabasePath("h5.db").getAbsolutePath(), js(page, "getDatabasePath", "h5.db"));

        // putValue writes into the named preferences file and answers "true". getValue reads any
        // file, the app's settings too, and answers "" for a missing key.
        assertEquals("true", js(page, "putValue", "h5store", "lastTab", "coupon"));
        assertEquals("coupon", js(page, "getValue", "h5store", "lastTab"));
        assertEquals("u42", js(page, "getValue", "settings", "SP_UID_KEY"));
        assertEquals("", js(page, "getValue", "h5store", "missing"));

        // With no category the position is RZ, EGEN gives SONG and MA gives MA.
        ConfigHolder.getInstance().setConfig(null);
        assertEquals("RZ", js(page, "getStayPosition"));
        ConfigHolder.getInstance().setConfig(ClassManager.CourseCategory.EGEN);
        assertEquals("SONG", js(page, "getStayPosition"));
        ConfigHolder.getInstance().setConfig(ClassManager.CourseCategory.MA);
        assertEquals("MA", js(page, "getStayPosition"));
        ConfigHolder.getInstance().setConfig(null);

        // The finish takes effect only once the main looper runs.
        js(page, "finish");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }
}
