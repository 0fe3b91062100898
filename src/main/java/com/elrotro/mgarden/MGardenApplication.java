/*
 * Sets up the app process at startup and offers logout and preset-course unpacking helpers.
 * onCreate compares the current process name: in the main process it wires pause/resume broadcasts
 * to AppStateObservable and a video-type observer, sets up logging, Fresco, push, location, the
 * device id and the job queue, and starts copyPresetAssets on a background thread. In every
 * process it then initializes MobSDK, prints dangerous requested permissions, keeps the default
 * input method in a static field and installs LeakCanary. copyPresetAssets reads a properties
 * mapping from assets, unpacks each listed zip through unzipStream and records its metadata in
 * SharedPreferences, so later launches unpack again only when the bundled zip version is newer.
 */
package com.elrotro.mgarden;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.mob.MobSDK;
import com.elrotro.mgarden.huaweipush.HuaweiPushManager;
import com.elrotro.mgarden.jobs.ActivateJob;
import com.elrotro.mgarden.jobs.JobQueueManager;
import com.elrotro.mgarden.utils.DangerousPermissions;
import com.elrotro.mgarden.utils.DeviceIdUtils;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.GzipUtils;
import com.elrotro.mgarden.utils.LocationHelper;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.course.PresetLoadState;
import com.elrotro.mgarden.utils.state.AppStateObservable;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.xmpush.PushRegistrar;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Application entry point. Most setup runs only in the process named "com.elrotro.appstore.lo";
 * other processes only get MobSDK, the permission log, the input-method tracking and LeakCanary.
 */
