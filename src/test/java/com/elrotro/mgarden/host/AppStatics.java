/*
 * Puts static state in the app's classes back to a starting point through reflection. It stops the
 * live job queue, clears the fields listed in DROPPED, and removes every observer from the static
 * Observable fields of the classes in OBSERVABLES. It also resets a few flags and values. A class
 * or field that cannot be found raises IllegalStateException, so a renamed member fails the run
 * instead of being skipped quietly.
 */
package com.elrotro.mgarden.host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Observable;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons would outlive the
 * application each test creates. Before every test's application starts, this drops the ones that
 * hold an old Context, Gdx application or GL objects, and the observers old stages left behind.
 */
final class AppStatics {
    private AppStatics() {}

    /**
     * Each entry is "class#field"; the field is set to null, or to an empty string when it is a
     * String.
     */
    private static final String[] DROPPED = {
            "com.elrotro.mgarden.jobs.JobQueueManager#instance",
            "com.elrotro.mgarden.utils.classcache.AppPreferences#instance",
            "com.elrotro.mgarden.utils.state.AppStateObservable#instance",
            "com.elrotro.mgarden.utils.widgets.AssetLoader#instance",
            "com.elrotro.mgarden.huaweipush.HuaweiPushManager#instance",
            "com.elrotro.mgarden.utils.LocationHelper#instance",
            "com.elrotro.mgarden.utils.LocationHelper#address",
            "com.elrotro.mgarden.utils.LocationHelper#locationClient",
            "com.elrotro.mgarden.video.ClassObservable#instance",
            "com.elrotro.mgarden.utils.classcache.ClassManager#instance",
    };

    private static final String[] OBSERVABLES = {
            "com.elrotro.mgarden.login.LoginNotifier",
            "com.elrotro.mgarden.popup.SyncNotifier",
            "com.elrotro.mgarden.utils.classcache.AppServices",
            "com.elrotro.mgarden.utils.classcache.PrizePopupManager",
            "com.elrotro.mgarden.utils.classcache.ProgressStore",
            "com.elrotro.mgarden.utils.managers.MenuManager",
            "cn.ayogame.algorithm.SqljetDatabaseOpenHelper",
    };

    static void reset() {
        try {
            // the previous application's job queue stops taking jobs, so none of them runs in this test
            Field jobs = Class.forName("com.elrotro.mgarden.jobs.JobQueueManager").getDeclaredField("instance");
            jobs.setAccessible(true);
            if (jobs.get(null) != null) ((com.birbit.android.jobqueue.JobManager) jobs.get(null)).stop();
            for (String entry : DROPPED) {
                String[] p = entry.split("#");
                Field f = Class.forName(p[0]).getDeclaredField(p[1]);
                f.setAccessible(true);
                // Final fields cannot be reassigned this way and are left as they are.
                if (!Modifier.isFinal(f.getModifiers())) f.set(null, f.getType() == String.class ? "" : null);
            }
            for (String name : OBSERVABLES) {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    // Every static field whose declared type is Observable or a subclass is
                    // cleared, so the listed classes need no field names.
                    if (Modifier.isStatic(f.getModifiers()) && Observable.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Observable o = (Observable) f.get(null);
                        if (o != null) o.deleteObservers();
                    }
                }
            }
            Field adShown = Class.forName("com.elrotro.mgarden.game.MainGame").getDeclaredField("adShown");
            adShown.setAccessible(true);
            adShown.set(null, false);
            // getField finds only public fields, so these two need no setAccessible; nextPopupTime
            // is a long, hence 0L.
            Class.forName("com.elrotro.mgarden.utils.classcache.PrizePopupManager").getField("nextPopupTime").set(null, 0L);
            Class.forName("com.elrotro.mgarden.utils.DeviceIdUtils").getField("deviceId").set(null, "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
