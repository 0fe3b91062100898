/*
 * Holds the process-wide JobManager and, when it is created, starts watching the local provider
 * authority and its descendant URIs. Each change notification is matched against exact table URIs.
 * Changes to rec_ch, rec_class or rec_wrong queue a StudyLogSyncJob. The update_class/update and
 * update_ch/update URIs notify the SqljetDatabaseOpenHelper observers and then queue an
 * UploadCourseRecordsJob. ch_coin queues an UploadCoinRecordsJob, and analyze_data is only logged.
 * Every queued job is built for the uid currently stored in preferences.
 */
package com.elrotro.mgarden.jobs;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.ayogame.algorithm.SqljetDatabaseOpenHelper;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.orhanobut.logger.Logger;

public class JobQueueManager extends JobManager {

    /**
     * Created lazily under the class lock. The Context from the first call is kept for the life of
     * the process, and contexts passed later are ignored.
     */
    private static JobQueueManager instance;

    private Context context;

    private JobQueueManager(Context context) {
        // jobLogger must be static because it is used inside the super() argument, before any
        // instance field exists.
        super(new com.birbit.android.jobqueue.config.Configuration.Builder(context).customLogger(jobLogger).build());
        this.context = context;
        // providerObserver is an instance field, so it is initialized after super() returns and is
        // already non-null at this point.
        context.getContentResolver().registerContentObserver(Uri.parse("content://com.elrotro.appstore.lo.provider"), true, providerObserver);
    }

    public static synchronized JobQueueManager getInstance(Context context) {
        if (instance==null) {
            instance = new JobQueueManager(context);
        }
        return instance;
    }

    /**
     * Formats messages with String.format and writes them to the "Job" log tag. It reports debug
     * as disabled.
     */
    static CustomLogger jobLogger = new CustomLogger() {
        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public void d(String text, Object... args) {
            Log.d("Job", String.format(text, args));
        }

        @Override
        public void e(Throwable t, String text, Object... args) {
            Log.e("Job", String.valueOf(t) +"  "+String.format(text, args));
        }

        @Override
        public void e(String text, Object... args) {
            Log.e("Job", String.format(text, args));
        }

        @Override
        public void v(String text, Object... args) {
            Log.v("Job", String.format(text, args));
        }
    };

    /**
     * The observer's handler is on the main looper, so onChange runs on the UI thread. That is why
     * jobs are added with addJobInBackground.
     */
    ContentObserver providerObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Matching uses equals on whole URIs, so a row URI such as .../rec_ch/5 matches no
            // branch and is ignored.
            if (uri.equals(Uri.parse("content://com.elrotro.appstore.lo.provider/analyze_data"))) {
                Logger.i("统计数据变化");
            } else if (uri.equals(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_ch"))
                    || uri.equals(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_class"))
                    || uri.equals(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_wrong"))) {
                Logger.i("学习记录数据变化");
                getInstance(context).addJobInBackground(new StudyLogSyncJob(PreferencesUtils.getString(context, "SP_UID_KEY")));
            } else if (uri.equals(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class").buildUpon().appendPath("update").build())
                    || uri.equals(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch").buildUpon().appendPath("update").build())) {
                Logger.i("关卡课程记录数据变化");
                // The same URI is tested again to pick the table name passed to notifyObservers.
                if (uri.equals(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class").buildUpon().appendPath("update").build())){
                    SqljetDatabaseOpenHelper.getInstance().notifyObservers("update_class");
                }else{
                    SqljetDatabaseOpenHelper.getInstance().notifyObservers("update_ch");
                }
                getInstance(context).addJobInBackground(new UploadCourseRecordsJob(PreferencesUtils.getString(context, "SP_UID_KEY")));
                // add job
            } else if (uri.equals(Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin"))) {
                Logger.i("课程获取麦币记录变化");
                getInstance(context).addJobInBackground(new UploadCoinRecordsJob(PreferencesUtils.getString(context, "SP_UID_KEY")));
            }
        }
    };
}
