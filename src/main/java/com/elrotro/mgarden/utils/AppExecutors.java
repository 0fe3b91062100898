/*
 * Holds process-wide static helpers: a Guava listening wrapper around BackgroundTask's thread
 * pool, a Handler bound to the main looper, and a quiet close for cursors.
 */
package com.elrotro.mgarden.utils;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutorService;

public class AppExecutors {
    static int bufferSize = 1024 * 2;
    static ListeningExecutorService executor = MoreExecutors.listeningDecorator((ExecutorService) BackgroundTask.THREAD_POOL_EXECUTOR);
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A null cursor is skipped and any Throwable from close is swallowed, so this can sit in a
     * finally block without masking the first error.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor == null) return;
        try {
            cursor.close();
        } catch (Throwable t) {
            // ignore
        }
    }
}
