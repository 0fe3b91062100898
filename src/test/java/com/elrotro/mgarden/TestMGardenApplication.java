package com.elrotro.mgarden;

import com.facebook.soloader.SoLoader;

/** Robolectric's stand-in for MGardenApplication (Test + application class name): no native libraries here. */
public class TestMGardenApplication extends MGardenApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
