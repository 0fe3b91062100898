/*
 * A singleton that adds up foreground time across resume/pause pairs. It posts two timed callbacks
 * on the main looper, so observers are notified on the main thread. Pause banks the elapsed time
 * and cancels the pending callbacks; the next resume posts them again with only the remaining
 * time.
 */
package com.elrotro.mgarden.utils.state;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.badlogic.gdx.Application;

import java.util.Observable;

/**
 * Play-time reminder. Counts the time the app is in front (from resume to pause, whether the game
 * host or a lesson is showing); five minutes before the limit it tells its observers "0" (the
 * reminder video), at the limit "1" (the time-out video).
 */
public class AppStateObservable extends Observable {
    /**
     * 30 minutes is 1,800,000 ms; the reminder falls at 25 minutes, 1,500,000 ms.
     */
    public static final long PLAY_LIMIT_MS = 30 * 60 * 1000L;
    public static final long REMINDER_AT_MS = PLAY_LIMIT_MS - 5 * 60 * 1000L;

    private static AppStateObservable instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long playedMs;
    private long resumedAt = -1;

    public static synchronized AppStateObservable getInstance(Application application) {
        if (instance == null) instance = new AppStateObservable();
        return instance;
    }

    public synchronized void resume() {
        // A second resume without a pause is ignored, so the session start is not reset and the
        // callbacks are not doubled.
        if (resumedAt >= 0) return;
        resumedAt = SystemClock.elapsedRealtime();
        schedule(REMINDER_AT_MS, "0");
        schedule(PLAY_LIMIT_MS, "1");
    }

    public synchronized void pause() {
        if (resumedAt < 0) return;
        playedMs += SystemClock.elapsedRealtime() - resumedAt;
        resumedAt = -1;
        // Passing null removes every pending callback on this handler, both marks at once.
        handler.removeCallbacksAndMessages(null);
    }

    private void schedule(long atMs, final String arg) {
        // A mark already reached is skipped, so its message is not sent again after a later
        // resume; playedMs only grows. Example: after 20 minutes played, resume posts "0" in 5
        // minutes and "1" in 10.
        if (playedMs >= atMs) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(arg);
            }
        }, atMs - playedMs);
    }
}
