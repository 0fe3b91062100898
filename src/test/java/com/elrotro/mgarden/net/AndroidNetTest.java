/*
 * Checks the Android-side HTTP helpers against the host's server, which records each request so
 * the form fields that were sent can be read back. The synchronous ApiClient and HttpHelper posts
 * and a multipart upload must add the device, version, channel and location fields themselves. The
 * asynchronous JsonCallback and BaseResponseCallback must parse beans and turn a 404 into an
 * ApiErrorException plus a toast. On result -1 they must log out while still calling onSuccess.
 * Async replies arrive on the main Looper, so await pumps it. The location comes from
 * LocationClient's static fix, which stop() clears.
 */
package com.elrotro.mgarden.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.elrotro.mgarden.account.ApiClient;
import com.elrotro.mgarden.account.BaseResponseCallback;
import com.elrotro.mgarden.bean.AvatarBean;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.bean.PayOrderResponceBean;
import com.elrotro.mgarden.error.ApiErrorException;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.network.HttpHelper;
import com.elrotro.mgarden.network.JsonCallback;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.utils.DeviceIdUtils;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.LocationHelper;
import com.elrotro.mgarden.utils.PreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Android side's POST helpers and JSON callbacks (JOBS B5, B6): ApiClient, HttpHelper, JsonCallback, BaseResponseCallback. */
@RunWith(RobolectricTestRunner.class)
public class AndroidNetTest {
    /**
     * Requests to these addresses are looked up afterwards by their last path segment in the
     * server's record.
     */
    static final String ACTIVATE = "http://api.learning-app.example:80/myt_activity/appAction_appActivate.do";
    static final String PORTRAIT = "http://files.example:80/app_file/portraitAction_updateMarketPortrait.do";
    static final String BUY = "http://pay.example:80/app_pay/payAction_buyKernel.do";

