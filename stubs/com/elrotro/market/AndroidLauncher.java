// Stand-in for a lesson game's launcher, com.elrotro.market.AndroidLauncher inside the lesson's dex
// (outside code that cannot be had). utils/GameActivity loads it through DexClassLoader and drives it
// by reflection: the constructor with the activity, onResume, onPause, onDestroy, onBackPressed,
// dispatchTouchEvent and finish. This plain lesson starts libGDX in that activity; on its frames it
// loads the images of the lesson's folder (classPath + classId) through cn.ayogame.utils.Resource, so
// an image that cannot be read reaches the activity's asset-error hook. Back ends the lesson.
package com.elrotro.market;

import android.view.MotionEvent;

import cn.ayogame.utils.Resource;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;

public class AndroidLauncher {
    private final AndroidApplication activity;

    public AndroidLauncher(AndroidApplication activity) {
        this.activity = activity;
        final File lesson = new File(activity.getIntent().getStringExtra("classPath"), activity.getIntent().getStringExtra("classId"));
        activity.initialize(new ApplicationAdapter() {
            @Override
            public void create() {
                File[] files = lesson.listFiles();
                if (files == null) return;
                for (File file : files) {
                    if (file.getName().endsWith(".png")) Resource.getResource().load(file.getAbsolutePath(), Pixmap.class);
                }
            }

            @Override
            public void render() {
                Resource.getResource().update();
            }
        }, new AndroidApplicationConfiguration());
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        Resource.getResource().clear();
    }

    public void onBackPressed() {
        activity.finish();
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public void finish() {
    }
}
