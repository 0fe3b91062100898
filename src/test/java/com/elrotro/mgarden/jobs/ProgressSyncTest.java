package com.elrotro.mgarden.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import cn.ayogame.algorithm.SqljetDatabaseOpenHelper;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.screen.ClassroomScreen;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The progress records and the jobs that upload them (JOBS F1-F10), from the README's start. */
@RunWith(RobolectricTestRunner.class)
public class ProgressSyncTest {
    /**
     * Base content URI. A table name, or a table name plus an action such as "update_class/init",
     * is appended to it.
     */
    static final String PROVIDER = "content://com.elrotro.appstore.lo.provider/";
    /**
     * A uid that no test signs in as, standing for another account's leftover rows.
     */
    static final String OTHER = "100999";
    final AppHost host = new AppHost();
    final Context context = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = context.getContentResolver();
    /**
     * Filled by the job manager's onDone callback and read by the test's polling, so the list is
     * synchronized.
     */
    final List<String> jobsDone = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void stop() {
        host.stop();
    }

    /** F10 then F3, F4, F5: a finished lesson's records go to the server and are cleared, another account's stay. */
    @Test
    public void aFinishedLessonIsRecordedUploadedAndClearedForItsUserOnly() throws Exception {
        // Registers the account and stores its session before start, so the app opens already
        // signed in.
        String uid = host.signedIn("13900000011", "secret1").getJSONObject("info").getString("uid");
        // records another account left on this device
        insert("rec_ch", OTHER, "u_cls_id", "v009", "u_ch_id", "ch1", "u_ch_coin", "9");
        // Both rows are inserted before start, so they are already on the device when the upload
        // jobs run.
        insert("ch_coin", OTHER, "u_cls_id", "v009", "u_ch_id", "ch1", "u_ch_coin", "7", "u_time", "5");
        final List<Object> gameNotices = Collections.synchronizedList(new ArrayList<>());
        // Records each table name the database helper notifies its observers with, checked at the
        // end for update_class and update_ch.
        SqljetDatabaseOpenHelper.getInstance().addObserver((o, table) -> gameNotices.add(table));
        host.start();
        assertTrue(host.playUntilStage(HomeScreen.class, 60));

        // the lesson video plays to its end, opened as ClassVideoScreen opens it
        File video = new File(context.getExternalFilesDir(""), "v001.mp4");
        // An empty file is enough to open. createNewFile returns false if the file already exists,
        // which would fail the test here.
        assertTrue(video.createNewFile());
        host.play(1);
        // The classroom screen belongs to the game, so its setters and openFile run on the GL
        // thread.
        GdxRobolectric.onGlThread(() -> {
            MainGame.getInstance().classroomScreen.setUserId(uid);
            MainGame.getInstance().classroomScreen.setClassId("v001");
            MainGame.getInstance().classroomScreen.openFile(video.getAbsolutePath());
        });
        assertTrue(host.playUntilStage(ClassroomScreen.class, 5));
        // All conditions must hold together within 30 seconds. The uploads and server progress
        // exist, the user's rec_ch, rec_class and ch_coin rows are gone, and update_class for v001
        // is marked synced ("0").
        assertTrue(host.playUntil(() -> host.server.uploads(uid, "ch").size() > 0
                && host.server.uploads(uid, "cls_coin").size() > 0 && host.server.progress(uid, "ch").size() > 0
                && rows("rec_ch", uid).isEmpty() && rows("rec_class", uid).isEmpty() && rows("ch_coin", uid).isEmpty()
                && "0".equals(value("update_class", uid, "v001", "is_need_sync")), 30));

        // the lesson's records as the server stored them
        Map<String, String> chapter = host.server.uploads(uid, "ch").get(0);
        assertEquals("v001", chapter.get("u_cls_id"));
        assertFalse(chapter.get("play_id").isEmpty());
        assertEquals("90", chapter.get("u_ch_coin"));
        assertEquals(1, host.server.uploads(uid, "cls").size());
        assertEquals("10", host.server.uploads(uid, "cls_coin").get(0).get("u_ch_coin"));
        Map<String, String> progress = host.server.progress(uid, "cls").get(0);
        assertEquals("1", progress.get("u_cls_total_times"));
        assertEquals("1050", progress.get("u_cls_unlock_exp"));
        assertEquals("90", host.server.progress(uid, "ch").get(0).get("u_ch_coin_can_get"));
        // nothing of the other account went with them, and its records wait for it
        assertEquals(1, host.server.uploads(uid, "ch").size());
        assertEquals(1, host.server.uploads(uid, "cls_coin").size());
        assertEquals(1, rows("rec_ch", OTHER).size());
        assertEquals(1, rows("ch_coin", OTHER).size());
        // the local progress stays, uploaded, and the game was told it changed
        assertEquals("1", row("update_ch", uid, "v001").get("u_ch_total_times"));
        assertEquals("0", row("update_ch", uid, "v001").get("is_need_sync"));
        // Both tables must have been announced to the observer registered before start.
        assertTrue(gameNotices.contains("update_class") && gameNotices.contains("update_ch"));
    }