    AppHost host = new AppHost();
    Context app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // The fix is static, so it is cleared here or it would carry into later tests in the same
        // process.
        LocationClient.setLocation(null);
        host.stop();
    }

    /** Runs the main Looper (where both callbacks deliver) until the reference is set. */
    <T> T await(AtomicReference<T> ref) {
        // Uses a ten-second wall-clock deadline. Each pass runs whatever the main Looper has
        // queued, and the yield gives the network thread a turn.
        long end = System.currentTimeMillis() + 10_000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        assertNotNull("no reply", ref.get());
        return ref.get();
    }

    /**
     * Location is expected under both the lowercase and the capitalised key, and the User-Agent
     * suffix repeats the client version 62. deviceImei and diviceId come from two different
     * sources and are compared separately.
     */
    void assertDeviceParams(Map<String, String> sent) {
        assertEquals("com.elrotro.appstore.lo", sent.get("app_pkg_name"));
        assertEquals("62", sent.get("client_version"));
        assertTrue(sent.get("User-Agent"), sent.get("User-Agent").endsWith("_2.7.2_62"));
        assertEquals("北京市海淀区中关村", sent.get("location"));
        assertEquals("北京市海淀区中关村", sent.get("Location"));
        assertEquals(DeviceInfo.getDeviceId(app), sent.get("deviceImei"));
        assertEquals(DeviceIdUtils.deviceId, sent.get("diviceId"));
        assertEquals(DeviceInfo.getUmengChannel(app), sent.get("app_channel"));
        assertEquals("Android", sent.get("deviceType"));
        assertEquals("50", sent.get("accountType"));
    }

    @Test
    public void androidPostsCarryTheDeviceParamsAndUploadAPortrait() throws Exception {
        JSONObject info = host.signedIn("13944440004", "secret1").getJSONObject("info");
        BDLocation fix = new BDLocation();
        fix.setAddrStr("北京市海淀区中关村");
        // The fix must be in place before startLocation. Idling the Looper then delivers it, so
        // getAddress returns the address the device fields will carry.
        LocationClient.setLocation(fix);
        LocationHelper.startLocation(app);
        ShadowLooper.idleMainLooper();
        assertEquals("北京市海淀区中关村", LocationHelper.getAddress());

        Map<String, String> params = new HashMap<>();
        // The map is empty, so every field checked next was added by the helper itself.
        try (Response r = ApiClient.get(ACTIVATE, params)) {
            assertEquals(1, JSON.parseObject(r.body().string()).getIntValue("result"));
        }
        assertDeviceParams(host.server.lastRequest("appAction_appActivate.do"));
        // The second synchronous path must add exactly the same fields.
        try (Response r = HttpHelper.postFormSync(ACTIVATE, new HashMap<String, String>())) {
            assertEquals(1, JSON.parseObject(r.body().string()).getIntValue("result"));
        }
        assertDeviceParams(host.server.lastRequest("appAction_appActivate.do"));

        // A few arbitrary bytes suffice. They are only compared with what the returned portrait
        // URL serves, which shows the upload stored them unchanged.
        File image = new File(app.getCacheDir(), "avatar.jpg");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9};
        Files.write(image.toPath(), bytes);
        Map<String, String> auth = new HashMap<>();
        auth.put("uid", info.getString("uid"));
        auth.put("token", info.getString("token"));
        AtomicReference<AvatarBean> uploaded = new AtomicReference<>();
        // The callback is given the bean class, so onSuccess receives a typed AvatarBean rather
        // than raw JSON.
        ApiClient.uploadFile(PORTRAIT, image, auth, new BaseResponseCallback<AvatarBean>(AvatarBean.class) {
            public void onSuccess(AvatarBean bean) { uploaded.set(bean); }
        });
        AvatarBean bean = await(uploaded);
        assertEquals(1, bean.getResult());
        assertDeviceParams(host.server.lastRequest("portraitAction_updateMarketPortrait.do"));
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(bean.getHeadPortraitUrl()).build()).execute()) {
            assertArrayEquals(bytes, r.body().bytes());
        }
    }

    @Test
    public void jsonCallbacksGiveTheBeanLogOutOnMinusOneAndToastErrors() {
        JSONObject info = host.signedIn("13955550005", "secret1").getJSONObject("info");
        host.start();
        assertTrue(host.playUntilStage(HomeScreen.class, 60));
        // Once the home stage is reached, the signed-in token has been copied into the
        // SP_TOKEN_KEY preference. The logout step below expects that preference to be reset.
        assertEquals(info.getString("token"), PreferencesUtils.getString(app, "SP_TOKEN_KEY"));
        Map<String, String> order = new HashMap<>();
        order.put("uid", info.getString("uid"));
        order.put("token", info.getString("token"));
        order.put("kernelId", "k_ma");
        order.put("channel", "0");

        AtomicReference<PayOrderResponceBean> paid = new AtomicReference<>();
        // Each call gets its own copy of order, so nothing a helper puts into its map carries into
        // the later request.
        HttpHelper.postFormJsonCallback(BUY, new HashMap<>(order), new JsonCallback<PayOrderResponceBean>(PayOrderResponceBean.class) {
            public void onSuccess(PayOrderResponceBean bean) { paid.set(bean); }
        });
        PayOrderResponceBean bean = await(paid);
        assertEquals(1, bean.getResult());
        assertEquals(Arrays.asList("L00MA003", "L00MA013"), bean.getList());
        assertTrue(bean.getOrderInfo().contains("out_trade_no="));

        AtomicReference<IOException> failed = new AtomicReference<>();
        // No such action exists, so the server answers 404. JsonCallback reports it through
        // onError as an ApiErrorException and shows a toast carrying the status.
        HttpHelper.postFormJsonCallback("http://pay.example:80/app_pay/payAction_noSuch.do", new HashMap<String, String>(), new JsonCallback<PayOrderResponceBean>(PayOrderResponceBean.class) {
            public void onSuccess(PayOrderResponceBean bean) { }
            public void onError(IOException e) { failed.set(e); }
        });
        assertTrue(await(failed) instanceof ApiErrorException);
        assertEquals("网络异常[Not Found:404]", toast());

        // the session ends elsewhere: the reply's -1 logs the app out and still reaches onSuccess
        host.server.expireSession(info.getString("uid"));
        AtomicReference<BResponceBean> expired = new AtomicReference<>();
        // BaseResponseCallback handles -1 by logging out and still calling onSuccess. The
        // game-side NetClient differs: there a -1 reaches no callback.
        ApiClient.getAsync(BUY, new HashMap<>(order), new BaseResponseCallback<BResponceBean>(BResponceBean.class) {
            public void onSuccess(BResponceBean bean) { expired.set(bean); }
        });
        assertEquals(-1, await(expired).getResult());
        // Logging out removes uid and token from the "user" preferences and resets SP_TOKEN_KEY.
        assertFalse(app.getSharedPreferences("user", Context.MODE_PRIVATE).contains("token"));
        assertFalse(app.getSharedPreferences("user", Context.MODE_PRIVATE).contains("uid"));
        assertEquals("", PreferencesUtils.getString(app, "SP_TOKEN_KEY"));

        AtomicReference<IOException> lost = new AtomicReference<>();
        ApiClient.getAsync("http://pay.example:80/app_pay/payAction_noSuch.do", new HashMap<String, String>(), new BaseResponseCallback<BResponceBean>(BResponceBean.class) {
            public void onSuccess(BResponceBean bean) { }
            // BaseResponseCallback names its failure hook onNetworkError, where JsonCallback uses
            // onError.
            public void onNetworkError(IOException e) { lost.set(e); }
        });
        assertTrue(await(lost) instanceof ApiErrorException);
        assertEquals("网络异常[Not Found:404]", toast());
    }

    static String toast() {
        // Idling first lets a toast posted by a callback be shown. The text is read from the
        // custom view's content TextView, and the string concatenation turns its CharSequence into
        // a String.
        ShadowLooper.idleMainLooper();
        return "" + ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.elrotro.appstore.lo.R.id.content)).getText();
    }
}
