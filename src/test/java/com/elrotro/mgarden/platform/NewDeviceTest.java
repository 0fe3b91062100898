/*
 * Drives one first start end to end in Robolectric through an AppHost that runs the game loop, a
 * fake server and the launcher activity. The steps depend on their order. The account and the
 * location fix exist before host.start(). The permission answer comes before the location check,
 * and sign-in reaches HomeScreen before the parents' screens. The play-time and failed-lesson
 * broadcasts come last. Platform calls go through StorageManager's PlatformBridge on the GL
 * thread, and their Android effects appear only after the main looper is idled.
 */
package com.elrotro.mgarden.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.VideoView;

import com.badlogic.gdx.Gdx;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.elrotro.mgarden.account.ui.ParentScreen;
import com.elrotro.mgarden.account.ui.ParentsMenuScreen;
import com.elrotro.mgarden.getui.GTPushService;
import com.elrotro.mgarden.getui.MTGTIntentService;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.igexin.sdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;

/**
 * A first start on a new device (JOBS I8, I1, I2, I3, I5, then I10, I9, A11): the dangerous permissions
 * are asked for once; granting them starts Getui push and the Baidu location, whose address goes with
 * the sign-in; on this (baiduLo) flavor Huawei and Xiaomi push stay off. Then the parents' birthday
 * dialog, the screen brightness and keep-on, the play-time reminder and the broken-lesson notice.
 */
