/*
 * Checks the game's network layer against the host's server: NetClient form posts and file
 * downloads, the UserApi account calls, and ClassApi's paged lesson and video lists. Posts are
 * started on the GL thread through GdxRobolectric.onGlThread. Each NetCallback records its outcome
 * in a Seen, which await polls while playing frames, so a reply only arrives while the game loop
 * runs. Downloads report through DownloadCallback, and the test waits for them with
 * CountDownLatches rather than frames. The server side is read back through lastRequest, lastCode,
 * tokenOf and expireSession, to compare what was sent with what was stored.
 */
package com.elrotro.mgarden.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.utils.netutils.ClassApi;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import okhttp3.Call;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's network layer (JOBS B1-B4): NetClient, UserApi and ClassApi against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameNetTest {
    AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /** What a NetCallback was called with: "success" or "fail", and the reply. */
    static class Seen {
        /**
         * Both fields are volatile because the callback writes them on the render thread while
         * await reads them through its polling.
         */
        volatile String how;
        volatile NetResult reply;

        void set(String how, NetResult reply) {
            // reply is written before how on purpose. await waits on how, and volatile ordering
            // guarantees that once how is non-null, the matching reply is visible.
            this.reply = reply;
            this.how = how;
        }
    }

    /** Plays frames (the callbacks run on the render thread) until the callback was called. */
    @SuppressWarnings("unchecked")
    <T extends NetResult> T await(Seen seen, String how) {
        // Allows up to 15 s of frames. The outcome check's failure message is the reply's
        // description, so an unexpected fail shows the server's own text.
        assertTrue("no reply", host.playUntil(() -> seen.how != null, 15));
        assertEquals(seen.reply == null ? null : seen.reply.getDescription(), how, seen.how);
        // The cast is unchecked: the caller's target type must match the callback's result type,
        // or it fails where the value is assigned.
        return (T) seen.reply;
    }

    /**
     * The request is only queued here. The returned Seen fills in once frames are played.
     */
    Seen login(String phone, String password) {
        Seen seen = new Seen();
        GdxRobolectric.onGlThread(() -> UserApi.login(phone, password, new NetClient.NetCallback<UserResult.LoginResult>() {
            public void success(UserResult.LoginResult r) { seen.set("success", r); }
            public void fail(NetResult r) { seen.set("fail", r); }
        }));
        return seen;
    }

    Seen sendCode(String phone) {
        Seen seen = new Seen();
        GdxRobolectric.onGlThread(() -> UserApi.getVerificationCode(phone, new NetClient.NetCallback<NetResult>() {
            public void success(NetResult r) { seen.set("success", r); }
            public void fail(NetResult r) { seen.set("fail", r); }
        }));
        return seen;
    }

    Seen updateAlias(String uid, String token, String alias) {
        Seen seen = new Seen();
        // The field name is sent as the form key itself, as the "user.alias" check in the first
        // test shows.
        GdxRobolectric.onGlThread(() -> UserApi.updateUserField(uid, token, "user.alias", alias, new NetClient.NetCallback<UserResult.UpdateInfoResult>() {
            public void success(UserResult.UpdateInfoResult r) { seen.set("success", r); }
            public void fail(NetResult r) { seen.set("fail", r); }
        }));
        return seen;
    }

    @Test
    public void gamePostSendsTheCommonFieldsAndAnExpiredSessionLeadsToTheLoginWarning() {
        String uid = host.signedIn("13911110001", "secret1").getJSONObject("info").getString("uid");
        host.start();
        assertTrue(host.playUntilStage(HomeScreen.class, 60));
        // Reaching home has loaded the stored session into UserInfo, and its token must match the
        // one the server holds.
        String token = UserInfo.get().getToken();
        assertEquals(host.server.tokenOf(uid), token);

        UserResult.UpdateInfoResult ok = await(updateAlias(uid, token, "小明"), "success");
        // An alias-only update leaves is_init_account at 0.
        assertEquals(0, ok.getIs_init_account());
        Map<String, String> sent = host.server.lastRequest("userAction_updateUser.do");
        // The game side sends deviceType in lowercase, unlike the "Android" value the Android-side
        // helpers send.
        assertEquals("android", sent.get("deviceType"));
        assertEquals("com.elrotro.appstore.lo", sent.get("app_pkg_name"));
        assertEquals("62", sent.get("client_version"));
        assertNotNull(sent.get("app_channel"));
        assertEquals("小明", sent.get("user.alias"));

        // an empty alias is refused by the server: result 0 reaches fail() with its description
        NetResult refused = await(updateAlias(uid, token, " "), "fail");
        assertEquals("昵称不能为空", refused.getDescription());

        // a transport error (no such action: HTTP 404) becomes fail() with the network message
        Seen lost = new Seen();
        // The action path is relative and unknown to the server, which answers 404. NetClient
        // replaces that transport error with its fixed network message rather than the status.
        GdxRobolectric.onGlThread(() -> NetClient.doPost("myt_market/noSuchAction.do", new HashMap<String, String>(), new NetClient.NetCallback<NetResult>() {
            public void success(NetResult r) { lost.set("success", r); }
            public void fail(NetResult r) { lost.set("fail", r); }
        }));
        assertEquals("网络错误，请检查设备是否联网", await(lost, "fail").getDescription());

        // the account signs in elsewhere: the next call gets -1, the token is dropped and the
        // login stage shows with the warning
        host.server.expireSession(uid);
        Seen stale = updateAlias(uid, token, "小红");
        // The login stage appearing within 40 s is the sign that the -1 reply was handled.
        assertTrue(host.playUntilStage(LoginScreen.class, 40));
        assertNull("-1 calls no callback", stale.how);
        SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
        // The saved token is removed, and the in-memory UserInfo no longer carries the old one.
        assertFalse(user.contains("token"));
        assertFalse(token.equals(UserInfo.get().getToken()));
        // The warning text may appear only after the stage switch, so it is polled for up to 5 s.
        assertTrue(host.playUntil(() -> host.find("您的账号在其他设备登录") != null, 5));
    }

    @Test
    public void downloadReportsProgressAndACancelLeavesNoPartialFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String url = "http://files.example/lessons/l00ma001.zip";

        List<Float> progress = new ArrayList<>();
        AtomicReference<String> end = new AtomicReference<>();
        // Download callbacks are not tied to frames, so the test blocks on a latch that both
        // onSuccess and onError release, with a 10 s limit.
        CountDownLatch done = new CountDownLatch(1);
        File zip = new File(dir, "dl/l00ma001.zip");
        // onCancelled is not overridden here, so DownloadCallback must give it a body. The same
        // holds for onProgress in the third download.
        NetClient.download(url, zip, new NetClient.DownloadCallback() {
            public void onSuccess(File file) { end.set("success " + file.length()); done.countDown(); }
            public void onProgress(float p) { progress.add(p); }
            public void onError(String msg) { end.set("error " + msg); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // onSuccess reports the length of the file it was handed, which must equal the length of
        // the file on disk.
        assertEquals("success " + zip.length(), end.get());
        // Opening the file as a zip and finding the entry shows the whole archive arrived.
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("l00ma001.dex"));
        }
        // The last progress value must be exactly 1 (zero tolerance), and the values must never
        // decrease.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1));

        // cancelled while the bytes come in: the partial file is deleted and onCancelled is called
        AtomicReference<Call> handle = new AtomicReference<>();
        CountDownLatch cancelled = new CountDownLatch(1);
        File partial = new File(dir, "dl/l00ma002.zip");
        handle.set(NetClient.download("http://files.example/lessons/l00ma002.zip", partial, new NetClient.DownloadCallback() {
            public void onSuccess(File file) { end.set("success"); cancelled.countDown(); }
            public void onProgress(float p) {
                while (handle.get() == null) Thread.yield();
                // Cancelling inside the first progress call stops the transfer while bytes are
                // still coming in.
                handle.get().cancel();
            }
            public void onError(String msg) { end.set("error " + msg); cancelled.countDown(); }
            // Only onCancelled counts here. A success or an error would release the latch with a
            // different end value and fail the next check.
            public void onCancelled() { end.set("cancelled"); cancelled.countDown(); }
        }));
        assertTrue(cancelled.await(10, TimeUnit.SECONDS));
        assertEquals("cancelled", end.get());
        assertFalse(partial.exists());

        // a file the server does not have: onError with the status, the old file stays
        byte[] old = Files.readAllBytes(zip.toPath());
        CountDownLatch missing = new CountDownLatch(1);
        NetClient.download("http://files.example/lessons/l00zz999.zip", zip, new NetClient.DownloadCallback() {
            public void onSuccess(File file) { end.set("success"); missing.countDown(); }
            public void onError(String msg) { end.set("error " + msg); missing.countDown(); }
        });
        assertTrue(missing.await(10, TimeUnit.SECONDS));
        // The error message begins with the HTTP status, here 404.
        assertTrue(end.get(), end.get().startsWith("error 404"));
        assertArrayEquals(old, Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void accountApiRegistersLogsInUpdatesAndResetsThePassword() {
        host.start();
        String phone = "13922220002";
        // A four-digit number gets the phone-format failure. A valid number then gets a code,
        // which the server records under that phone.
        assertEquals("请输入正确的手机号码", await(sendCode("1234"), "fail").getDescription());
        await(sendCode(phone), "success");
        String code = host.server.lastCode(phone);
        assertNotNull(code);

        Seen wrongCode = new Seen(), registered = new Seen();
        // A made-up code is refused, and the same phone can still register afterwards with the
        // real code.
        GdxRobolectric.onGlThread(() -> UserApi.register(phone, "secret1", "0000", new NetClient.NetCallback<UserResult.RegisterResult>() {
            public void success(UserResult.RegisterResult r) { wrongCode.set("success", r); }
            public void fail(NetResult r) { wrongCode.set("fail", r); }
        }));
        assertEquals("验证码错误", await(wrongCode, "fail").getDescription());
        GdxRobolectric.onGlThread(() -> UserApi.register(phone, "secret1", code, new NetClient.NetCallback<UserResult.RegisterResult>() {
            public void success(UserResult.RegisterResult r) { registered.set("success", r); }
            public void fail(NetResult r) { registered.set("fail", r); }
        }));
        UserResult.RegisterResult reg = await(registered, "success");
        // Registration already returns a token, the same one the server holds for the new uid.
        assertEquals(host.server.tokenOf(reg.getUid()), reg.getToken());

        UserResult.LoginResult in = await(login(phone, "secret1"), "success");
        UserInfo info = in.getInfo();
        assertEquals(reg.getUid(), info.getUid());
        assertEquals(host.server.tokenOf(reg.getUid()), info.getToken());
        assertEquals(phone, info.getPhone());
        // A wrong password and an unregistered phone fail with different descriptions, so the two
        // cases can be told apart.
        assertEquals("密码错误", await(login(phone, "secret2"), "fail").getDescription());
        assertEquals("该手机号未注册", await(login("13922220003", "secret1"), "fail").getDescription());

        Seen updated = new Seen();
        // Sets alias, birthday in milliseconds and sex together; a later login must return all
        // three.
        GdxRobolectric.onGlThread(() -> UserApi.updateUserInfo(info.getUid(), info.getToken(), "小明", 1262304000000L, 1, new NetClient.NetCallback<UserResult.UpdateInfoResult>() {
            public void success(UserResult.UpdateInfoResult r) { updated.set("success", r); }
            public void fail(NetResult r) { updated.set("fail", r); }
        }));
        // The cast is needed because a cast gives await no target type, so T would be inferred as
        // NetResult. The full profile update returns 1 here, where the alias-only update gave 0.
        assertEquals(1, ((UserResult.UpdateInfoResult) await(updated, "success")).getIs_init_account());
        UserInfo after = ((UserResult.LoginResult) await(login(phone, "secret1"), "success")).getInfo();
        assertEquals("小明", after.getAlias());
        assertEquals(1, after.getSex());
        assertEquals(1262304000000L, after.getBirthday());

        // A new code is requested for the reset. lastCode is read inside the lambda, so it is
        // taken when the task runs on the GL thread, after that code was recorded.
        await(sendCode(phone), "success");
        Seen reset = new Seen();
        GdxRobolectric.onGlThread(() -> UserApi.getBackPwd(phone, "newpass1", host.server.lastCode(phone), new NetClient.NetCallback<NetResult>() {
            public void success(NetResult r) { reset.set("success", r); }
            public void fail(NetResult r) { reset.set("fail", r); }
        }));
        await(reset, "success");
        // After the reset, the old password fails and the new one signs in.
        assertEquals("密码错误", await(login(phone, "secret1"), "fail").getDescription());
        await(login(phone, "newpass1"), "success");
    }

    @Test
    public void classApiPagesLessonAndVideoLists() {
        JSONObject info = host.signedIn("13933330003", "secret1").getJSONObject("info");
        String uid = info.getString("uid"), token = info.getString("token");
        host.start();

        List<ClassResult.ClassListResult> pages = new ArrayList<>();
        // Pages are fetched one after another, each awaited before the next. p is a per-iteration
        // copy because the lambda cannot capture the changing loop variable.
        for (int page = 1; page <= 2; page++) {
            Seen seen = new Seen();
            int p = page;
            // The installed list reports l00ma001 with zip version 1 and dex version 0. The checks
            // below expect that to yield zip_update 0 and dex_update 1.
            GdxRobolectric.onGlThread(() -> ClassApi.getClassList(uid, token, 100, p, "[{\"class_id\":\"l00ma001\",\"zip_version\":\"1\",\"dex_version\":\"0\",\"status\":\"0\"}]", new NetClient.NetCallback<ClassResult.ClassListResult>() {
                public void success(ClassResult.ClassListResult r) { seen.set("success", r); }
                public void fail(NetResult r) { seen.set("fail", r); }
            }));
            pages.add(await(seen, "success"));
        }
        ClassResult.ClassListResult first = pages.get(0), second = pages.get(1);
        assertTrue(first.getPage().isHasNextPage());
        assertFalse(second.getPage().isHasNextPage());
        assertEquals(2, second.getPage().getCurrentPage());
        // ma013 is the second entry of the second page. It is absent from the installed list and
        // is expected to have zip_update 1.
        ClassResult.ClassInfo ma001 = first.getList().get(0), ma013 = second.getList().get(1);
        assertTrue(ma001.getZip_url().endsWith("/l00ma001.zip"));
        assertEquals("installed zip is current, dex is not", 0, ma001.getZip_update());
        assertEquals(1, ma001.getDex_update());
        assertEquals(1, ma001.getIs_pay());
        assertTrue(ma013.getDex_url().endsWith("/l00ma013.dex"));
        assertEquals("not bought", 0, ma013.getIs_pay());
        assertEquals(1, ma013.getZip_update());
        // Besides the lessons, the first page carries one common archive.
        assertEquals(1, first.getCommon().size());
        assertTrue(first.getCommon().get(0).getZip_url().endsWith("/common.zip"));

        Seen songs = new Seen();
        // No installed list is sent here (null), and the song list fits on one page of two
        // entries.
        GdxRobolectric.onGlThread(() -> ClassApi.getVideoClassList(uid, token, 44, 1, null, new NetClient.NetCallback<ClassResult.VideoListResult>() {
            public void success(ClassResult.VideoListResult r) { songs.set("success", r); }
            public void fail(NetResult r) { songs.set("fail", r); }
        }));
        ClassResult.VideoListResult list = await(songs, "success");
        assertNotNull(host.server.lastRequest("clazzAction_getSongClassListByType.do"));
        assertEquals(2, list.getList().size());
        assertTrue(list.getList().get(0).getUrl().endsWith("/s01sozh001.mp4"));
        assertEquals(1, list.getList().get(0).getUpdate());
        assertFalse(list.getPage().isHasNextPage());
    }
}
