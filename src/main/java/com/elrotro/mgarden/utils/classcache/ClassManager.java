/*
 * Keeps per-category catalogs of lessons and videos in memory and in libGDX Preferences, and syncs
 * them with a server. fetchClassList and fetchVideoList run on a single-thread executor. There
 * buildClassListJson first reloads the user's cached catalog into memory, then gathers every
 * locally installed item (an entry whose .dex or .mp4 exists under classesDir, plus the common
 * module) and sends that JSON with each page request to ClassApi. Every returned page is merged
 * into the in-memory maps, keyed by the last dot segment of the package name. After the last page,
 * the map is written back compressed under the category name plus uid. The constructor and the
 * classesDir initializer read Gdx.app and the StorageManager platform, so getInstance must not be
 * called before both are ready.
 */
package com.elrotro.mgarden.utils.classcache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.utils.GzipUtils;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.netutils.ClassApi;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * getLessonInfos, getVideoInfos and setUid synchronize on the instance; the executor thread and
 * callers share the same maps and commonInfo.
 */
public class ClassManager {

    /**
     * Made by getInstance on first use, once the platform bridge is set.
     */
    private static ClassManager instance;
    /**
     * Category number sent with every list request. STORY has no entry, so categoryIds.get returns
     * null for it.
     */
    private HashMap<CourseCategory, Integer> categoryIds = new HashMap<CourseCategory, Integer>();
    /**
     * One map per lesson category, keyed by class id, the last dot segment of pkg_name. Video
     * categories have no entry here, so getLessonInfos returns null for them.
     */
    private HashMap<CourseCategory, HashMap<String, ClassResult.ClassInfo>> lessonInfos = new HashMap<CourseCategory, HashMap<String, ClassResult.ClassInfo>>();
    /**
     * One map per video category with the same keying. Lesson categories have no entry, so
     * getVideoInfos returns null for them.
     */
    private HashMap<CourseCategory, HashMap<String, ClassResult.VideoInfo>> videoInfos = new HashMap<CourseCategory, HashMap<String, ClassResult.VideoInfo>>();
    /**
     * Set by loadCommonInfo from commonPrefs, or after the last class-list page from the first
     * element of the response's common list. It is written out only by saveCommonInfo.
     */
    private ClassResult.CommonInfo commonInfo;
    /**
     * Preferences file "class"; in this class it only holds the "common" key.
     */
    private Preferences commonPrefs;

    /**
     * Field initializers, including classesDir with its StorageManager call, run before this body.
     */
    public ClassManager() {
        categoryIds.put(CourseCategory.MA, 100);
        categoryIds.put(CourseCategory.EN, 101);
        categoryIds.put(CourseCategory.LO, 102);
        categoryIds.put(CourseCategory.RZ, 103);
        categoryIds.put(CourseCategory.CH, 19);
        categoryIds.put(CourseCategory.LI, 20);
        categoryIds.put(CourseCategory.SE, 22);
        categoryIds.put(CourseCategory.GE, 27);
        categoryIds.put(CourseCategory.HI, 31);
        categoryIds.put(CourseCategory.EGEN, 45);
        categoryIds.put(CourseCategory.EGZH, 44);
        categoryIds.put(CourseCategory.PINYIN, 104);
        categoryIds.put(CourseCategory.SystemApp, 211);
        // Needs a running libGDX application, since Gdx.app is read here.
        commonPrefs = Gdx.app.getPreferences("class");
        // Pre-creating an empty map for every category means the getters return a non-null map
        // whenever the category type matches.
        for (CourseCategory category : CourseCategory.values()) {
            if (category.contentType == ContentType.lesson) {
                lessonInfos.put(category, new HashMap<String, ClassResult.ClassInfo>());
            } else if (category.contentType == ContentType.video) {
                videoInfos.put(category, new HashMap<String, ClassResult.VideoInfo>());
            }
        }
    }

    /**
     * Lazy creation with no locking; the first call decides when Gdx.app and StorageManager are
     * first touched.
     */
    public static ClassManager getInstance() {
        if (instance == null) instance = new ClassManager();
        return instance;
    }

