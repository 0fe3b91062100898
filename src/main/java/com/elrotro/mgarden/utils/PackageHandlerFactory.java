package com.elrotro.mgarden.utils;

import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.storage.StorageManager;

public class PackageHandlerFactory {

    /**
     * pkg must not be null. The result is never null.
     */
    public static BaseStage createPackageHandler(String pkg) {
        BaseStage handler = null;

        // With the garden-stage flag on, every package gets PausableStage, just like the main
        // package.
        if  (StorageManager.getInstance().useGardenStage() && !pkg.equals("com.elrotro.mgarden")) {
            handler = new HomeScreen();
        } else if (pkg.equals("com.elrotro.mgarden")) {
            handler = new HomeScreen();
        } else {
            // Every store stage needs the R.main assets queued first.
            AssetLoader.getInstance().loadGroup(R.main.class);
            if (pkg.equals("com.elrotro.appstore.ma")) {
                handler = new HomeScreen();
            } else if (pkg.equals("com.elrotro.appstore.rz") ||
                    pkg.equals("com.elrotro.appstore.sz")) {
                handler = new HomeScreen();
            } else if (pkg.equals("com.elrotro.appstore.en")) {
                handler = new HomeScreen();
            } else if (pkg.equals("com.elrotro.appstore.lo")) {
                handler = new HomeScreen();
            } else {
                // default use this one
                handler = new HomeScreen();
            }
        }

        return handler;
    }
}
