/*
 * Picks the home stage for a package name, checking the StorageManager garden-stage flag first.
 * Every branch builds a new HomeScreen, and the branches differ only in whether the R.main asset
 * group is loaded first.
 */
package com.elrotro.mgarden.utils;

import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.storage.StorageManager;

public class PackageHandlerFactory {

    /**
     * pkg must not be null, because equals is called on it directly.
     */
    public static BaseStage createHomeStage(String pkg) {
        BaseStage homeStage = null;

        // With the garden-stage flag on, every package gets HomeScreen, just like the main
        // package.
        if  (StorageManager.getInstance().useGardenStage() && !pkg.equals("com.elrotro.mgarden")) {
            homeStage = new HomeScreen();
        } else if (pkg.equals("com.elrotro.mgarden")) {
            homeStage = new HomeScreen();
        } else {
            // Reached only when the flag is off and pkg is not the main package, so only these
            // packages load the R.main asset group before their HomeScreen is built.
            AssetLoader.getInstance().loadGroup(R.main.class);
            if (pkg.equals("com.elrotro.appstore.ma")) {
                homeStage = new HomeScreen();
            } else if (pkg.equals("com.elrotro.appstore.rz") ||
                    pkg.equals("com.elrotro.appstore.sz")) {
                homeStage = new HomeScreen();
            } else if (pkg.equals("com.elrotro.appstore.en")) {
                homeStage = new HomeScreen();
            } else if (pkg.equals("com.elrotro.appstore.lo")) {
                homeStage = new HomeScreen();
            } else {
                // default use this one
                homeStage = new HomeScreen();
            }
        }

        return homeStage;
    }
}
