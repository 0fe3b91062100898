/*
 * Fetches the launch ad, the popup ad and coupons from the server in the background, downloading
 * each image to the cache before handing the item on. Every request reports through a callback,
 * with null for "nothing" or any failure. syncUser forwards non-null results to the Observable's
 * observers. fetchPopupAd and fetchCoupon pass them straight back to the caller. nextAdTime is
 * static state that limits how often fetchPopupAd gives out an ad; it is reset, loaded and saved
 * per uid in the "settings" store.
 */
package com.elrotro.mgarden.utils.classcache;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.data.ActivityResponse;
import com.elrotro.mgarden.data.LaunchADResponse;
import com.elrotro.mgarden.data.PopupADResponse;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.storage.StorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The game's server-side extras (launch ad, popup ad, coupons) and its background executor.
 * Observers get the popup ads and coupons fetched for the signed-in user.
 */
public class AppServices extends Observable {
    private static final AppServices instance = new AppServices();
    /**
     * A single-thread executor runs submitted tasks one at a time, in the order they were
     * submitted.
     */
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Same executor under a second name.
     */
    public static final Executor executor = EXECUTOR;
    /**
     * Read from Gdx.net when the class loads, so the class must first be loaded after libGDX has
     * started.
     */
    public static Net net = Gdx.net;
    /** When the user last left the app with the back key. */
    public static long exitTime;

    public interface LaunchAdListener {
        void onLaunchAdLoaded(LaunchADResponse.LaunchADInfo info);
    }

    public static AppServices getInstance() {
        return instance;
    }

    /**
     * Asks the server for a launch ad and downloads its image; the listener always gets a call,
     * with null when there is no ad or anything fails.
     */
    public void loadLaunchAd(final LaunchAdListener listener) {
        // The launch ad request sends no parameters.
        NetClient.doPostBackground("myt_activity/gameAction_getLaunchAd.do", new HashMap<String, String>(), new NetClient.NetCallback<LaunchADResponse>(false) {
            @Override
            public void success(LaunchADResponse response) {
                final LaunchADResponse.LaunchADInfo info = response.getInfo();
                if (info == null || info.getImg_url() == null) {
                    listener.onLaunchAdLoaded(null);
                    return;
                }
                // Cached as "ad/launch_" + id under the cache base, so the same ad id reuses the
                // same file name. NetClient.download is called every time, without checking
                // whether the file is already there.
                File file = new File(StorageManager.getInstance().getPlatform().getCachePathBase() + "ad/launch_" + info.getId());
                NetClient.download(info.getImg_url(), file, new NetClient.DownloadCallback() {
                    @Override
                    public void onSuccess(File file) {
                        info.setLocalPath(file.getAbsolutePath());
                        listener.onLaunchAdLoaded(info);
                    }

                    @Override
                    public void onError(String msg) {
                        listener.onLaunchAdLoaded(null);
                    }

                    @Override
                    public void onCancelled() {
                        listener.onLaunchAdLoaded(null);
                    }
                });
            }

            @Override
            public void fail(NetResult result) {
                listener.onLaunchAdLoaded(null);
            }
        });
    }

    /** The popup ad may show again once this time (ms) has passed; kept per user by saveAdTime. */
    public static long nextAdTime;
    /** Settings key of a user's nextAdTime: NEXT_AD_TIME_KEY + uid. */
    static final String NEXT_AD_TIME_KEY = "next_ad_time_";

    public interface PopupAdCallback {
        void onPopupAd(PopupADResponse.PopupADInfo info);
    }

    public interface CouponCallback {
        void onCoupon(ActivityResponse.CouponBean coupon);
    }

    /** Stores nextAdTime for the signed-in user. */
    public static void saveAdTime() {
        // With no one signed in there is no uid to key by, so nothing is saved.
        if (UserInfo.get() == null) return;
        Preferences prefs = AppPreferences.getPreferences();
        prefs.putLong(NEXT_AD_TIME_KEY + UserInfo.get().getUid(), nextAdTime);
        // A libGDX Preferences change is only kept once it is flushed.
        prefs.flush();
    }

    /** Forgets the previous user's data; loadUserData then brings the signed-in user's. */
    public void initUserData() {
        // Zero means the popup ad may show at once.
        nextAdTime = 0;
    }

    /** Restores the signed-in user's data: when the popup ad may show again. */
    public void loadUserData() {
        if (UserInfo.get() == null) return;
        // A user with no stored time gets 0, so the popup ad may show at once.
        nextAdTime = AppPreferences.getPreferences().getLong(NEXT_AD_TIME_KEY + UserInfo.get().getUid(), 0);
    }

    /**
     * Fetches the user's popup ad and coupon in the background. Each one found goes to the
     * observers (the home stage), which check the user and the ad time before showing it.
     */
    public void syncUser(String uid, String token) {
        // Unlike fetchPopupAd, this path neither checks nor moves nextAdTime; the observers decide
        // whether to show the ad.
        requestPopupAd(uid, token, new PopupAdCallback() {
            @Override
            public void onPopupAd(PopupADResponse.PopupADInfo info) {
                if (info != null) {
                    // setChanged is required, because Observable.notifyObservers does nothing
                    // unless the object has been marked changed.
                    setChanged();
                    notifyObservers(info);
                }
            }
        });
        requestCoupon(uid, token, new CouponCallback() {
            @Override
            public void onCoupon(ActivityResponse.CouponBean coupon) {
                if (coupon != null) {
                    setChanged();
                    notifyObservers(coupon);
                }
            }
        });
    }

