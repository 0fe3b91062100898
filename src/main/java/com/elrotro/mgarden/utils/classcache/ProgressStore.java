/*
 * Fills per-user, per-course grade entries in the libGDX preferences from a server level list. The
 * list comes either straight from a login reply (save) or from the copy of that reply stored under
 * LEVELS_KEY + uid (load). Both routes end in apply, which converts each entry and writes only
 * keys that are still absent, while saveProgress writes the basic grade unconditionally. Each of
 * these writes is flushed before the method returns.
 */
package com.elrotro.mgarden.utils.classcache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;

import java.util.List;
import java.util.Map;

/**
 * The user's grade per graded course (MA, LO), kept in the settings store under
 * AppPreferences.GRADE_KEY_PREFIX + course + uid, where the lesson maps and the web pages read it. The login
 * reply's level list ({type, level} with level 1 basic, 2 improved, 3 advanced) is kept per user
 * and fills the grades this device has not set; a grade set here is never overwritten.
 */
public class ProgressStore {
    /** The login's level list as JSON: LEVELS_KEY + uid. */
    static final String LEVELS_KEY = "levels_";
    private static final ProgressStore instance = new ProgressStore();

    public static ProgressStore getInstance() {
        return instance;
    }

    /** Keeps the level list of a login and fills the user's unset grades from it. */
    public void save(UserResult.LoginResult result) {
        if (result == null || result.getInfo() == null || result.getLevel() == null) return;
        String uid = result.getInfo().getUid();
        // An empty uid is also skipped, so no grade or level key is written without a user part.
        if (uid.length() == 0) return;
        Preferences prefs = AppPreferences.getPreferences();
        // The raw list is stored before apply runs, so load can replay the same fill on a later
        // start without a new login.
        prefs.putString(LEVELS_KEY + uid, JSON.toJSONString(result.getLevel()));
        prefs.flush();
        apply(uid, result.getLevel());
    }

    /** Gives a course its starting grade (basic) for the user. */
    public void saveProgress(CourseCategory category, String uid) {
        Preferences prefs = AppPreferences.getPreferences();
        // Unlike apply, this overwrites any grade already stored for the course.
        prefs.putInteger(AppPreferences.GRADE_KEY_PREFIX + category.name() + uid, AppPreferences.GRADE_SMALL);
        prefs.flush();
    }

    /** Fills the signed-in user's unset grades from the level list of the user's last login. */
    public static void load() {
        if (UserInfo.get() == null || UserInfo.get().getUid().length() == 0) return;
        String uid = UserInfo.get().getUid();
        String saved = AppPreferences.getPreferences().getString(LEVELS_KEY + uid, null);
        if (saved == null) return;
        try {
            // A corrupt stored string makes parseObject throw; the catch leaves every grade as it
            // was.
            List<Map<String, String>> levels = JSON.parseObject(saved, new TypeReference<List<Map<String, String>>>() {
            });
            apply(uid, levels);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by save and load. Example: the entry {type: "lo", level: "3"} for uid "42" becomes
     * the key GRADE_KEY_PREFIX + "LO42" holding GRADE_LARGE, unless that key already exists.
     */
    static void apply(String uid, List<Map<String, String>> levels) {
        Preferences prefs = AppPreferences.getPreferences();
        boolean changed = false;
        for (Map<String, String> level : levels) {
            if (level == null || level.get("type") == null) continue;
            int grade;
            try {
                // A missing level hands parseInt a null, which also throws NumberFormatException,
                // so that entry is skipped like a non-numeric one.
                grade = Integer.parseInt(level.get("level"));
            } catch (NumberFormatException e) {
                continue;
            }
            // The web pages count advanced as 3, the game as GRADE_LARGE.
            if (grade == 3) grade = AppPreferences.GRADE_LARGE;
            // After the 3-to-GRADE_LARGE mapping, any value that matches none of the three grade
            // constants is dropped.
            if (grade != AppPreferences.GRADE_SMALL && grade != AppPreferences.GRADE_MIDDLE && grade != AppPreferences.GRADE_LARGE) continue;
            String key = AppPreferences.GRADE_KEY_PREFIX + level.get("type").toUpperCase() + uid;
            if (!prefs.contains(key)) {
                prefs.putInteger(key, grade);
                changed = true;
            }
        }
        // One flush covers all new keys; when every key already existed, nothing is flushed.
        if (changed) prefs.flush();
    }
}