    /** F8, F9 and F4's rule: server progress merges at login; rows awaiting upload keep their values. */
    @Test
    public void serverProgressMergesAtLoginWithoutOverwritingRowsAwaitingUpload() throws Exception {
        String phone = "13900000012";
        JSONObject info = host.registered(phone, "secret2").getJSONObject("info");
        String uid = info.getString("uid");
        // progress made on another device
        AppHost.post("myt_das/gradeMarketAction_updateClassProgress.do", "uid", uid, "token", info.getString("token"),
                "data", "{\"cls\":[{\"u_cls_id\":\"c1\",\"u_cls_total_times\":\"7\"},{\"u_cls_id\":\"c2\",\"u_cls_total_times\":\"5\"}],"
                        + "\"ch\":[{\"u_cls_id\":\"c1\",\"u_ch_id\":\"ch1\",\"u_ch_total_times\":\"7\"}]}");
        // on this device: c1 and c3 played offline, c2 synced earlier
        insert("update_class", uid, "u_cls_id", "c1", "u_cls_total_times", "2");
        insert("update_class", uid, "u_cls_id", "c3", "u_cls_total_times", "3");
        // Goes through the "init" path with is_need_sync "0", so c2 counts as already synced,
        // unlike c1 and c3.
        insert("update_class/init", uid, "u_cls_id", "c2", "u_cls_total_times", "1", "is_need_sync", "0");
        host.start();
        assertTrue(host.playUntilStage(LoginScreen.class, 40));

        // an upload's answer resets only the rows not changed since they were sent (c1 changed since)
        HashMap<String, ArrayList<Map<String, String>>> sent = new HashMap<>();
        sent.put("cls", new ArrayList<Map<String, String>>());
        Map<String, String> c1 = row("update_class", uid, "c1"), c3 = row("update_class", uid, "c3");
        // The sent copy of c1 is made one unit older than the stored row (for example, stored
        // 1000, sent 999), so c1 looks changed since it was sent. c3 is sent unchanged.
        c1.put("modification_time", String.valueOf(Long.parseLong(c1.get("modification_time")) - 1));
        sent.get("cls").add(c1);
        sent.get("cls").add(c3);
        // The callback is registered before the job is queued, so its onDone cannot be missed.
        watchJobs();
        JobQueueManager.getInstance(context).addJobInBackground(new ResetSyncFlagJob(sent));
        assertTrue(host.playUntil(() -> jobsDone.contains("ResetSyncFlagJob"), 10));
        // The changed row c1 stays awaiting upload. The unchanged row c3 is reset to synced.
        assertEquals("1", row("update_class", uid, "c1").get("is_need_sync"));
        assertEquals("0", row("update_class", uid, "c3").get("is_need_sync"));

        // Taps through to the password login form, with a pause after each screen change.
        host.tap("anniu1052");
        host.play(1);
        host.tap("login/img/ic_login.png");
        host.play(1.5f);
        host.tap("请输入手机号");
        host.type(phone);
        host.tap("请输入密码");
        host.type("secret2");
        host.tap("login/img/ic_enter.png");
        // Waits until c2 has taken the server's 5 and an update_ch row for c1 exists, which shows
        // the login merge has run.
        assertTrue(host.playUntil(() -> "5".equals(row("update_class", uid, "c2").get("u_cls_total_times"))
                && row("update_ch", uid, "c1") != null, 20));

        // c1 keeps its local 2 rather than the server's 7 because it was still awaiting upload.
        assertEquals("2", row("update_class", uid, "c1").get("u_cls_total_times"));
        assertEquals("1", row("update_class", uid, "c1").get("is_need_sync"));
        assertEquals("0", row("update_class", uid, "c2").get("is_need_sync"));
        assertEquals("7", row("update_ch", uid, "c1").get("u_ch_total_times"));
        assertEquals("0", row("update_ch", uid, "c1").get("is_need_sync"));
        // the merge's writes queue no upload: the server still has its own c1
        host.play(2);
        assertEquals("7", progressOf(uid, "c1").get("u_cls_total_times"));

        // F9: the lesson maps read the merged progress through the bridge
        final List<Map<String, List<Map<String, String>>>> read = new ArrayList<>();
        // The bridge call runs on the GL thread. Its result is handed back through the list.
        GdxRobolectric.onGlThread(() -> read.add(StorageManager.getInstance().getPlatform().loadUpdateRecords(uid)));
        // c1, c2 and c3, with only the server's ch1 chapter under "chs".
        assertEquals(3, read.get(0).get("cls").size());
        assertEquals(1, read.get(0).get("chs").size());
        assertEquals("ch1", read.get(0).get("chs").get(0).get("u_ch_id"));
    }

