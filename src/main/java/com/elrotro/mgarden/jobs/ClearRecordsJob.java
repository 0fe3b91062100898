/*
 * Job that deletes local sync records from three content provider tables, one delete per play_id.
 * The constructor's map holds lists under "cls", "ch" and "errs". Their entries go to rec_class,
 * rec_ch and rec_wrong, in that order. A random UUID as the single-instance key makes every
 * instance distinct, so a newly added job never replaces one already waiting.
 */
package com.elrotro.mgarden.jobs;

import android.content.ContentResolver;
import android.net.Uri;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClearRecordsJob extends Job {

    /**
     * Keyed by record kind. Each list entry is a row's column map, of which only "play_id" is read
     * here.
     */
    Map<String, List<Map<String, String>>> records;

    protected ClearRecordsJob(Map<String, List<Map<String, String>>> records) {
        // Priority 0, persisted so the deletes still run if the process restarts before the job
        // executes.
        super(new Params(0).singleInstanceBy(UUID.randomUUID().toString())
                .persist());
        this.records = records;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // When records is non-null, all three keys must be present, because each list is iterated
        // without a null check.
        if (records != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            //清除课程同步记录
            for (Map<String, String> map : records.get("cls")) {
                // Removes every row whose play_id equals the entry's value. Several rows sharing
                // one play_id are all deleted by a single call.
                resolver.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_class"), "play_id = ?", new String[]{map.get("play_id")});
            }
            //清除关卡同步记录
            for (Map<String, String> map : records.get("ch")) {
                resolver.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_ch"), "play_id = ?", new String[]{map.get("play_id")});
            }
            //清除错题同步记录
            for (Map<String, String> map : records.get("errs")) {
                resolver.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_wrong"), "play_id = ?", new String[]{map.get("play_id")});
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected int getRetryLimit() {
        return 1;
    }
}