@RunWith(RobolectricTestRunner.class)
public class NewDeviceTest {
    static final String PHONE = "13977700001";
    static final String ADDRESS = "上海市浦东新区张江路88号";
    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // LocationClient holds the fix statically, so it is reset here or a later test would see
        // this test's address.
        LocationClient.setLocation(null);
        host.stop();
    }

    @Test
    public void permissionsOnceThenPushLocationSignInBirthdayScreenReminderAndNotice() throws Exception {
        // The fix is installed before the host starts, so an address is ready once the granted
        // permissions start the location client.
        BDLocation fix = new BDLocation();
        fix.setAddrStr(ADDRESS);
        LocationClient.setLocation(fix);
        // an account registered earlier, no session on this device
        AppHost.post("myt_market/verificationAction_getVerificationCode.do", "phone", PHONE);
        AppHost.post("myt_market/userAction_register.do", "user.phone", PHONE, "user.password", "secret1",
                "user.verificationCode", host.server.lastCode(PHONE));
        host.start();
        assertTrue(host.playUntilStage(LoginScreen.class, 40));

        // I8: the login screen asks once for the declared dangerous permissions, with request code 1
        ShadowActivity launcher = shadowOf(host.launcher);
        // The request comes some time after the login screen shows, so the test plays for up to
        // five seconds until it appears.
        assertTrue(host.playUntil(() -> launcher.getLastRequestedPermission() != null, 5));
        ShadowActivity.PermissionsRequest asked = launcher.getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // Compared as sets because only which permissions are asked matters, not their order.
        assertEquals(new HashSet<>(Arrays.asList("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE", "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO")), new HashSet<>(Arrays.asList(asked.requestedPermissions)));
        // A second requestPermissionsOnce must not ask again. assertSame holds only if no new
        // request replaced the recorded one.
        GdxRobolectric.onGlThread(() -> StorageManager.getInstance().getPlatform().requestPermissionsOnce(Gdx.app));
        host.play(0.3f);
        assertSame("asked only once", asked, launcher.getLastRequestedPermission());

        // the user allows them all; Android hands the answer to AndroidLauncher
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted. The request code 1 matches the one asked with.
        int[] granted = new int[asked.requestedPermissions.length];
        host.launcher.onRequestPermissionsResult(1, asked.requestedPermissions, granted);
        // I1: Getui gets the app's push service and its event service, both declared in the manifest
        assertEquals(GTPushService.class, PushManager.getInstance().getPushServiceClass());
        assertEquals(MTGTIntentService.class, PushManager.getInstance().getIntentServiceClass());
        PackageManager pm = app.getPackageManager();
        // getServiceInfo throws NameNotFoundException for an undeclared service, which fails the
        // test. The push service must also run in the named separate process.
        assertEquals("com.elrotro.appstore.lo:pushservice", pm.getServiceInfo(new ComponentName(app, GTPushService.class), 0).processName);
        assertNotNull(pm.getServiceInfo(new ComponentName(app, MTGTIntentService.class), 0));
        // I5: the location fix is kept, and the sign-in carries its address
        assertTrue(host.playUntil(() -> ADDRESS.equals(PreferencesUtils.getString(app, "location")), 3));
        // Each 1.2 seconds of play lets the previous tap's screen change finish before the next
        // tap.
        host.tap("anniu1052");
        host.play(1.2f);
        host.tap("login/img/ic_login.png");
        host.play(1.2f);
        host.tap("请输入手机号");
        host.type(PHONE);
        host.tap("请输入密码");
        host.type("secret1");
        host.tap("login/img/ic_enter.png");
        assertTrue(host.playUntilStage(HomeScreen.class, 40));
        // The fake server keeps the parameters of the last login request, and its location must be
        // the fix's address.
        assertEquals(ADDRESS, host.server.lastRequest("userAction_login.do").get("location"));
        // I2, I3: Huawei and Xiaomi push run on their own flavors only
        assertTrue(HuaweiPush.getTags().isEmpty());
        assertNull(MiPushClient.getRegisteredAppId());

        // I10: the parents' birthday dialog opens on the date shown; cancelled, it changes and sends nothing
        host.play(0.6f);
        host.tap("main/imgs/ic_parent.png");
        host.passGate(3);
        reach(ParentsMenuScreen.class);
        host.tap("parents/ic_setting.png");
        reach(ParentScreen.class);
        // The date is read from the screen before the dialog opens. Group 0 keeps the whole quoted
        // text so the same string can be compared and searched for later.
        Matcher shown = Pattern.compile("\"(\\d{4})年(\\d+)月(\\d+)日\"").matcher(host.screen());
        assertTrue(host.screen(), shown.find());
        host.tap("parents/txt_birthday.png");
        // why() gives the recent host log and the screen text as the failure message if no dialog
        // shows within three seconds.
        assertTrue(why(), host.playUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3));
        AlertDialog birthday = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = AppHost.viewOf(birthday.getWindow().getDecorView(), DatePicker.class);
        // DatePicker months are zero-based, so one is added to rebuild the shown text: a date
        // shown as month 9 is picker month 8.
        assertEquals(shown.group(0), "\"" + picker.getYear() + "年" + (picker.getMonth() + 1) + "月" + picker.getDayOfMonth() + "日\"");
        // Month 8 means September, so a kept change would show 2015年9月9日. The negative button then
        // cancels it.
        picker.updateDate(2015, 8, 9);
        birthday.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        host.play(1);
        assertNotNull(host.find(shown.group(0)));
        assertNull(host.find("2015年9月9日"));
        // The fake server received no updateUser request, so the cancelled dialog sent nothing.
        assertNull(host.server.lastRequest("userAction_updateUser.do"));

        // I9: the brightness the settings slider starts from is the screen's; a new one is set on the window
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 90);
        int[] read = new int[1];
        GdxRobolectric.onGlThread(() -> read[0] = StorageManager.getInstance().getPlatform().getScreenBrightness(Gdx.app));
        assertEquals(90, read[0]);
        // Brightness 204 on the 0 to 255 scale becomes 204 / 255 = 0.8 in the window's
        // screenBrightness. The window change reaches the main thread only when its looper is
        // idled.
        GdxRobolectric.onGlThread(() -> StorageManager.getInstance().getPlatform().setScreenBrightness(Gdx.app, 204));
        ShadowLooper.idleMainLooper();
        assertEquals(0.8f, host.launcher.getWindow().getAttributes().screenBrightness, 0.0001f);
        // and the game keeps the screen on while it needs to, then lets it go
        GdxRobolectric.onGlThread(() -> StorageManager.getInstance().getPlatform().setKeepScreenOn(true));
        ShadowLooper.idleMainLooper();
        assertTrue((host.launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        GdxRobolectric.onGlThread(() -> StorageManager.getInstance().getPlatform().setKeepScreenOn(false));
        ShadowLooper.idleMainLooper();
        assertEquals(0, host.launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A11: 25 minutes of play in a lesson (it sends .resume) bring the reminder video, 30 the time-out video
        app.sendBroadcast(new Intent("com.elrotro.appstore.lo.resume"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(25));
        ShadowLooper.idleMainLooper();
        ShadowVideoView reminder = shadowOf(video());
        assertEquals("content://com.elrotro.appstore.lo.provider/assets/videos/five_minutes_attention.mp4", reminder.getVideoURIString());
        assertEquals(ShadowVideoView.START, reminder.getCurrentVideoState());
        // The reminder is also broadcast as the video action with videoType 0. The default of -1
        // keeps an intent without that extra from matching.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.elrotro.appstore.lo.video".equals(i.getAction()) && i.getIntExtra("videoType", -1) == 0));
        Dialog playing = ShadowDialog.getLatestDialog();
        // Completion is fired by hand because the shadow video view never plays to its end. The
        // dialog captured just before must be the one that closes.
        reminder.getOnCompletionListener().onCompletion(null);
        assertTrue("closed at its end", !playing.isShowing());
        // Five more minutes make 30 in all, and the newest dialog then holds the time-out video.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        ShadowLooper.idleMainLooper();
        assertEquals("content://com.elrotro.appstore.lo.provider/assets/videos/time_out.mp4", shadowOf(video()).getVideoURIString());
        app.sendBroadcast(new Intent("com.elrotro.appstore.lo.pause"));
        ShadowLooper.idleMainLooper();

        // a lesson that failed to load its assets (GameActivity's broadcasts): back on the game host the notice shows
        app.sendBroadcast(new Intent("com.elrotro.game.launcher").putExtra("SP_LAST_LAUNCH_CLASS_ID", "l00lo003"));
        app.sendBroadcast(new Intent("com.elrotro.game.exception"));
        ShadowLooper.idleMainLooper();
        // Pausing and resuming the launcher on the GL thread brings the app back to the game host.
        // One more frame lets it open the notice.
        GdxRobolectric.withGlThread(host.launcher, () -> host.controller.pause().resume());
        host.frame();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("麦田思维第3课已损坏", shadowOf(notice).getTitle().toString());
    }

    /**
     * Joins the last five log lines, or fewer for a shorter log, since Math.max keeps the start at
     * zero. The current screen text follows.
     */
    String why() {
        return String.join("\n", host.log().subList(Math.max(0, host.log().size() - 5), host.log().size())) + "\n" + host.screen();
    }

    /**
     * Waits up to 20 seconds of play for the stage and fails with why() if it never comes. It then
     * plays 0.6 seconds more before the caller taps.
     */
    void reach(Class<?> stage) {
        assertTrue(why(), host.playUntilStage(stage, 20));
        host.play(0.6f);
    }

    /**
     * Searches only the newest dialog's window, so it finds the video of whichever dialog opened
     * last. It fails instead of returning null.
     */
    static VideoView video() {
        VideoView found = AppHost.viewOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), VideoView.class);
        assertNotNull("a video on screen", found);
        return found;
    }
}
