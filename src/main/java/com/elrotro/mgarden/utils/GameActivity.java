/*
 * Hosts a game loaded at runtime from a dex file. onCreate builds the dex path from classId and
 * classPath, loads a launcher class with DexClassLoader, creates it with this activity and finds
 * its lifecycle methods by reflection. Lifecycle callbacks, back presses, touches and finish are
 * forwarded to that instance, and invokeQuietly logs failures instead of throwing. Time spent
 * resumed is added to playDuration and reported to MobclickAgent in finish, which then exits the
 * process 500 ms later from a watchdog thread; onDestroy also exits when finishing.
 */
package com.elrotro.mgarden.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.elrotro.mgarden.MGardenApplication;
import com.umeng.analytics.MobclickAgent;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class GameActivity extends AndroidApplication {
    /**
     * These stay null if loading fails; invokeQuietly then catches the resulting exception and
     * logs the method name as "null".
     */
    private Method onPauseMethod;
    private Method onDestroyMethod;
    private Method onBackPressedMethod;
    private Method touchMethod;
    private Method onResumeMethod;
    private Method finishMethod;
    private Object launcherInstance;
    private String uid;
    private String classId;
    private String classPath;

    /**
     * resumeTime is non-zero only while resumed; both values are in milliseconds.
     */
    private long resumeTime;
    private long playDuration;

    /**
     * Static, and bound to the looper of the thread that first loads this class.
     */
    static Handler uiHandler = new Handler(Looper.myLooper());

    private void invokeQuietly(Method method) {
        try {
            // setAccessible allows non-public launcher methods to be called.
            method.setAccessible(true);
            method.invoke(launcherInstance);
        } catch (Exception e) {
            Log.w("invoke failed", (method == null ? "null" : method.getName()) + ": " + e.getMessage());
        }
    }

    void startWatchDog() {
        // Created once; a later call reuses the same thread.
        if (watchDogHandler == null) {
            HandlerThread t = new HandlerThread("watchDog");
            t.start();
            Looper looper = t.getLooper();
            watchDogHandler = new Handler(looper);
        }
    }

    public void hideSystemUi(Window window) {
        // API 19 and later get one flag set and older versions another; the values are used as
        // they stand.
        int uiOption = Build.VERSION.SDK_INT >= 19 ? 5894 : 1799;
        window.getDecorView().setSystemUiVisibility(uiOption);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // If the launcher returns true, the event is consumed. Any failure, including a null
            // touchMethod, falls through to default dispatch.
            if ((Boolean) touchMethod.invoke(launcherInstance, ev)) return true;
        } catch (Exception e) {

        }
        return super.dispatchTouchEvent(ev);
    }


    final Runnable permissionRequest = new Runnable() {
        @Override
        public void run() {
            ActivityCompat.requestPermissions(GameActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 0x112);
        }
    };



    @Override
    public void finish() {

        try {
            Map<String, String> event = new HashMap<String, String>();
            // while resumed, the current session is not in playDuration yet
            long played = resumeTime > 0 ? playDuration + System.currentTimeMillis() - resumeTime : playDuration;
            // Whole minutes by integer division, so 150000 ms is reported as "2".
            event.put("time", played / 60000 + "");
            event.put("classId", classId);
            event.put("uid", uid);
            MobclickAgent.onEvent(MGardenApplication.instance, "open_clazz_event", event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The launcher finishes before the activity does.
        invokeQuietly(finishMethod);
        super.finish();

        // The exit runs on its own HandlerThread, so it does not depend on the main looper.
        startWatchDog();

        watchDogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 500);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does nothing unless the launcher handles it.
        invokeQuietly(onBackPressedMethod);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideSystemUi(getWindow());
            }
        });

        getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
        getWindow().getDecorView().setBackgroundColor(0xff000000);

        // A fresh start reads the intent extras, and a recreation reads the saved state.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            classId = intent.getStringExtra("classId");
            uid = intent.getStringExtra("uid");
            classPath = intent.getStringExtra("classPath");


        } else {
            classId = savedInstanceState.getString("classId");
            uid = savedInstanceState.getString("uid");
            classPath = savedInstanceState.getString("classPath");

        }


        // only some classes ship their own dex, the rest share the common one
        if (classId.equalsIgnoreCase("mypet") || classId.equalsIgnoreCase("exam"))
            classPath += classId + File.separator + classId + ".dex";
        else
            classPath += "common" + File.separator + "common.dex";


        try {
            // Announces the classId being launched; a failure to send is printed and ignored.
            Intent stat = new Intent("com.elrotro.game.launcher");
            stat.putExtra("SP_LAST_LAUNCH_CLASS_ID", classId);
            sendBroadcast(stat);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            // classPath now ends with the dex name: a base of "base/" with classId "exam" gives
            // "base/exam/exam.dex", and any other id gives "base/common/common.dex". The base must
            // end in a separator because it is joined directly. Optimized output goes to the cache
            // dir, and the parent loader is the app's.
            final DexClassLoader dexLoader = new DexClassLoader(classPath, getCacheDir().getAbsolutePath(), null, getClassLoader());
            Class<?> launcher = dexLoader.loadClass("com.elrotro.market.AndroidLauncher");
            // Uses the first constructor getConstructors returns and passes this activity to it.
            launcherInstance = launcher.getConstructors()[0].newInstance(this);

            onResumeMethod = launcher.getDeclaredMethod("onResume");

            onPauseMethod = launcher.getDeclaredMethod("onPause");

            onDestroyMethod = launcher.getDeclaredMethod("onDestroy");

            onBackPressedMethod = launcher.getDeclaredMethod("onBackPressed");

            touchMethod = launcher.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);

            finishMethod = launcher.getDeclaredMethod("finish");

            // hook the game's asset manager so that a failed asset load reports and closes the game
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        // A static getResource is looked up by reflection 100 ms after onCreate;
                        // the listener is only set if it returns a libGDX AssetManager.
                        Class<?> res = dexLoader.loadClass("cn.ayogame.utils.Resource");
                        Method m = res.getDeclaredMethod("getResource");
                        m.setAccessible(true);
                        Object o = m.invoke(null);

                        if (o != null && o instanceof AssetManager) {
                            AssetManager am = (AssetManager) o;
                            am.setErrorListener(new AssetErrorListener() {
                                @Override
                                public void error(AssetDescriptor descriptor, Throwable e) {
                                    // The error callback hands its work to the UI thread before
                                    // broadcasting and finishing.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                Intent intent = new Intent("com.elrotro.game.exception");
                                                sendBroadcast(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                // finish runs even if the broadcast fails, and that
                                                // leads to the timed process exit.
                                                finish();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);


        } catch (Exception e) {
            // If loading fails, the path is logged and the activity finishes, which also schedules
            // the exit.
            Log.e("dexPath", classPath);
            e.printStackTrace();
            finish();
        }


        try {

            boolean permissionGranted = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) == PackageManager.PERMISSION_GRANTED;

            if (!permissionGranted) {
                // The request is posted 8 s (1000 * 8 ms) after start, and onDestroy removes it if
                // the activity goes first.
                uiHandler.postDelayed(permissionRequest, 1000 * 8);
            }
        }
        catch (Exception e) {

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacks(permissionRequest);

        invokeQuietly(onDestroyMethod);

        // The process exits only when finishing, not when the activity is recreated.
        if (isFinishing()) {
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        // The session length is added on pause. Zero marks "not resumed", which the calculation in
        // finish relies on.
        playDuration += System.currentTimeMillis() - resumeTime;
        resumeTime = 0;

        super.onPause();

        invokeQuietly(onPauseMethod);
    }

    @Override
    protected void onResume() {

        // The session starts here, before super and the launcher's own onResume.
        resumeTime = System.currentTimeMillis();
        hideSystemUi(getWindow());

        super.onResume();
        invokeQuietly(onResumeMethod);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("classId", classId);
        outState.putString("uid", uid);
        // The original extra is saved rather than the field, which already has the dex name
        // appended, so a recreation does not append it twice.
        outState.putString("classPath", getIntent().getStringExtra("classPath"));

    }

    /**
     * Stays null until the first finish creates the watchdog thread.
     */
    Handler watchDogHandler = null;

}
