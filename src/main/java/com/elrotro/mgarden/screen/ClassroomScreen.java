/*
 * Extends the video preview screen to record a classroom lesson being watched. openFile stamps a
 * start time and, when the parent has produced a player, installs a completion callback. That
 * callback marks the screen finished, shows the menu, adds a result window and reports elapsed
 * minutes and a study record through the platform. Reporting, and the "update_class" notification
 * in releaseView, happen only when both the class id and the user id are non-empty.
 */
package com.elrotro.mgarden.screen;

import cn.ayogame.algorithm.SqljetDatabaseOpenHelper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.ResultWindow;

import java.util.HashMap;

public class ClassroomScreen extends PreviewScreen {

    ResultWindow tipActor;
    /**
     * Time of the last accepted openFile call, used to drop rapid repeats; starting at 0 lets the
     * first call through.
     */
    long lastEnterTime = 0;
    /**
     * Reference point for the minutes and study record reported on completion; openFile and reset
     * both move it forward.
     */
    private long startTime;
    private String classId;
    private String userId;

    public ClassroomScreen(String id, String userId) {
        this.classId = id;
        this.userId = userId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    @Override
    public void reset() {
        // Restarts timing before the parent reset, so a replay is measured from the new start
        // rather than the first open.
        startTime = System.currentTimeMillis();
        super.reset();
    }

    public void setUserId(String userId) {
        this.userId = userId;

    }

    @Override
    public void releaseView() {
        try {
            // Uses the same non-empty id check as the completion callback, and skips the
            // notification on Android.
            if (userId != null && userId.length() > 0 && classId != null && classId.length() > 0)
                if (Gdx.app.getType() != Application.ApplicationType.Android)
                    SqljetDatabaseOpenHelper.getInstance().notifyObservers("update_class");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The window is detached, disposed and nulled, so the next completion builds a fresh one.
        if (tipActor != null) {
            tipActor.remove();
            tipActor.dispose();
            tipActor = null;
        }
        super.releaseView();
    }

    @Override
    public void openFile(final String filePath) {
        // ignore repeated opens within 400 ms
        if (Math.abs(System.currentTimeMillis() - lastEnterTime) < 400) return;
        // The same timestamp then serves as the debounce mark and as the viewing start.
        lastEnterTime = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
        super.openFile(filePath);
        // The callback is installed only when the parent's openFile left a player in place.
        if (videoPlayer != null) {
            // A result window left from an earlier completion is taken off the stage before the
            // new run.
            if (tipActor != null && tipActor.getStage() != null) {
                tipActor.remove();
                tipActor.dispose();
            }
            tipActor = null;
            videoPlayer.setCompletionCallback(new Runnable() {
                @Override
                public void run() {
                    finished = true;
                    menu.show();
                    if (userId != null && userId.length() > 0 && classId != null && classId.length() > 0) {
                        // Gdx.app.postRunnable creates the window on the render thread, and the
                        // check inside it skips a window that is already on stage.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (tipActor == null || tipActor.getStage() == null) {
                                    tipActor = new ResultWindow();
                                    addActor(tipActor);
                                }
                            }
                        });
                        // Tracking and study recording sit in separate try blocks, so a failure in
                        // one still lets the other run.
                        try {
                            HashMap<String, String> map = new HashMap<String, String>();
                            // Integer division drops partial minutes: 150000 ms / 60000 gives "2",
                            // and anything under a minute reports "0".
                            map.put("time", "" + (System.currentTimeMillis() - startTime) / 60000);
                            map.put("classId", classId);
                            map.put("uid", userId);
                            StorageManager.getInstance().getPlatform().trackEvent(Gdx.app, "open_clazz_event", map);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            StorageManager.getInstance().getPlatform().recordChapterStudy(userId, classId, startTime, videoPlayer.getDuration());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    }
}