    /** F2, F6 and F1's files: one activation per install with the device's id; a share is reported for the signed-in user only. */
    @Test
    public void activatesOnceAndReportsSharesOfTheSignedInUser() throws Exception {
        String uid = host.signedIn("13900000013", "secret3").getJSONObject("info").getString("uid");
        host.start();
        // Waits for both the activation flag and the stored uid of the signed-in user.
        assertTrue(host.playUntil(() -> PreferencesUtils.getBoolean(context, "activate", false)
                && uid.equals(PreferencesUtils.getString(context, "SP_UID_KEY")), 30));
        // Exactly one activation, even though the app's start may run the activation path more
        // than once.
        assertEquals(1, host.server.activationCount());

        watchJobs();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("platform", "Wechat");
        // Two shares are queued, one for OTHER and one for the signed-in uid. Both jobs must
        // finish, yet only the second may reach the server.
        JobQueueManager.getInstance(context).addJobInBackground(new ShareActivityJob(OTHER, "order-0", extra));
        JobQueueManager.getInstance(context).addJobInBackground(new ShareActivityJob(uid, "order-1", extra));
        assertTrue(host.playUntil(() -> Collections.frequency(jobsDone, "ShareActivityJob") == 2, 20));
        assertEquals(1, host.server.shares().size());
        Map<String, String> share = host.server.shares().get(0);
        assertEquals(uid, share.get("uid"));
        assertEquals("order-1", share.get("orderId"));
        assertEquals("Wechat", share.get("platform"));

        // the reminder videos AndroidLauncher plays come from the provider
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(Uri.parse(PROVIDER + "assets/videos/time_out.mp4"), "r")) {
            assertTrue(fd.getLength() > 0);
        }
    }

    void watchJobs() {
        // The adapter records the simple class name of every finished job.
        JobQueueManager.getInstance(context).addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onDone(Job job) {
                jobsDone.add(job.getClass().getSimpleName());
            }
        });
    }

    void insert(String path, String uid, String... keyValues) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        // Arguments come in key/value pairs. An odd count throws at keyValues[i + 1]. uid is
        // always set first, so a pair can overwrite it.
        for (int i = 0; i < keyValues.length; i += 2) values.put(keyValues[i], keyValues[i + 1]);
        resolver.insert(Uri.parse(PROVIDER + path), values);
    }

    Map<String, String> progressOf(String uid, String classId) {
        // The first server class record with the id is returned, or null when there is none.
        for (Map<String, String> p : host.server.progress(uid, "cls")) if (classId.equals(p.get("u_cls_id"))) return p;
        return null;
    }

    String value(String table, String uid, String classId, String column) {
        Map<String, String> r = row(table, uid, classId);
        return r == null ? null : r.get(column);
    }

    Map<String, String> row(String table, String uid, String classId) {
        // The first row with a matching u_cls_id is returned, or null. A chapter table therefore
        // matches on its class id, not its chapter id.
        for (Map<String, String> r : rows(table, uid)) if (classId.equals(r.get("u_cls_id"))) return r;
        return null;
    }

    List<Map<String, String>> rows(String table, String uid) {
        List<Map<String, String>> out = new ArrayList<>();
        // Selects by uid only. try-with-resources closes the cursor, and a null cursor would throw
        // here.
        try (Cursor c = resolver.query(Uri.parse(PROVIDER + table), null, "uid = ?", new String[]{uid}, null)) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                // Every column is read as a string, so the assertions compare numbers in their
                // text form.
                for (String col : c.getColumnNames()) row.put(col, c.getString(c.getColumnIndex(col)));
                out.add(row);
            }
        }
        return out;
    }
}
