package com.elrotro.mgarden.utils;

import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.scene.dog.PausableStage;
import com.elrotro.mgarden.stage.store.EnStoreStage;
import com.elrotro.mgarden.stage.store.LoStoreStage;
import com.elrotro.mgarden.stage.store.MaStoreStage;
import com.elrotro.mgarden.stage.store.RzStoreStage;
import com.elrotro.mgarden.utils.base.Assets;
import com.elrotro.mgarden.utils.base.GardenStage;
import com.elrotro.mgarden.utils.config.AppConfig;

public class PackageHandlerFactory {

    /**
     * pkg must not be null. The result is never null.
     */
    public static GardenStage createPackageHandler(String pkg) {
        GardenStage handler = null;

        // With the garden-stage flag on, every package gets PausableStage, just like the main
        // package.
        if  (AppConfig.getInstance().getState().useGardenStage() && !pkg.equals("com.elrotro.mgarden")) {
            handler = new PausableStage();
        } else if (pkg.equals("com.elrotro.mgarden")) {
            handler = new PausableStage();
        } else {
            // Every store stage needs the R.main assets queued first.
            Assets.getInstance().load(R.main.class);
            if (pkg.equals("com.elrotro.appstore.ma")) {
                handler = new MaStoreStage();
            } else if (pkg.equals("com.elrotro.appstore.rz") ||
                    pkg.equals("com.elrotro.appstore.sz")) {
                handler = new RzStoreStage();
            } else if (pkg.equals("com.elrotro.appstore.en")) {
                handler = new EnStoreStage();
            } else if (pkg.equals("com.elrotro.appstore.lo")) {
                handler = new LoStoreStage();
            } else {
                // default use this one
                handler = new EnStoreStage();
            }
        }

        return handler;
    }
}