    /**
     * Each item sits in a folder named after its key. For example, key l00ma001 maps to
     * <base>classes/l00ma001/l00ma001.dex, and a video key maps to the same path ending in .mp4.
     */
    private final String classesDir = StorageManager.getInstance().getPlatform().getClassPathBase() + "classes" + File.separator;
    /**
     * A single worker thread, so list builds, per-item saves and cache writes run one at a time in
     * submission order. It is static, so all uses share this queue.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * contentType decides which in-memory map a category uses and whether its files are checked as
     * .dex or .mp4.
     */
    public enum CourseCategory {
        STORY(ContentType.lesson),
        PINYIN(ContentType.lesson),
        EGEN(ContentType.video),
        EGZH(ContentType.video),
        EN(ContentType.lesson),
        MA(ContentType.lesson),
        RZ(ContentType.lesson),
        LO(ContentType.lesson),
        SystemApp(ContentType.lesson),
        CH(ContentType.video),
        LI(ContentType.video),
        SE(ContentType.video),
        GE(ContentType.video),
        HI(ContentType.video),;
        public ContentType contentType;

        CourseCategory(ContentType contentType) {
            this.contentType = contentType;
        }
    }

    public enum ContentType {
        lesson,
        video
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.l00ma001" gives "l00ma001"; a string with no
     * dot is returned whole, and null throws.
     */
    public static final String lastSegment(String str) {
        String[] data = str.split("\\.");
        return data[data.length - 1];
    }

