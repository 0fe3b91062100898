/*
 * Deletes coin rows from the provider's ch_coin table, issuing one delete for each record listed
 * under the "cls_coin" key and matching on that record's u_time value.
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

/**
 *    按 cls_coin 中的 u_time 清除相应麦币记录
 */

public class CoinRecordCleanupJob extends Job {
    /**
     * The job reads only the "cls_coin" list from this map. Each entry in that list supplies a
     * "u_time" value.
     */
    Map<String, List<Map<String,String>>> coinRecords;

    protected CoinRecordCleanupJob(Map<String, List<Map<String,String>>> coinRecords) {
        // A random UUID as the single-instance key means two cleanup jobs are never merged with
        // each other. Because persist() is set, the map is stored along with the job.
        super(new Params(0).singleInstanceBy(UUID.randomUUID().toString()).persist());
        this.coinRecords = coinRecords;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // A null map or a missing "cls_coin" key makes the run a no-op that still counts as
        // finished.
        if (coinRecords!=null && coinRecords.containsKey("cls_coin")) {
            ContentResolver cr = getApplicationContext().getContentResolver();
            for (Map<String,String> rec: coinRecords.get("cls_coin")) {
                cr.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin"), "u_time = ?", new String[]{rec.get("u_time")});
            }
        }
    }

    @Override
    protected int getRetryLimit() {
        // The retry limit is 1, which is lower than StudyLogSyncJob's 3.
        return 1;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
