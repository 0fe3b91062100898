package com.elrotro.mgarden.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.baidu.aiupdatesdk.AIUpdateSDK;
import com.baidu.aiupdatesdk.CheckUpdateCallback;
import com.baidu.aiupdatesdk.UpdateInfo;
import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.BuildConfig;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.ui.ShareActivity;
import com.elrotro.mgarden.utils.bridge.PlatformBridge;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.video.VideoPlayer;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 导出给游戏端调用的 Android 平台函数
 */

public class AndroidPlatformBridge implements PlatformBridge {


    private String filesDirPath;
    private String cacheDirPath;
    private String channel;
    private Activity activity;

    public AndroidPlatformBridge() {
        this.activity = (AndroidApplication) Gdx.app;

        filesDirPath = activity.getExternalFilesDir("").getAbsolutePath() + File.separator;
        cacheDirPath = activity.getExternalCacheDir().getAbsolutePath() + File.separator;
        channel = DeviceInfo.getUmengChannel(MGardenApplication.instance);
    }

    @Override
    public void setKeepScreenOn(final boolean keepScreenOn) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keepScreenOn) {
                    activity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    @Override
    public VideoPlayer createVideoPlayer() {
        VideoActor helper = new VideoActor();
        return helper;
    }

    @Override
    public void showDatePicker(final String title, String messageText, final Input.TextInputListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                builder.setTitle(title);
                final DatePicker picker = new DatePicker(activity);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

                int year = 2016;
                int month = 1;
                int day = 1;
                try {
                    Date date = sdf.parse(messageText);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                picker.init(year, month, day, null);
                builder.setView(picker);
                builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.input(picker.getYear() + "年" + (picker.getMonth() + 1) + "月" + picker.getDayOfMonth() + "日");
                            }
                        });
                    }
                });
                builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.canceled();
                            }
                        });
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.canceled();
                            }
                        });
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public int getVersionCode() {
        return 62;
    }

    @Override
    public String getVersionName() {
        return "2.7.2";
    }

    @Override
    public String getPlatformName() {
        return "android";
    }

    Uri buildUrlWithParams(Uri uri) {
        return UserInfo.get() == null ? uri.buildUpon().appendQueryParameter("uid", "")
                .appendQueryParameter("token", "")
                .appendQueryParameter("client_version", "62")
                .appendQueryParameter("package_name", "com.elrotro.appstore.lo")
                .appendQueryParameter("channel", channel)
                .appendQueryParameter("classTypeList", Gdx.app.getPreferences("pageInfo").getString("", ""))
                .build() :
                uri.buildUpon().appendQueryParameter("uid", UserInfo.get().getUid())
                        .appendQueryParameter("token", UserInfo.get().getToken())
                        .appendQueryParameter("client_version", "62")
                        .appendQueryParameter("package_name", "com.elrotro.appstore.lo")
                        .appendQueryParameter("channel", channel)
                        .appendQueryParameter("classTypeList", Gdx.app.getPreferences("pageInfo").getString(UserInfo.get().getUid(), ""))
                        .build();

    }

    @Override
    public void openCourseCenter(final Application application, String type) {
        if (!(application != null && application instanceof Activity)) {
            return;
        }
        if (type.equalsIgnoreCase("1")) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse("http://www.kidgarden.example/market/CourseCenter/CourseHome.html");
                    uri = buildUrlWithParams(uri);
                    if (uri != null) {
                        CourseCenterActivity.start((Activity) application, uri.toString(), CourseCenterActivity.class);
                    }
                }
            });
        } else if (type.equalsIgnoreCase("2")) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Uri uri = Uri.parse("http://www.kidgarden.example/market/CourseCenter/CourseCenter.html");
                    uri = buildUrlWithParams(uri);
                    if (uri != null) {
                        CourseCenterActivity.start((Activity) application, uri.toString(), CourseCenterActivity.class);
                    }
                }
            });
        }
    }

    @Override
    public void openFavorable(final Application application) {
        if (application != null && application instanceof Activity) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse("http://www.kidgarden.example/market/CourseCenter/html/favorable.html");
                    uri = buildUrlWithParams(uri);
                    if (uri != null) {
                        CourseCenterActivity.start((Activity) application, uri.toString(), CourseCenterActivity.class);
                    }
                }
            });
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public String getClassPathBase() {
        return filesDirPath;
    }

    @Override
    public String getCachePathBase() {
        return cacheDirPath;
    }

    @Override
    public void saveUserInfo(UserInfo userInfo) {
        PreferencesUtils.putString(MGardenApplication.instance, "SP_UID_KEY", userInfo.getUid());
        PreferencesUtils.putString(MGardenApplication.instance, "SP_TOKEN_KEY", userInfo.getToken());
    }

    @Override
    public void startGameActivity(String classId) {
        if (UserInfo.get() == null) {
            return;
        }
        String uid = UserInfo.get().getUid();
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        final Intent intent = new Intent(activity, GameActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("classPath", getClassPathBase() + "classes" + File.separator);
        intent.putExtra("classId", classId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public void startGameActivityWithLevel(String classId, int pyLevel) {
        if (UserInfo.get() == null) {
            return;
        }
        String uid = UserInfo.get().getUid();
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        final Intent intent = new Intent(activity, GameActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("pyLevel", pyLevel);
        intent.putExtra("classPath", getClassPathBase() + "classes" + File.separator);
        intent.putExtra("classId", classId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public boolean isWifiConnected() {

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void installApk(File filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT > 23) {
            Uri apkUri = FileProvider.getUriForFile(MGardenApplication.instance,
                    "com.elrotro.appstore.lo.fileProvider", filePath);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
    }

    @Override
    public void setScreenBrightness(Application application, final int value) {
        ((AndroidApplication) Gdx.app).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams localLayoutParams = ((AndroidApplication) Gdx.app)
                        .getWindow().getAttributes();
                float f4 = value / 255.0F;
                localLayoutParams.screenBrightness = f4;
                ((AndroidApplication) Gdx.app).getWindow().setAttributes(localLayoutParams);
            }
        });

    }

    @Override
    public int getScreenBrightness(Application application) {
        ContentResolver cr = MGardenApplication.instance.getContentResolver();
        try {
            int value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
            return value;
        } catch (Settings.SettingNotFoundException e) {
            return 0;
        }
    }

    @Override
    public String getPackageName() {
        return "com.elrotro.appstore.lo";
    }

    @Override
    public String getChannel() {
        return TextUtils.isEmpty(channel) ? "" : channel;
    }

    @Override
    public String getDeviceId() {
        return MGardenApplication.instance.getSharedPreferences(
                "device_id.xml", Context.MODE_PRIVATE).getString("device_id", "");
    }

    @Override
    public String getDeviceIdFallback() {
        return LocationHelper.getAddress();
    }

    @Override
    public void syncUpdateRecords(List<Map<String, String>> chMapList, List<Map<String, String>> classMapList) {
        Cursor cursor = null;
        ContentResolver resolver = MGardenApplication.instance.getContentResolver();
        try {
            if (chMapList != null && chMapList.size() > 0) {
                for (Map<String, String> map : chMapList) {
                    cursor = resolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), null,
                            "uid = ? AND u_cls_id = ? AND u_ch_id = ?",
                            new String[]{map.get("uid"), map.get("u_cls_id"), map.get("u_ch_id")}, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            String[] keys = cursor.getColumnNames();
                            int isNeedSync = cursor.getInt(cursor.getColumnIndex("is_need_sync"));
                            // 上次同步过来的  客户端没有同步出去的 直接覆盖
                            if (isNeedSync == 0) {
                                ContentValues values = new ContentValues();
                                for (String key : keys) {
                                    if (map.containsKey(key)) {
                                        values.put(key, map.get(key));
                                    }
                                }
                                resolver.update(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch/init"),
                                        values,
                                        "uid = ? AND u_cls_id = ? AND u_ch_id = ?",
                                        new String[]{map.get("uid"), map.get("u_cls_id"), map.get("u_ch_id")});
                            }
                        } else {
                            // 不存在的 插入新的
                            String[] keys = cursor.getColumnNames();
                            ContentValues values = new ContentValues();
                            values.put("is_need_sync", 0);
                            for (String key : keys) {
                                if (map.containsKey(key)) {
                                    values.put(key, map.get(key));
                                }
                            }
                            resolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch/init"),
                                    values);
                        }
                        AppExecutors.closeQuietly(cursor);
                    }
                }
            }
            if (classMapList != null && classMapList.size() > 0) {
                for (Map<String, String> map : classMapList) {
                    cursor = resolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), null,
                            "uid = ? AND u_cls_id = ?",
                            new String[]{map.get("uid"), map.get("u_cls_id")}, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            int isNeedSync = cursor.getInt(cursor.getColumnIndex("is_need_sync"));
                            // 上次同步过来的  客户端没有同步出去的 直接覆盖
                            String[] keys = cursor.getColumnNames();

                            if (isNeedSync == 0) {
                                ContentValues values = new ContentValues();
                                for (String key : keys) {
                                    if (map.containsKey(key)) {
                                        values.put(key, map.get(key));
                                    }
                                }
                                resolver.update(
                                        Uri.parse("content://com.elrotro.appstore.lo.provider/update_class/init"),
                                        values,
                                        "uid = ? AND u_cls_id = ?",
                                        new String[]{map.get("uid"), map.get("u_cls_id")});
                            }
                        } else {
                            // 不存在的 插入新的
                            String[] keys = cursor.getColumnNames();
                            ContentValues values = new ContentValues();
                            values.put("is_need_sync", 0);
                            for (String key : keys) {
                                if (map.containsKey(key)) {
                                    values.put(key, map.get(key));
                                }
                            }
                            resolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class/init"),
                                    values);
                        }
                        AppExecutors.closeQuietly(cursor);
                    }
                }
            }
        } finally {
            AppExecutors.closeQuietly(cursor);
        }
    }

    @Override
    public Map<String, List<Map<String, String>>> loadUpdateRecords(String uid) {
        ContentResolver resolver = MGardenApplication.instance.getContentResolver();
        Map<String, List<Map<String, String>>> map = new HashMap(2);
        Cursor cursor = null;
        try {
            List<Map<String, String>> mapList = new LinkedList<>();
            map.put("cls", mapList);
            cursor = resolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), null,
                    "uid = ?", new String[]{uid}, null);
            if (cursor != null) {
                String[] keys = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    Map<String, String> dataMap = new HashMap(keys.length);
                    mapList.add(dataMap);
                    for (String key : keys) {
                        String value = cursor.getString(cursor.getColumnIndex(key));
                        if (!TextUtils.isEmpty(value)) {
                            dataMap.put(key, value);
                        }
                    }
                }
                AppExecutors.closeQuietly(cursor);
            }
            mapList = new LinkedList<>();
            map.put("chs", mapList);
            cursor = resolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), null,
                    "uid = ?", new String[]{uid}, null);
            if (cursor != null) {
                String[] keys = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    Map<String, String> dataMap = new HashMap(keys.length);
                    mapList.add(dataMap);
                    for (String key : keys) {
                        String value = cursor.getString(cursor.getColumnIndex(key));
                        if (!TextUtils.isEmpty(value)) {
                            dataMap.put(key, value);
                        }
                    }
                }
                AppExecutors.closeQuietly(cursor);
            }
        } finally {
            AppExecutors.closeQuietly(cursor);
        }

        return map;
    }

    @Override
    public void recordChapterStudy(String uid, String classId, long startTime, long correctStars) {
        ContentResolver resolver = MGardenApplication.instance.getContentResolver();

        long endTime = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = resolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), null,
                    "uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, classId, "ch1"}, null);
            ContentValues values = new ContentValues();

            int coinGetRemain;
            if (cursor.moveToNext()) {
                values.put("u_ch_total_times", cursor.getInt(cursor.getColumnIndex("u_ch_total_times")) + 1);
                values.put("u_ch_total_time", cursor.getLong(cursor.getColumnIndex("u_ch_total_time")) + (endTime - startTime));
                values.put("u_ch_coin_can_get", Math.max((int) (cursor.getInt(cursor.getColumnIndex("u_ch_coin_can_get")) * 0.9f), 3));
                resolver.update(
                        Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"),
                        values,
                        "uid=? AND u_cls_id = ? AND u_ch_id = ?",
                        new String[]{uid, classId, "ch1"});
            } else {
                values.put("uid", uid);
                values.put("u_cls_id", classId);
                values.put("u_ch_id", "ch1");
                values.put("uid", uid);
                values.put("u_ch_is_comp", 1);
                values.put("u_ch_score_highest", 100);
                values.put("u_ch_coin_can_get", Math.max((int) (100 * 0.9f), 3));
                values.put("u_ch_total_times", 1);
                values.put("u_ch_total_time", endTime - startTime);
                resolver.insert(
                        Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"),
                        values);
            }
            coinGetRemain = (int) values.get("u_ch_coin_can_get");
            AppExecutors.closeQuietly(cursor);

            values.clear();

            cursor = resolver.query(
                    Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), null,
                    "uid=? AND u_cls_id = ?", new String[]{uid, classId}, null);

            if (cursor.moveToNext()) {
                values.put("u_cls_total_times", cursor.getInt(cursor.getColumnIndex("u_cls_total_times")) + 1);
                values.put("u_cls_total_time", (endTime - startTime) + cursor.getLong(cursor.getColumnIndex("u_cls_total_time")));
                values.put("u_cls_coin_can_get", Math.max((int) (cursor.getInt(cursor.getColumnIndex("u_cls_coin_can_get")) * 0.9f), 3));
                int unlockExp = (int) (1000 + 50 * ((int) values.get("u_cls_total_times")) + 10 * (correctStars / 60f / 1000f));
                if (unlockExp > 2500) {
                    unlockExp = 2500;
                }

                values.put("u_cls_unlock_exp", unlockExp);
                values.put("u_cls_max_exp", 3200);
                values.put("u_cls_is_comp", 1);
                values.put("u_cls_current_total_exp", unlockExp);
                values.put("u_cls_id", classId);
                resolver.update(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), values,
                        "uid = ? AND u_cls_id = ?",
                        new String[]{uid, classId});
            } else {
                values.put("uid", uid);
                values.put("u_cls_id", classId);
                values.put("u_cls_is_comp", 1);
                values.put("u_cls_score_avg", 100);
                values.put("u_cls_total_times", 1);
                values.put("u_cls_total_time", endTime - startTime);
                values.put("u_cls_coin_can_get", Math.max((int) (100 * 0.9f), 3));
                int exp = (int) (1000 + 50 * ((int) values.get("u_cls_total_times")) + 10 * (long) values.get("u_cls_total_time") / 1000 / 60);
                if (exp > 2500) {
                    values.put("u_cls_unlock_exp", 2500);
                } else {
                    values.put("u_cls_unlock_exp", exp);
                }
                values.put("u_cls_max_exp", 3200);
                values.put("u_cls_current_total_exp", exp);
                resolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), values);
            }
            AppExecutors.closeQuietly(cursor);
            values.clear();

            values.put("uid", uid);
            values.put("u_cls_id", classId);
            values.put("u_ch_id", "ch1");
            values.put("u_be_start_time", startTime);
            values.put("u_be_end_time", System.currentTimeMillis());
            values.put("u_be_ch_is_exist", 0);
            values.put("u_ch_score", 100);
            values.put("u_ch_wrong_times", 0);
            values.put("u_ch_coin", coinGetRemain);
            resolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_ch"), values);
            values.clear();

            values.put("uid", uid);
            values.put("u_cls_id", classId);
            values.put("u_be_start_time", startTime);
            values.put("u_be_end_time", System.currentTimeMillis());
            values.put("u_cls_study_time", endTime - startTime);
            resolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_class"), values);
            values.clear();


            values.put("uid", uid);
            values.put("u_cls_id", classId);
            values.put("u_ch_id", "ch1");
            values.put("u_time", System.currentTimeMillis());
            values.put("u_ch_coin", Math.max((int) (coinGetRemain / 0.9f - coinGetRemain), 3));
            resolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin"), values);
        } finally {
            AppExecutors.closeQuietly(cursor);
        }

    }

    @Override
    public boolean isH5PreloadReady2() {
        return true;
    }

    @Override
    public void openUrlInBrowser(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            AndroidLauncher launcher = (AndroidLauncher) Gdx.app;
            launcher.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openWeixinCourse(final Application application) {
        if (!(application != null && application instanceof Activity)) {
            return;
        }
        ((Activity) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("http://www.kidgarden.example/market/CourseCenter/html/weixin.html");
                uri = buildUrlWithParams(uri);
                if (uri != null) {
                    WebViewActivity.start((Activity) application, uri.toString(), WebViewActivity.class);
                }
            }
        });
    }

    @Override
    public void openMessageCenterUrl(final Application application, final String messageUrl) {
        if (!(application != null && application instanceof Activity)) {
            return;
        }
        ((Activity) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(messageUrl);

                    uri = buildUrlWithParams(uri);

                    WebViewActivity.start((Activity) application, uri.toString(), WebViewActivity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void trackEvent(final Application application, final String umengEventKey, final Map<String, String> kvPairs) {
        if (!(application != null && application instanceof Activity) || umengEventKey == null || umengEventKey.length() == 0) {
            return;
        }
        if (kvPairs != null) {
            MobclickAgent.onEvent((Activity) application, umengEventKey, kvPairs);
        } else {
            MobclickAgent.onEvent((Activity) application, umengEventKey);
        }
    }

    @Override
    public void openJournal(final Application application) {
        if (!(application != null && application instanceof Activity)) {
            return;
        }
        ((Activity) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("http://www.kidgarden.example/das/journal/journal.html");
                if (UserInfo.get() == null || TextUtils.isEmpty(UserInfo.get().getToken())
                        || TextUtils.isEmpty(UserInfo.get().getUid())) {
                    return;
                }
                uri = uri.buildUpon().appendQueryParameter("uid", UserInfo.get().getUid()).build();
                if (uri != null) {
                    WebViewActivity.startWithRefresh((Activity) application, uri.toString(), WebViewActivity.class, false);
                }
            }
        });
    }

    @Override
    public boolean hasWechatInstalled(final Application application) {
        return DeviceInfo.isFirstIssue(MGardenApplication.instance);
    }

    @Override
    public boolean loginWithWechat(final Application application) {
        if (application != null && application instanceof Activity) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    com.tencent.mm.opensdk.openapi.IWXAPI api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(activity, DeviceInfo.getWxAppId(MGardenApplication.instance));

                    /**
                     * 判断是否安装了微信客户端
                     */
                    if (!api.isWXAppInstalled()) {
                        ToastUtils.showToast("登录失败：未安装微信");
                        return;
                    } else if (api.getWXAppSupportAPI() < 570425345) {//判断微信版本是否支持微信登录
                        ToastUtils.showToast("登录失败：当前微信版本不支持第三方登录");
                        return;
                    }
                    Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                    wechat.setPlatformActionListener(new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
                            Logger.i("微信登录--->" + arg2);
                        }

                        @Override
                        public void onError(Platform platform, int arg1, Throwable arg2) {
                            ToastUtils.showToast("登录失败：" + arg2.getMessage());
                        }

                        @Override
                        public void onCancel(Platform platform, int arg1) {
                            ToastUtils.showToast("取消登录");
                        }
                    });
                    wechat.showUser(null);
                }
            });
        }

        return true;
    }

    @Override
    public boolean invokeLauncherCallback(final Application application, final PlatformBridge.LoginCallback callback) {
        if (application != null && application instanceof AndroidLauncher) {
            ((AndroidLauncher) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((AndroidLauncher) application).startHuaweiLogin(callback);
                }
            });
            return true;
        }

        return false;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public void openCoupon(final Application application) {
        if (!(application != null && application instanceof Activity)) {
            return;
        }
        ((Activity) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("http://www.kidgarden.example/market/CourseCenter/html/coupon.html");
                uri = buildUrlWithParams(uri);
                if (uri != null) {
                    WebViewActivity.start((Activity) application, uri.toString(), WebViewActivity.class);
                }
            }
        });
    }

    @Override
    public int getAvailableStorageMb() {

        File sdcardDir = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(sdcardDir.getAbsolutePath());
        long availSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availSize = sf.getAvailableBytes();
        } else {
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            availSize = availCount * blockSize;
        }
        return (int) (availSize / 1024 / 1024);
    }

    @Override
    public String getServerHost() {
        return "http://www.kidgarden.example:80/";
    }

    @Override
    public void checkAppUpdate(final Application application, final boolean feedback) {
        if (application != null && application instanceof Activity) {
            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (feedback) {
                        ToastUtils.showToast("检查版本更新...");
                    }

                    try {

                        AIUpdateSDK.updateCheck((Context) application, new CheckUpdateCallback() {
                            @Override
                            public void onCheckUpdateCallback(final UpdateInfo info) {
                                if (info != null) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                            (Context) application,
                                            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                    builder.setTitle("升级通知[" + info.getVersion() + ", " + SizeUtils.formatSize(info.getSize()) + "]")
                                            .setMessage(Html.fromHtml(info.getChangeLog()))
                                            .setPositiveButton("智能升级", null)
                                            .setCancelable(!info.isForceUpdate())
                                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                @Override
                                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                    return keyCode == KeyEvent.KEYCODE_BACK;
                                                }
                                            });
                                    if (!info.isForceUpdate()) {
                                        builder.setNegativeButton("暂不升级", null);
                                    }
                                    AlertDialog dialog = builder.show();

                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                            .setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AIUpdateSDK.updateDownload((Context) application);
                                                }
                                            });
                                } else if (feedback) {
                                    ToastUtils.showToast("已是最新版本，无需更新");
                                }
                            }
                        });
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    @Override
    public boolean isH5PreloadReady(Application application) {
        return !MGardenApplication.instance.getPackageName().contains(".rz")
                && !MGardenApplication.instance.getPackageName().contains(".en")
                && PreferencesUtils.getBoolean2(MGardenApplication.instance, "SP_IS_H5_PRELOAD_OK", false)
                && NetworkUtils.isNetworkConnected(MGardenApplication.instance);
    }

    @Override
    public boolean logoutAllPlatforms(Application application) {

        //清除qq缓存
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        if (qq != null && qq.isAuthValid()) {
            qq.removeAccount(true);
        }
        //清除微信缓存
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        if (wechat != null && wechat.isAuthValid()) {
            wechat.removeAccount(true);
        }

        if (application != null && application instanceof AndroidLauncher) {
            if (isShareReady(application)) {
                ((AndroidLauncher) application).checkHuaweiLoginStatus();
            }
        }

        return true;
    }

    @Override
    public boolean launchStoryApp(final Application application) {
        if (application == null || !(application instanceof Activity)) {
            return false;
        }

        ((Activity) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction("com.elrotro.story.launcher");

                if (UserInfo.get() != null) {
                    intent.putExtra("uid", UserInfo.get().getUid());
                    intent.putExtra("token", UserInfo.get().getToken());
                }
                intent.putExtra("host", "http://www.kidgarden.example:80/");
                intent.putExtra("channel", channel);
                intent.putExtra("versionCode", 62);

                try {
                    ((Activity) application).startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    @Override
    public boolean requestPermissionsOnce(final Application application) {
        if (application == null || !(application instanceof Activity)) {
            return true;
        }

        if (!PreferencesUtils.getBoolean2(MGardenApplication.instance, "isFirstPermission", false)) {
            PreferencesUtils.putBoolean(MGardenApplication.instance, "isFirstPermission", true);

            ((Activity) application).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        HashSet<String> applyMPermissions = new HashSet<>();
                        HashSet<String> applyPermissions = new HashSet<>();

                        try {
                            applyMPermissions = new HashSet<>();
                            for (String permission : MGardenApplication.instance.getPackageManager()
                                    .getPackageInfo("com.elrotro.appstore.lo", PackageManager.GET_PERMISSIONS).requestedPermissions) {
                                //只申请危险权限
                                if (DangerousPermissions.dangerousPermissions.contains(permission)) {
                                    applyMPermissions.add(permission);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        //收集没有授权的权限
                        for (String permission : applyMPermissions) {
                            int hasPermission = ContextCompat.checkSelfPermission(MGardenApplication.instance, permission);
                            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                                applyPermissions.add(permission);
                            }
                        }

                        if (applyPermissions.size() > 0) {
                            Object[] permissionsObj = applyPermissions.toArray();
                            String[] permissions = new String[permissionsObj.length];
                            for (int index = 0; index < permissionsObj.length; index++) {
                                permissions[index] = "" + permissionsObj[index];
                            }

                            //显示申请权限对话框
                            ActivityCompat.requestPermissions((Activity) application, permissions, 1);
                        }
                    }
                }
            });
        }

        return true;
    }

    @Override
    public boolean isShareReady(Application application) {
        return DeviceInfo.isHuawei(MGardenApplication.instance);
    }

    @Override
    public void openShareDialog(final Application application, final String coinShopUrl) {
        if (application == null || !(application instanceof AndroidLauncher)) {
            return;
        }

        ((AndroidLauncher) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(coinShopUrl);
                    uri = buildUrlWithParams(uri);
                    Intent intent = new Intent((Context) application, ShareActivity.class);
                    intent.putExtra("url", uri.toString());
                    ((AndroidLauncher) application).startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void shareToPlatform(final Application application, final ShareResult shareResult) {
        if (application == null || !(application instanceof AndroidLauncher)) {
            return;
        }

        ((AndroidLauncher) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int shareType = 1;
                HashMap<String, Object> data = new HashMap<>();
                // 把分享结果中的类型转换为分享平台使用的类型
                if (3 != shareResult.getShareType()) {
                    if (1 == shareResult.getShareType()) {
                        shareType = 4;
                    } else if (2 == shareResult.getShareType()) {
                        shareType = 2;
                    } else if (4 == shareResult.getShareType()) {
                        shareType = 7;
                    } else if (6 == shareResult.getShareType()) {
                        shareType = 6;
                    } else if (7 == shareResult.getShareType()) {
                        shareType = 8;
                    } else if (8 == shareResult.getShareType()) {
                        shareType = 9;
                    } else if (9 == shareResult.getShareType()) {
                        shareType = 10;
                    } else if (10 == shareResult.getShareType()) {
                        shareType = 11;
                    } else {
                        shareType = 4;
                    }
                }
                data.put("shareType", shareType);
                if (!TextUtils.isEmpty(shareResult.getShareUrl())) {
                    data.put("url", shareResult.getShareUrl());
                }

                if (!TextUtils.isEmpty(shareResult.getTitle())) {
                    data.put("title", shareResult.getTitle());
                }

                if (!TextUtils.isEmpty(shareResult.getContent())) {
                    data.put("text", shareResult.getContent());
                }

                if (shareResult.getImgs() != null && shareResult.getImgs().size() != 0) {
                    data.put("imageUrl", shareResult.getImgs().get(0));
                }

                if (shareResult.getImgs() != null && shareResult.getImgs().size() != 0) {
                    data.put("imageArray", shareResult.getImgs().toArray());
                }
                ((AndroidLauncher) application).share(data, shareResult);
            }
        });
    }

    @Override
    public void openUrl(final Application application, final String url) {
        if (!(application != null && application instanceof Activity)) {
            return;
        }
        ((Activity) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri target = Uri.parse(url);
                    String serverHost = Uri.parse(getServerHost()).getHost();
                    if (serverHost != null && serverHost.equalsIgnoreCase(target.getHost())) {
                        target = buildUrlWithParams(target);
                    }
                    WebViewActivity.start((Activity) application, target.toString(), WebViewActivity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void openMessageCenter(final Application application) {
        if (!(application != null && application instanceof Activity)) {
            return;
        }
        ((Activity) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("http://www.kidgarden.example/market/CourseCenter/MessageCenter.html");
                uri = buildUrlWithParams(uri);
                if (uri != null) {
                    WebViewActivity.start((Activity) application, uri.toString(), WebViewActivity.class);
                }
            }
        });
    }

    @Override
    public boolean isEmbedded() {
        return BuildConfig.isFourInOne;
    }
}