public class MGardenApplication extends MultiDexApplication {
    /**
     * Set at the start of onCreate so other classes can reach the application statically; it is
     * null before onCreate runs.
     */
    public static MGardenApplication instance;
    /**
     * Holds the default input method read in onCreate and refreshed by the INPUT_METHOD_CHANGED
     * receiver; it stays empty until onCreate sets it.
     */
    public static String DEFAULT_INPUT_METHOD_NAME = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MobclickAgent.setDebugMode(false);
        if (TextUtils.equals("com.elrotro.appstore.lo", DeviceInfo.getCurrentProcessName(this))) {
            // Forwards AppStateObservable notifications to a "com.elrotro.appstore.lo.video"
            // broadcast. The argument is compared by its string form, so only "0" or "1" (as an
            // Integer or a String) maps to videoType 0 or 1. Null and other values send nothing.
            Observer observer = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    if (o instanceof AppStateObservable && arg != null) {
                        if ("0".equalsIgnoreCase("" + arg)) {
                            Intent intent = new Intent("com.elrotro.appstore.lo.video");
                            intent.putExtra("videoType", 0);
                            sendBroadcast(intent);
                        } else if ("1".equalsIgnoreCase("" + arg)) {
                            Intent intent = new Intent("com.elrotro.appstore.lo.video");
                            intent.putExtra("videoType", 1);
                            sendBroadcast(intent);
                        }
                    }
                }
            };
            // Pause removes the video observer and resume adds it back, so video-type broadcasts
            // are only sent between a resume and the next pause.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.elrotro.appstore.lo.pause");
            intentFilter.addAction("com.elrotro.appstore.lo.resume");
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.elrotro.appstore.lo.pause"
                            .equalsIgnoreCase(intent.getAction())) {
                        // The state calls are skipped while Gdx.app is null, that is before the
                        // libGDX application exists.
                        if (Gdx.app != null) {
                            AppStateObservable.getInstance(Gdx.app).pause();
                        }
                        AppStateObservable.getInstance(Gdx.app).deleteObserver(observer);
                    } else if ("com.elrotro.appstore.lo.resume".equalsIgnoreCase(intent.getAction())) {
                        if (Gdx.app != null) {
                            AppStateObservable.getInstance(Gdx.app).resume();
                        }
                        AppStateObservable.getInstance(Gdx.app).addObserver(observer);
                    }
                }
            }, intentFilter);

            // Logger output is effectively off, because the adapter that initLogger adds returns
            // false from isLoggable for every priority.
            initLogger("MT");
            Fresco.initialize(this);
            // Unpacking runs on its own thread, so onCreate goes on before presets are ready;
            // PresetLoadState.loaded turns true when that thread ends.
            copyPresetAssets(getApplicationContext());

            HuaweiPushManager.getInstance(getApplicationContext());

            // Xiaomi push is registered only in build flavors whose name starts with "xiaomi",
            // while the Huawei push manager above is created for every flavor.
            if (BuildConfig.FLAVOR.startsWith("xiaomi")) {
                PushRegistrar.register(getApplicationContext());
            }
            // From API 23 on, location starts only if fine location is already granted at launch;
            // below that, permissions are granted at install time, so it starts unconditionally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (MGardenApplication.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper.startLocation(getApplicationContext());
                }
            } else {
                LocationHelper.startLocation(getApplicationContext());
            }

            new DeviceIdUtils(getApplicationContext());

            JobQueueManager.getInstance(getApplicationContext());
            // 未激活时提交激活任务
            if (!PreferencesUtils.getBoolean(getApplicationContext(), "activate", false)) {
                JobQueueManager.getInstance(getApplicationContext()).addJobInBackground(new ActivateJob());
            }
        }

        MobSDK.init(this);

        // 打印需要动态申请的危险权限
        try {
            // Reads the requested permissions of the package with this fixed name; a
            // NameNotFoundException only prints a stack trace and startup continues.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    "com.elrotro.appstore.lo", PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            for (String requestedPermission : requestedPermissions) {
                if (DangerousPermissions.dangerousPermissions.contains(requestedPermission)) {
                    System.out.println("动态配置的权限：" + requestedPermission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 用户默认输入法
        DEFAULT_INPUT_METHOD_NAME = DeviceInfo.getDefaultInputMethod(getApplicationContext());
        // This receiver is registered for the application's lifetime and is never unregistered.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 用户默认输入法
                DEFAULT_INPUT_METHOD_NAME = DeviceInfo.getDefaultInputMethod(getApplicationContext());
            }
        }, new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED"));

        // Runs in every process, after all other setup.
        installLeakCanary();
    }

    /**
     * Inside LeakCanary's analyzer process this returns RefWatcher.DISABLED instead of installing;
     * elsewhere it installs LeakCanary and returns its watcher.
     */
    protected RefWatcher installLeakCanary() {
        return LeakCanary.isInAnalyzerProcess(this) ? RefWatcher.DISABLED : LeakCanary.install(this);
    }

    /**
     * Builds a pretty-format strategy with thread info and the given tag; the adapter added here
     * returns false from isLoggable, so no Logger call prints anything through it.
     */
    static void initLogger(String tag) {
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)
                .tag(tag)
                .build();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
    }

    /**
     * Clears the session from three stores: the in-memory UserInfo token, the libGDX "user"
     * preferences and the Android preference keys. The first two steps have empty catches, so a
     * failure there, for example while Gdx.app is null, is ignored and the PreferencesUtils
     * removals still run.
     */
    public void logout() {

        try {
            UserInfo.get().setToken(null);
        } catch (Exception e) {
        }

        try {
            Preferences prefs = Gdx.app.getPreferences("user");
            prefs.remove("token");
            prefs.remove("uid");
            // flush writes the libGDX preference removals to storage; without it they would exist
            // only in memory.
            prefs.flush();
        } catch (Exception e) {
        }

        PreferencesUtils.remove(this, "SP_TOKEN_KEY");
        PreferencesUtils.remove(this, "SP_UID_KEY");
        PreferencesUtils.remove(this, "SP_KERNEL_KEY");
        PreferencesUtils.remove(this, "SP_ACCOUNT_KEY");
        PreferencesUtils.remove(this, "SP_AVATAR_URI_KEY");
        PreferencesUtils.remove(this, "SP_BIRTHDAY_KEY");
        PreferencesUtils.remove(this, "SP_NICKNAME_KEY");
    }

    /**
     * 复制预装课件资源zip包
     *
     * @param context Application Context
     */
    public static void copyPresetAssets(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // preset/preset.xml is a Properties XML file whose keys name zips under
                    // preset/ and whose values GzipUtils.decompress turns into JSON carrying a
                    // zip_version field.
                    InputStream mapping = context.getAssets().open("preset"
                            + File.separator + "preset.xml");
                    Properties propertiesMapping = new Properties();
                    propertiesMapping.loadFromXML(mapping);

                    Set<Object> classNameSet = propertiesMapping.keySet();
                    for (Object name : classNameSet) {
                        // The "common" entry is kept in the SharedPreferences file "class" and is
                        // stored already decompressed, unlike course entries.
                        if (name.equals("common")) {
                            SharedPreferences sharedPreferences = context.getSharedPreferences("class",
                                    Context.MODE_PRIVATE);

                            // First time for this entry: it unzips to <external
                            // files>/classes/common and records the metadata only if the unzip
                            // succeeded, so a failed unzip is tried again on the next launch.
                            if (!sharedPreferences.contains("common")) {
                                if (unzipStream(context.getAssets().open("preset" + File.separator +
                                        name + ".zip"), new File(context.getExternalFilesDir("").
                                        getAbsolutePath() + File.separator + "classes" + File.separator + name))) {
                                    sharedPreferences.edit().putString("common",
                                            GzipUtils.decompress(
                                                    propertiesMapping.getProperty("common"))).commit();
                                }
                            } else {
                                String value = GzipUtils.decompress(
                                        propertiesMapping.getProperty("common"));
                                // Upgrade check: unzip again only when the bundled zip_version is
                                // greater than the stored one, e.g. bundled 3 against stored 2
                                // unpacks again, while 2 against 2 leaves the files untouched.
                                int zipVersion = JSONObject.parseObject(value).getInteger("zip_version");

                                String localValue = sharedPreferences.getString("common", "");
                                int localZipVersion = JSONObject.parseObject(localValue)
                                        .getInteger("zip_version");

                                if (zipVersion > localZipVersion) {
                                    if (unzipStream(context.getAssets().open("preset" +
                                            File.separator + name + ".zip"), new File(context.getExternalFilesDir("").
                                            getAbsolutePath() + File.separator + "classes" + File.separator + name))) {
                                        sharedPreferences.edit().putString("common", value).commit();
                                    }
                                }
                            }

                        } else {
                            // Course zips choose a category by the first marker substring found in
                            // the name, checked in the order en, lo, rz, ma, py; a name with none
                            // of them falls back to RZ. For example "l00ma_x" is recorded in
                            // SharedPreferences "class_MA".
                            ClassManager.CourseCategory point = ClassManager.CourseCategory.RZ;
                            if (("" + name).contains("l00en")) {
                                point = ClassManager.CourseCategory.EN;
                            } else if (("" + name).contains("l00lo")) {
                                point = ClassManager.CourseCategory.LO;
                            } else if (("" + name).contains("l00rz")) {
                                point = ClassManager.CourseCategory.RZ;
                            } else if (("" + name).contains("l00ma")) {
                                point = ClassManager.CourseCategory.MA;
                            } else if (("" + name).contains("l00py")) {
                                point = ClassManager.CourseCategory.PINYIN;
                            }

                            SharedPreferences sharedPreferences = context.getSharedPreferences("class" +
                                    "_" + point.name(), Context.MODE_PRIVATE);
                            if (!sharedPreferences.contains("" + name)) {
                                if (unzipStream(context.getAssets().open("preset" +
                                        File.separator + name + ".zip"), new File(context.getExternalFilesDir("").
                                        getAbsolutePath() + File.separator + "classes" + File.separator + name))) {
                                    // Course entries store the property value still compressed,
                                    // which is why the check below decompresses the stored value
                                    // before parsing it.
                                    sharedPreferences.edit().putString("" + name,
                                            propertiesMapping.getProperty("" + name)).commit();
                                }
                            } else {
                                int zipVersion = JSONObject.parseObject(GzipUtils.decompress(
                                        propertiesMapping.getProperty("" + name)))
                                        .getInteger("zip_version");

                                String localValue = sharedPreferences.getString("" + name, "");
                                int localZipVersion = JSONObject.parseObject(GzipUtils.decompress(
                                        localValue)).getInteger("zip_version");

                                if (zipVersion > localZipVersion) {
                                    if (unzipStream(context.getAssets().open("preset" +
                                            File.separator + name + ".zip"), new File(context.getExternalFilesDir("").
                                            getAbsolutePath() + File.separator + "classes" + File.separator + name))) {
                                        sharedPreferences.edit().putString("" + name,
                                                propertiesMapping.getProperty("" + name)).commit();
                                    }
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Set in finally, so loaded becomes true whether the copy succeeded, failed
                    // part way or threw on the mapping file.
                    PresetLoadState.loaded = true;
                }
            }
        }.start();
    }

    /**
     * 解压缩 Asset 文件
     *
     * @param is  Stream
     * @param dir 要解压到哪里
     * @return 是否成功
     */
    public static boolean unzipStream(InputStream is, File dir) {
        // Stays false on every early return and on any exception; it becomes true only after every
        // entry has been written.
        boolean isOK = false;

        // The target directory must exist or be creatable; otherwise no entry is read and false is
        // returned.
        if (dir.exists() || dir.mkdirs()) {

            String parentPath = dir.getAbsolutePath();

            ZipInputStream inZip = null;
            OutputStream out = null;
            try {
                inZip = new ZipInputStream(is);
                ZipEntry zipEntry;
                String innerFileName = "";

                byte[] buf = new byte[4096];
                while ((zipEntry = inZip.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        // Entry names are appended to the target path as they are, so a nested
                        // name like "a/b.png" ends up under dir/a/.
                        innerFileName = parentPath + File.separator + zipEntry.getName();
                        File folder = new File(innerFileName);
                        if (!folder.exists()) {
                            // A directory entry that can't be created stops the whole unzip with
                            // false; the finally block still closes the streams.
                            if (!folder.mkdirs()) return isOK;
                        }

                    } else {
                        File file = new File(parentPath + File.separator
                                + zipEntry.getName());
                        // Parent folders are not created for file entries here, so a file whose
                        // folder doesn't exist yet makes createNewFile or the stream throw, and
                        // the result is false.
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        // out is reassigned for each file and closed right after copying; the
                        // close in finally matters only when an exception leaves a stream open.
                        out = new BufferedOutputStream(new FileOutputStream(file));

                        int len;
                        // Copies in 4096-byte chunks; ZipInputStream.read returns -1 at the end of
                        // the current entry, not of the whole archive.
                        while (-1 != (len = inZip.read(buf))) {
                            out.write(buf, 0, len);
                        }

                        out.flush();
                        out.close();

                        // common-ios.dex 重命名为 common.dex，失败则解压失败
                        if (file.getName().equals("common-ios.dex")
                                && !file.renameTo(new File(file.getParentFile(), "common.dex"))) {
                            return isOK;
                        }
                    }
                } // end while

                // Reached only after getNextEntry returns null, meaning every entry was processed.
                isOK = true;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (inZip != null) {
                    try {
                        inZip.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        return isOK;
    }

}