    /**
     * The user's popup ad with its image downloaded, or null when there is none, a request fails,
     * or nextAdTime has not passed yet. An ad given out moves nextAdTime on by its interval.
     */
    public void fetchPopupAd(final PopupAdCallback callback, String uid) {
        // Before nextAdTime the server is not asked at all, and the callback gets null straight
        // away.
        if (System.currentTimeMillis() < nextAdTime) {
            callback.onPopupAd(null);
            return;
        }
        // When no one is signed in, an empty token is sent.
        requestPopupAd(uid, UserInfo.get() == null ? "" : UserInfo.get().getToken(), new PopupAdCallback() {
            @Override
            public void onPopupAd(PopupADResponse.PopupADInfo info) {
                if (info != null) {
                    // interval_time is in minutes. For example, 30 gives now + 30 * 60 * 1000 =
                    // 1,800,000 ms.
                    nextAdTime = System.currentTimeMillis() + info.getInterval_time() * 60 * 1000L;
                    saveAdTime();
                }
                callback.onPopupAd(info);
            }
        });
    }

    /** The first coupon the user has not claimed, with its image downloaded, or null. */
    public void fetchCoupon(CouponCallback callback, String uid) {
        requestCoupon(uid, UserInfo.get() == null ? "" : UserInfo.get().getToken(), callback);
    }

    void requestPopupAd(final String uid, String token, final PopupAdCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        NetClient.doPostBackground("myt_activity/gameAction_getPopupAd.do", params, new NetClient.NetCallback<PopupADResponse>(false) {
            @Override
            public void success(PopupADResponse response) {
                final PopupADResponse.PopupADInfo info = response.getInfo();
                // A missing or empty image URL counts as no ad.
                if (info == null || info.getImg_url() == null || info.getImg_url().length() == 0) {
                    callback.onPopupAd(null);
                    return;
                }
                // The uid is stored on the ad so a later receiver can check it still belongs to
                // the signed-in user.
                info.setUid(uid);
                downloadImage("ad", info.getImg_url(), new NetClient.DownloadCallback() {
                    @Override
                    public void onSuccess(File file) {
                        info.setLocalPath(file.getAbsolutePath());
                        callback.onPopupAd(info);
                    }

                    @Override
                    public void onError(String msg) {
                        callback.onPopupAd(null);
                    }

                    @Override
                    public void onCancelled() {
                        callback.onPopupAd(null);
                    }
                });
            }

            @Override
            public void fail(NetResult result) {
                callback.onPopupAd(null);
            }
        });
    }

    void requestCoupon(final String uid, String token, final CouponCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        NetClient.doPostBackground("myt_activity/couponAction_getCoupon.do", params, new NetClient.NetCallback<ActivityResponse>(false) {
            @Override
            public void success(ActivityResponse response) {
                ActivityResponse.CouponBean found = null;
                // A null list counts as no coupon.
                if (response.getList() != null) {
                    Preferences prefs = AppPreferences.getPreferences();
                    for (ActivityResponse.CouponBean coupon : response.getList()) {
                        // CouponPopup keeps a claimed coupon under uid + id.
                        if (coupon.getIsGet() == 0 && coupon.getImg_url() != null && coupon.getImg_url().length() > 0
                                && !prefs.contains(uid + coupon.getId())) {
                            found = coupon;
                            break;
                        }
                    }
                }
                if (found == null) {
                    callback.onCoupon(null);
                    return;
                }
                // This final copy lets the download callback refer to the chosen coupon.
                final ActivityResponse.CouponBean coupon = found;
                coupon.setUid(uid);
                downloadImage("coupon", coupon.getImg_url(), new NetClient.DownloadCallback() {
                    @Override
                    public void onSuccess(File file) {
                        coupon.setLocalImgPath(file.getAbsolutePath());
                        callback.onCoupon(coupon);
                    }

                    @Override
                    public void onError(String msg) {
                        callback.onCoupon(null);
                    }

                    @Override
                    public void onCancelled() {
                        callback.onCoupon(null);
                    }
                });
            }

            @Override
            public void fail(NetResult result) {
                callback.onCoupon(null);
            }
        });
    }

    /**
     * Downloads an image into the cache folder dir, named after its URL; an image already there is
     * not downloaded again.
     */
    static void downloadImage(String dir, String url, NetClient.DownloadCallback callback) {
        // The name is a name-based UUID of the URL's bytes with the hyphens removed, so the same
        // URL always maps to the same file. getBytes uses the platform's default charset.
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString().replaceAll("-", "");
        File file = new File(StorageManager.getInstance().getPlatform().getCachePathBase() + dir + File.separator + name);
        // An existing file is handed back at once, without a network request.
        if (file.isFile()) {
            callback.onSuccess(file);
        } else {
            NetClient.download(url, file, callback);
        }
    }
}
