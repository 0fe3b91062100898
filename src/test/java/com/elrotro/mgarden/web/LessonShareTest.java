/*
 * Follows two ways a share reaches the server: a WhitespaceActivity opened with share parameters,
 * and the game's shareToPlatform call. Both show a ShareDialog, and its wechat button makes the
 * share. The fake server must then record the uid and orderId. The first test does not start the
 * game, so it writes uid and token into the settings preferences itself and polls with
 * Pages.waitFor. The second runs the game and polls by playing the host.
 */
package com.elrotro.mgarden.web;

import static com.elrotro.mgarden.web.Pages.dialog;
import static com.elrotro.mgarden.web.Pages.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.WhitespaceActivity;
import com.badlogic.gdx.Gdx;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.widget.ShareDialog;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lesson share sheets (JOBS G9): WhitespaceActivity and AndroidLauncher.share -> ShareSDK -> share-success job -> server. */
@RunWith(RobolectricTestRunner.class)
public class LessonShareTest {
    AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void lessonShareIsReportedToTheServerAndTheLessonIsTold() {
        // a signed-in user, as the game leaves it for the Android side (AndroidPlatformBridge.saveUserInfo)
        JSONObject info = host.signedIn("13900000051", "secret51").getJSONObject("info");
        Context app = RuntimeEnvironment.getApplication();
        // With no game running, nothing stores the session, so uid and token are written as the
        // game would leave them for the share report.
        app.getSharedPreferences("settings", 0).edit().putString("SP_UID_KEY", info.getString("uid"))
                .putString("SP_TOKEN_KEY", info.getString("token")).commit();

        HashMap<String, Object> lessonShare = new HashMap<>();
        lessonShare.put("title", "I finished a lesson");
        lessonShare.put("url", "http://www.kidgarden.example/market/lesson.html");
        // The shareType and orderId go in the shareParamsM extra. The orderId must come back in
        // the server's record.
        lessonShare.put("shareType", 4);
        lessonShare.put("orderId", "order-9");
        WhitespaceActivity sheet = open(WhitespaceActivity.class,
                new Intent(app, WhitespaceActivity.class).putExtra("shareParamsM", lessonShare));
        dialog().findViewById(R.id.wechat).performClick();
        // The report arrives in the background, so the test waits up to 20 seconds for the
        // server's first share.
        assertTrue(Pages.waitFor(() -> !host.server.shares().isEmpty(), 20));
        Map<String, String> reported = host.server.shares().get(0);
        assertEquals(info.getString("uid"), reported.get("uid"));
        assertEquals("order-9", reported.get("orderId"));
        assertEquals("I finished a lesson", reported.get("title"));
        // The lesson is told by a change notification on the share/ok provider URI, and the sheet
        // then finishes.
        assertTrue(Pages.waitFor(() -> shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.toString().equals("content://com.elrotro.appstore.lo.provider/share/ok")), 5));
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void gameShareSheetReportsTheOrderToTheServer() {
        String uid = host.signedIn("13900000052", "secret52").getJSONObject("info").getString("uid");
        host.start();
        assertTrue(host.playUntilStage(HomeScreen.class, 60));
        ShareResult result = new ShareResult();
        result.setShareType(1);
        result.setTitle("Our garden");
        result.setShareUrl("http://www.kidgarden.example/market/garden.html");
        result.setUid(uid);
        result.setOrderId("order-10");
        // Called on the GL thread as the game would call it. The dialog opens on the Android side,
        // hence the wait.
        GdxRobolectric.onGlThread(() -> StorageManager.getInstance().getPlatform().shareToPlatform(Gdx.app, result));
        assertTrue(host.playUntil(() -> dialog() instanceof ShareDialog, 5));
        dialog().findViewById(R.id.wechat).performClick();
        assertTrue(host.playUntil(() -> !host.server.shares().isEmpty(), 20));
        assertEquals(uid, host.server.shares().get(0).get("uid"));
        assertEquals("order-10", host.server.shares().get(0).get("orderId"));
    }
}