    /**
     * Works in two phases: it refreshes the in-memory map from the user's cached catalog, then
     * lists installed items from the category's own prefs. It returns null when nothing is
     * installed and there is no common module. Exceptions are printed and swallowed, so a bad
     * cache never stops the list from being built.
     */
    private String buildClassListJson(CourseCategory category) {
        try {
            // The cache key is the category name followed by the uid, e.g. "MA" + uid, so each
            // user keeps a separate catalog.
            Preferences preferences = AppPreferences.getUserPrefs();
            if (category.contentType == ContentType.lesson) {
                if (preferences.contains(category.name() + UserInfo.get().getUid())) {
                    String result = preferences.getString(category.name() + UserInfo.get().getUid(), "");
                    if (result != null && result.length() > 0) {
                        try {
                            // Only values starting with H4s are passed to
                            // GzipUtils.decompress. Anything else is parsed as plain JSON, so
                            // the uncompressed fallback written by saveClassInfo still reads back.
                            if (result.startsWith("H4s")) result = GzipUtils.decompress(result);
                            HashMap<String, JSONObject> objectHashMap = JSONObject.parseObject(result, HashMap.class);
                            HashMap<String, ClassResult.ClassInfo> tempMap = new HashMap<String, ClassResult.ClassInfo>();
                            // The new map replaces the old one before it is filled. A failure
                            // during the loop leaves a partly filled map, while a failure in
                            // decompress or parse leaves the previous map in place.
                            lessonInfos.put(category, tempMap);
                            for (String str : objectHashMap.keySet()) {
                                // fastjson parses values as JSONObject, so each one is converted
                                // to ClassInfo here.
                                tempMap.put(str, objectHashMap.get(str).toJavaObject(ClassResult.ClassInfo.class));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }
            } else if (category.contentType == ContentType.video) {
                if (preferences.contains(category.name() + UserInfo.get().getUid())) {
                    String result = preferences.getString(category.name() + UserInfo.get().getUid(), "");
                    if (result != null && result.length() > 0) {
                        try {
                            if (result.startsWith("H4s")) result = GzipUtils.decompress(result);
                            HashMap<String, JSONObject> objectHashMap = JSONObject.parseObject(result, HashMap.class);
                            HashMap<String, ClassResult.VideoInfo> tempMap = new HashMap<String, ClassResult.VideoInfo>();
                            videoInfos.put(category, tempMap);
                            for (String str : objectHashMap.keySet()) {
                                tempMap.put(str, objectHashMap.get(str).toJavaObject(ClassResult.VideoInfo.class));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each element describes one installed item; the server receives this list as the listJson
        // argument.
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // The per-category prefs hold one key per saved item, written by saveClassInfo.
        Preferences preferences = AppPreferences.getInstance().getPrefs(category);

        if (category.contentType == ContentType.lesson) {
            // on iOS only the fixed keys l0<level><category><number> are probed
            if (Gdx.app.getType() == Application.ApplicationType.iOS) {
                for (int i = 0; i < 3; i++) {
                    for (int index = 1; index <= 100; index++) {
                        // The index is padded to three digits. For example, i=1, index=25 and
                        // category EN give "l0" + "1" + "EN" + "0" + "25", lowercased to
                        // "l01en025".
                        String name = new StringBuffer().append("l0").append(i).append(category.name()).append(index < 10 ? "00" : (index < 100 ? "0" : "")).append(index).toString().toLowerCase();
                        if (preferences.contains(name)) {
                            try {
                                String resultStr = preferences.getString(name);
                                if (resultStr.startsWith("H4s")) resultStr = GzipUtils.decompress(resultStr);
                                ClassResult.ClassInfo classInfo = JSON.parseObject(resultStr, ClassResult.ClassInfo.class);
                                File dexFile = new File(classesDir + name + File.separator + name + ".dex");
                                // Only items whose .dex file is present are reported to the
                                // server.
                                if (dexFile.exists()) {
                                    HashMap<String, String> classes = new HashMap<String, String>();
                                    classes.put("class_id", lastSegment(classInfo.getPkg_name()));
                                    classes.put("dex_version", classInfo.getDex_version());
                                    classes.put("zip_version", classInfo.getZip_version());
                                    classes.put("status", "0");
                                    list.add(classes);
                                } else {
                                    // A record whose file is gone is deleted and flushed at once,
                                    // so it is not reported again on later builds.
                                    preferences.remove(name);
                                    preferences.flush();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                Map<String, ?> entries = preferences.get();
                for (String key : entries.keySet()) {
                    // currentPlay lives in the same prefs but is not an item record.
                    if (key.equalsIgnoreCase("currentPlay")) continue;
                    Object info = entries.get(key);
                    // Non-string and empty values cannot be parsed as item info, so they are
                    // skipped.
                    if (info == null || !(info instanceof String) || ((String) info).length() <= 0) {
                        continue;
                    }
                    try {
                        // info is replaced by the decompressed text before parsing; plain JSON
                        // values pass through unchanged.
                        if (((String) info).startsWith("H4s")) info = GzipUtils.decompress((String) info);
                        ClassResult.ClassInfo classInfo = JSON.parseObject((String) info, ClassResult.ClassInfo.class);
                        File dexFile = new File(classesDir + key + File.separator + key + ".dex");
                        if (dexFile.exists()) {
                            HashMap<String, String> classes = new HashMap<String, String>();
                            classes.put("class_id", lastSegment(classInfo.getPkg_name()));
                            classes.put("dex_version", classInfo.getDex_version());
                            classes.put("zip_version", classInfo.getZip_version());
                            classes.put("status", "0");
                            list.add(classes);
                        } else {
                            // A stale record is dropped here the same way the iOS branch drops
                            // probed keys.
                            preferences.remove(key);
                            preferences.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (category.contentType == ContentType.video) {
            // on iOS only the fixed keys l0<level><category><number> are probed
            if (Gdx.app.getType() == Application.ApplicationType.iOS) {
                for (int i = 0; i < 3; i++) {
                    for (int index = 1; index <= 100; index++) {
                        String name = new StringBuffer().append("l0").append(i).append(category.name()).append(index < 10 ? "00" : (index < 100 ? "0" : "")).append(index).toString().toLowerCase();
                        if (preferences.contains(name)) {
                            try {
                                String resultStr = preferences.getString(name);
                                if (resultStr.startsWith("H4s")) resultStr = GzipUtils.decompress(resultStr);
                                ClassResult.VideoInfo classInfo = JSON.parseObject(resultStr, ClassResult.VideoInfo.class);
                                // Video items are checked as .mp4 and report only class_id and
                                // version, with no dex or zip versions.
                                File videoFile = new File(classesDir + name + File.separator + name + ".mp4");
                                if (videoFile.exists()) {
                                    HashMap<String, String> videos = new HashMap<String, String>();
                                    videos.put("class_id", lastSegment(classInfo.getPkg_name()));
                                    // Concatenating with "" turns the version into a string,
                                    // whatever its type.
                                    videos.put("version", "" + classInfo.getVersion());
                                    list.add(videos);
                                } else {
                                    preferences.remove(name);
                                    preferences.flush();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                Map<String, ?> entries = preferences.get();
                for (String key : entries.keySet()) {
                    if (key.equalsIgnoreCase("currentPlay")) continue;
                    Object info = entries.get(key);
                    if (info == null || !(info instanceof String) || ((String) info).length() <= 0) {
                        continue;
                    }
                    try {
                        if (((String) info).startsWith("H4s")) info = GzipUtils.decompress((String) info);
                        // The parse is the same as in the iOS branch, except that keys come from
                        // whatever the prefs hold.
                        ClassResult.VideoInfo classInfo = JSON.parseObject((String) info, ClassResult.VideoInfo.class);
                        File dexFile = new File(classesDir + key + File.separator + key + ".mp4");
                        if (dexFile.exists()) {
                            HashMap<String, String> videos = new HashMap<String, String>();
                            videos.put("class_id", lastSegment(classInfo.getPkg_name()));
                            videos.put("version", "" + classInfo.getVersion());
                            list.add(videos);
                        } else {
                            preferences.remove(key);
                            preferences.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The common module, when installed, is appended to the list for every category, lesson or
        // video.
        HashMap<String, String> commonMap = loadCommonInfo();
        if (commonMap != null) list.add(commonMap);
        // A null return means the request is sent with no installed-item list.
        if (list.size() < 1) return null;
        return JSON.toJSONString(list);
    }

    /**
     * Sets commonInfo as a side effect even when common.dex is missing. It returns null when the
     * key is missing or empty, the .dex is absent, or parsing throws.
     */
    private HashMap<String, String> loadCommonInfo() {
        try {
            String info = commonPrefs.getString("common");
            if (info != null && info.length() > 0) {
                commonInfo = JSON.parseObject(info, ClassResult.CommonInfo.class);
                // The common module follows the same folder layout as items, with "common" as the
                // key.
                File dexFile = new File(classesDir + "common" + File.separator + "common" + ".dex");
                if (dexFile.exists()) {
                    HashMap<String, String> commonMap = new HashMap<String, String>();
                    commonMap.put("class_id", "common");
                    commonMap.put("dex_version", commonInfo.getDex_version());
                    commonMap.put("zip_version", commonInfo.getZip_version());
                    commonMap.put("status", "0");
                    return commonMap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the live map, not a copy; callers and the network callbacks modify it directly.
     */
    public synchronized HashMap<String, ClassResult.ClassInfo> getLessonInfos(CourseCategory category) {
        return lessonInfos.get(category);
    }

    /**
     * Expects a lesson category. onFinish is first posted to the libGDX render thread once the
     * local list is built, so callers can use the cached catalog right away. The network callbacks
     * run it again on failure or after the last page.
     */
    public void fetchClassList(final CourseCategory category, final Runnable onFinish) {
        Gdx.app.log("classManager", "调用getClassList");
        executor.execute(new Runnable() {
            public void run() {
                // Runs on the executor thread, so the Preferences reads and file checks stay off
                // the render thread.
                final String listJson = buildClassListJson(category);
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        if (onFinish != null) {
                            Gdx.app.log("classManager", "调用onFinish.run");
                            onFinish.run();
                        }
                    }
                });
                NetClient.NetCallback<ClassResult.ClassListResult> responseCallback = new NetClient.NetCallback<ClassResult.ClassListResult>(false) {
                    @Override
                    public void success(ClassResult.ClassListResult result) {
                        onClassListResult(result);
                    }

                    @Override
                    public void fail(NetResult result) {
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }

                    // Entries from each page are put into the map, overwriting any with the same
                    // class id, so cached entries are refreshed but never removed.
                    public void onClassListResult(ClassResult.ClassListResult listResult) {
                        List<ClassResult.ClassInfo> moduleInfoList = listResult.getList();
                        for (ClassResult.ClassInfo moduleInfo : moduleInfoList) {
                            String classId = lastSegment(moduleInfo.getPkg_name());
                            // these lessons are always marked as paid
                            if (classId.toLowerCase().equalsIgnoreCase("l00ma013") || classId.toLowerCase().equalsIgnoreCase("l00ma025")
                                    || classId.toLowerCase().equalsIgnoreCase("l00lo013") || classId.toLowerCase().equalsIgnoreCase("l00lo025")) {
                                moduleInfo.setIs_pay(1);
                            }
                            // For a video category this map is null and the put throws.
                            getLessonInfos(category).put(classId, moduleInfo);
                        }
                        ClassResult.PageInfo pageInfo = listResult.getPage();
                        if (pageInfo.isHasNextPage()) {
                            // Passing this as the callback repeats the same handling for the next
                            // page. listJson is reused, so every page carries the same installed
                            // list.
                            ClassApi.getClassList(UserInfo.get().getUid(), UserInfo.get().getToken(), categoryIds.get(category), pageInfo.getCurrentPage() + 1, listJson, this);
                        } else {//已加载完所有的数据,存入文件供下次用
                            // Requires a non-empty common list on the last page; an empty one
                            // throws here, before the cache write and onFinish.
                            commonInfo = listResult.getCommon().get(0);
                            // Queued behind the current task, the whole merged map is serialized
                            // and compressed under the category name plus uid that
                            // buildClassListJson reads.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Preferences preferences = AppPreferences.getUserPrefs();
                                        preferences.putString(category.name() + UserInfo.get().getUid(), GzipUtils.compress(JSONObject.toJSONString(getLessonInfos(category))));
                                        preferences.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    }
                };
                // With no signed-in user no request is sent, and onFinish only runs through the
                // runnable posted above.
                if (UserInfo.get() != null)
                    ClassApi.getClassList(UserInfo.get().getUid(), UserInfo.get().getToken(), categoryIds.get(category), 1, listJson, responseCallback);
            }
        });
    }

    /**
     * Runs on the executor. It writes one entry under its name into the category prefs, which
     * buildClassListJson later lists if the matching file exists, then rewrites the user's whole
     * catalog cache. If name is not in memory, the per-item record is skipped but the full cache
     * is still rewritten.
     */
    public void saveClassInfo(final CourseCategory category, final String name) {
        executor.execute(new Runnable() {
            public void run() {
                Preferences preferences = AppPreferences.getInstance().getPrefs(category);
                if (category.contentType == ContentType.lesson) {
                    ClassResult.ClassInfo classInfo = getLessonInfos(category).get(name);
                    if (classInfo != null) {
                        try {
                            // If compression throws IOException, the entry is stored as plain
                            // JSON; the reader handles both forms by checking the prefix.
                            preferences.putString(name, GzipUtils.compress(JSON.toJSONString(classInfo)));
                        } catch (IOException e) {
                            preferences.putString(name, JSON.toJSONString(classInfo));
                        }
                        preferences.flush();
                    }

                    try {
                        Preferences preferences1 = AppPreferences.getUserPrefs();
                        // A null UserInfo makes this throw, and the catch only prints it, so the
                        // per-item record above is still kept.
                        preferences1.putString(category.name() + UserInfo.get().getUid(), GzipUtils.compress(JSONObject.toJSONString(getLessonInfos(category))));
                        preferences1.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (category.contentType == ContentType.video) {
                    ClassResult.VideoInfo videoInfo = getVideoInfos(category).get(name);
                    if (videoInfo != null) {
                        try {
                            preferences.putString(name, GzipUtils.compress(JSON.toJSONString(videoInfo)));
                        } catch (IOException e) {
                            preferences.putString(name, JSON.toJSONString(videoInfo));
                        }
                        preferences.flush();
                    }

                    try {
                        Preferences preferences1 = AppPreferences.getUserPrefs();
                        // Same cache key as the lesson branch, holding the video map instead.
                        preferences1.putString(category.name() + UserInfo.get().getUid(), GzipUtils.compress(JSONObject.toJSONString(getVideoInfos(category))));
                        preferences1.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Null until loadCommonInfo finds a stored value or a class-list fetch reaches its last page.
     */
    public ClassResult.CommonInfo getCommonInfo() {
        return commonInfo;
    }

    /**
     * Returns the live map; it is null for lesson categories.
     */
    public synchronized HashMap<String, ClassResult.VideoInfo> getVideoInfos(CourseCategory category) {
        return videoInfos.get(category);
    }

    /**
     * Same page loop as fetchClassList, but for video categories. It uses getVideoClassList, posts
     * no early onFinish and does not touch commonInfo.
     */
    public void fetchVideoList(final CourseCategory category, final Runnable onFinish) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String listJson = buildClassListJson(category);
                NetClient.NetCallback<ClassResult.VideoListResult> responseCallback = new NetClient.NetCallback<ClassResult.VideoListResult>(false) {
                    @Override
                    public void success(ClassResult.VideoListResult result) {
                        onVideoListResult(result);
                    }

                    @Override
                    public void fail(NetResult result) {
                        Gdx.app.log("getClassList failed :", result.getDescription());
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }

                    public void onVideoListResult(ClassResult.VideoListResult listResult) {
                        List<ClassResult.VideoInfo> classInfoList = listResult.getList();
                        for (ClassResult.VideoInfo videoInfo : classInfoList) {
                            String classId = lastSegment(videoInfo.getPkg_name());
                            // Expects a video category; for a lesson category this map is null and
                            // the put throws.
                            getVideoInfos(category).put(classId, videoInfo);
                        }
                        ClassResult.PageInfo pageInfo = listResult.getPage();
                        if (pageInfo.isHasNextPage()) {
                            // Continues with the next page number, using the same callback and
                            // listJson.
                            ClassApi.getVideoClassList(UserInfo.get().getUid(), UserInfo.get().getToken(), categoryIds.get(category), pageInfo.getCurrentPage() + 1, listJson, this);
                        } else {//已加载完所有的数据,存入文件供下次用
                            // Caches the merged video map for this user once the last page has
                            // arrived.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Preferences preferences = AppPreferences.getUserPrefs();
                                        preferences.putString(category.name() + UserInfo.get().getUid(), GzipUtils.compress(JSONObject.toJSONString(getVideoInfos(category))));
                                        preferences.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    }
                };
                if (UserInfo.get() != null)
                    ClassApi.getVideoClassList(UserInfo.get().getUid(), UserInfo.get().getToken(), categoryIds.get(category), 1, listJson, responseCallback);
            }
        });
    }

    /**
     * Stores uncompressed JSON, which loadCommonInfo parses directly. It does nothing while
     * commonInfo is null.
     */
    public void saveCommonInfo() {
        if (commonInfo != null) {
            commonPrefs.putString("common", JSON.toJSONString(commonInfo));
            commonPrefs.flush();
        }
    }

    /**
     * Used only by setUid to detect a change of user.
     */
    private String uid;

    /**
     * Called at sign-in. When the user differs from the last one, the lesson and video infos cached
     * in memory for that user are dropped; the next fetch restores the new user's own cache.
     */
    public synchronized void setUid(String uid) {
        // A repeated non-null uid keeps the current maps. A null uid always takes the reset path.
        if (uid != null && uid.equals(this.uid)) return;
        this.uid = uid;
        // New empty maps replace the old ones, so map references obtained earlier through the
        // getters keep pointing at the old contents.
        for (CourseCategory category : CourseCategory.values()) {
            if (category.contentType == ContentType.lesson) {
                lessonInfos.put(category, new HashMap<String, ClassResult.ClassInfo>());
            } else if (category.contentType == ContentType.video) {
                videoInfos.put(category, new HashMap<String, ClassResult.VideoInfo>());
            }
        }
    }
}
