package com.elrotro.mgarden.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Gdx;
import com.baidu.aiupdatesdk.AIUpdateSDK;
import com.baidu.aiupdatesdk.UpdateInfo;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.bridge.PlatformBridge;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.widget.ShareDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * JOBS I4, I6, I7 from home: the update the update SDK offers and its install intent; the visit reported
 * to the server, page statistics and game events to Umeng; a game share to WeChat Moments reported to
 * the server, one without an order not reported.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeServicesTest {
    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AIUpdateSDK.setUpdateInfo(null);
        host.stop();
    }

    static PlatformBridge platform() {
        return StorageManager.getInstance().getPlatform();
    }

    String why() {
        return String.join("\n", host.log().subList(Math.max(0, host.log().size() - 5), host.log().size())) + "\n" + host.screen();
    }

    @Test
    public void homeOffersTheUpdateReportsTheVisitAndReportsOrderedShares() {
        JSONObject info = host.signedIn("13977700002", "secret2").getJSONObject("info");
        String uid = info.getString("uid");
        AIUpdateSDK.setUpdateInfo(new UpdateInfo("2.8.0", 5L * 1024 * 1024, "<p>新的课程地图</p>", false));
        int downloads = AIUpdateSDK.getDownloadRequests();
        host.start();
        assertTrue(host.playUntilStage(HomeScreen.class, 60));

        // I4: home asks the update SDK (baidu channel); its offer is shown, "智能升级" downloads it
        assertTrue(why(), host.playUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级通知[2.8.0, 5.00MB]", shadowOf(update).getTitle().toString());
        assertEquals("新的课程地图", shadowOf(update).getMessage().toString().trim());
        assertEquals("智能升级", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(downloads + 1, AIUpdateSDK.getDownloadRequests());
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(update.isShowing());
        // the downloaded package is handed to the installer through the app's FileProvider
        File apk = new File(app.getExternalFilesDir(""), "mgarden-2.8.0.apk");
        GdxRobolectric.onGlThread(() -> platform().installApk(apk));
        Intent install = host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.elrotro.appstore.lo.fileProvider/external_files/mgarden-2.8.0.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // I6: the visit to home reaches the server as user action 4; a page the game opens counts in
        // Umeng's page statistics; the game's events are recorded by Umeng
        assertTrue(host.playUntil(() -> host.server.actions().stream()
                .anyMatch(a -> uid.equals(a.get("uid")) && "4".equals(a.get("actionId"))), 10));
        int started = host.startedActivities.size();
        host.tap("main/imgs/ic_activity.png");
        assertTrue(why(), host.playUntil(() -> host.startedActivities.size() > started, 5));
        Intent page = host.startedActivities.get(started);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        int pages = MobclickAgent.getPages().size();
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, page).setup();
        assertEquals("WebViewActivity", MobclickAgent.getPages().get(pages));
        web.pause().stop().destroy();
        Map<String, String> lesson = new HashMap<>();
        lesson.put("classId", "l00lo001");
        lesson.put("time", "12");
        int events = MobclickAgent.getEvents().size();
        GdxRobolectric.onGlThread(() -> platform().trackEvent(Gdx.app, "open_clazz_event", lesson));
        MobclickAgent.Event event = MobclickAgent.getEvents().get(events);
        assertEquals("open_clazz_event", event.id);
        assertEquals(lesson, event.params);

        // I7: a game share without an order is shared but not reported; one with an order is reported
        ShareResult plain = share(1, "Our garden", null);
        ShareResult ordered = share(2, "My prize", "order-77");
        plain.setUid(uid);
        ordered.setUid(uid);
        ordered.setImgs(Arrays.asList("http://www.kidgarden.example/img/prize.png"));
        shareFromGame(plain, R.id.wechat);
        shareFromGame(ordered, R.id.wechatmoments);
        assertTrue(host.playUntil(() -> !host.server.shares().isEmpty(), 20));
        host.play(1);
        assertEquals(1, host.server.shares().size());
        Map<String, String> reported = host.server.shares().get(0);
        assertEquals(uid, reported.get("uid"));
        assertEquals("order-77", reported.get("orderId"));
        HashMap<String, Object> shared = ShareSDK.getShareLog().get(ShareSDK.getShareLog().size() - 1);
        assertEquals(WechatMoments.NAME, shared.get("platform"));
        assertEquals(2, shared.get("shareType"));
        assertEquals("http://www.kidgarden.example/img/prize.png", shared.get("imageUrl"));
    }

    static ShareResult share(int type, String title, String orderId) {
        ShareResult result = new ShareResult();
        result.setShareType(type);
        result.setTitle(title);
        result.setShareUrl("http://www.kidgarden.example/market/share.html");
        result.setOrderId(orderId);
        return result;
    }

    void shareFromGame(ShareResult result, int button) {
        GdxRobolectric.onGlThread(() -> platform().shareToPlatform(Gdx.app, result));
        assertTrue(host.playUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        host.play(0.3f);
    }
}
