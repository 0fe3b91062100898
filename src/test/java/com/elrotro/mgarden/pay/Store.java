package com.elrotro.mgarden.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.video.LogicLesson;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The way to checkout as a parent takes it: the logic lesson map, its course-centre button behind the
 * parent gate, the store page (CourseCenterActivity) and a goods link on that page.
 */
final class Store {
    private Store() {}

    static final String LESSON = "l00lo002"; // a paid lesson of the goods k_lo on the stand-in's catalogue
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the user and stores its session (as after an earlier sign-in); returns the uid. */
    static String signIn(AppHost host, String phone) {
        // the lesson maps' background track is a blanked path; the parent's "music off" setting skips it
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("sp_bg_music_enable", false).commit();
        return host.signedIn(phone, "secret-" + phone).getJSONObject("info").getString("uid");
    }

    /** Starts the signed-in app, opens the logic lesson map and from it (behind the parent gate) the store page. */
    static CourseCenterActivity open(AppHost host) {
        return open(host, null);
    }

    /** As open(host); beforeStore runs on the lesson map, before the store page is created. */
    static CourseCenterActivity open(AppHost host, Runnable beforeStore) {
        host.start();
        assertTrue(host.playUntilStage(HomeScreen.class, 60));
        host.tap("anim siwei");
        assertTrue(host.playUntilStagePastGrade(LogicLesson.class, 30));
        assertTrue(host.playUntil(() -> lessonInfo() != null, 20));
        assertEquals(0, lessonInfo().getIs_pay());
        // the map brings the common package up to date first; its dialog would take the gate's taps
        assertTrue(host.playUntil(() -> ClassManager.getInstance().getCommonInfo() != null
                && ClassManager.getInstance().getCommonInfo().getZip_update() == 0 && host.find("common/bg_tips_white.png") == null, 20));
        if (beforeStore != null) beforeStore.run();

        host.tap("main/imgs/ic_curriculum.png");
        host.passGate(5);
        assertTrue(host.playUntil(() -> host.startedLast(CourseCenterActivity.class) != null, 10));
        return Robolectric.buildActivity(CourseCenterActivity.class, host.startedLast(CourseCenterActivity.class)).setup().get();
    }

    /** The activity the page started for the request code (others it started are passed over). */
    static ShadowActivity.IntentForResult startedForResult(Activity page, int requestCode) {
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(page).getNextStartedActivityForResult()) != null) if (r.requestCode == requestCode) return r;
        return null;
    }


    /** The pay link the store page lists for the goods (the page as the server stand-in serves it). */
    static String payLink(Activity store, String kernelId) {
        String page;
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(webView(store)).getLastLoadedUrl()).build()).execute()) {
            page = r.body().string();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Matcher link = Pattern.compile("href=\"(intent://com\\.elrotro\\.pay\\?good_id=" + kernelId + "&[^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        return link.group(1).replace("&amp;", "&");
    }

    /** The page follows a link: the WebViewClient's answer (true = the app handled it). */
    static boolean follow(Activity page, String url) {
        return shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
    }

    static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.can_content_view);
    }

    static ClassResult.ClassInfo lessonInfo() {
        Map<String, ClassResult.ClassInfo> infos = ClassManager.getInstance().getLessonInfos(ClassManager.CourseCategory.LO);
        return infos == null ? null : infos.get(LESSON);
    }

    /** Whether the game holds the lesson as paid in memory (ClassItem and the video cells read these tags). */
    static boolean unlockedInGame() {
        return MainGame.getInstance().getTags().contains(LESSON.toUpperCase());
    }

    /** Sets an application meta-data value as the manifest would (the code reads them through PackageManager). */
    static void metaData(String key, String value) {
        Bundle meta = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        meta.putString(key, value);
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String dialogText() {
        Dialog d = dialog();
        assertNotNull("no dialog", d);
        return ((TextView) d.findViewById(R.id.msg)).getText().toString();
    }

    /** The text of the latest toast (ToastUtils shows its own view). */
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        TextView text = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.content);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
