/*
 * Runs the app under Robolectric with SoLoader in test mode and the statics of TestSupport reset
 * before the real onCreate, and gives the app a disabled RefWatcher in place of a running leak
 * watcher.
 */
package com.elrotro.mgarden;

import com.facebook.soloader.SoLoader;
import com.squareup.leakcanary.RefWatcher;

/**
 * Robolectric's stand-in for MGardenApplication (Test + application class name): no native libraries,
 * no leak analyzer (it needs its own process), and a fresh set of the app's singletons per test.
 */
public class TestMGardenApplication extends MGardenApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        com.elrotro.mgarden.host.TestSupport.resetStatics();
        super.onCreate();
    }

    @Override
    protected RefWatcher installLeakCanary() {
        return RefWatcher.DISABLED;
    }
}
