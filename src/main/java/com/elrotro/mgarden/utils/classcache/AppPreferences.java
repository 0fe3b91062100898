/*
 * Gives one shared access point to the libGDX Preferences stores the game uses. The "settings"
 * store is reachable through several field and method names that all return the same object.
 * "user" holds per-user data, and each course has its own "class_" store. The instance is created
 * on first use, so Gdx.app must exist before getInstance is first called.
 */
package com.elrotro.mgarden.utils.classcache;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;

/**
 * The game's preference stores. Settings, guides, grades and flags share one file, "settings",
 * which on Android is the same SharedPreferences file the Android side reads; per-user class data
 * lives in "user", and installed class records per course in "class_" + the course name.
 */
public class AppPreferences {
    /** Grade choice key: GRADE_KEY_PREFIX + course name + uid. */
    public static final String GRADE_KEY_PREFIX = "grade_";
    /**
     * Grade values stored under GRADE_KEY_PREFIX keys.
     */
    public static final int GRADE_SMALL = 1;
    public static final int GRADE_MIDDLE = 2;
    public static final int GRADE_LARGE = 4;
    /** First-visit flag: VISITED_KEY_PREFIX + uid + page type. */
    public static final String VISITED_KEY_PREFIX = "visited_";
    /**
     * Fallback for integer lookups when no value is stored.
     */
    public static final int DEFAULT_INT = -1;
    public static final String KEY_GUIDEPOST_GUIDE = "guide_guidepost";
    public static final String KEY_HOUSE_GUIDE = "guide_house";
    public static final String KEY_SLIDE_GUIDE = "guide_slide";
    public static final String KEY_CLASS_GUIDE_SHOWN = "guide_class";
    public static final String KEY_BACK_GUIDE_SHOWN = "guide_back";

    private static AppPreferences instance;
    public final Preferences prefs;
    public final Preferences preferences;
    public final Preferences settings;
    private final Preferences user;

    private AppPreferences() {
        // prefs, preferences and settings are one object, so a change made through one name is
        // seen through the others.
        prefs = preferences = settings = Gdx.app.getPreferences("settings");
        user = Gdx.app.getPreferences("user");
    }

    /**
     * Synchronized so that two threads calling first at once still create only one instance.
     */
    public static synchronized AppPreferences getInstance() {
        if (instance == null) instance = new AppPreferences();
        return instance;
    }

    public static Preferences getPreferences() {
        return getInstance().settings;
    }

    public static Preferences getPrefs() {
        return getInstance().settings;
    }

    public static Preferences guidePrefs() {
        return getInstance().settings;
    }

    /** One held object, so that changes and the flush that saves them go through the same editor. */
    public static Preferences getUserPrefs() {
        return getInstance().user;
    }

    public Preferences getPrefs(CourseCategory category) {
        // Asks Gdx.app each time; category CH uses the store named "class_CH".
        return Gdx.app.getPreferences("class_" + category.name());
    }
}
