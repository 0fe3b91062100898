/*
 * Removes coin rows from the provider's ch_coin table once UploadCoinJob's upload has been
 * accepted by the server, matching each uploaded record by its u_time value.
 */
package com.elrotro.mgarden.job;

import android.content.ContentResolver;
import android.net.Uri;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Deletes uploaded coin records from the content provider.
 */
public class DeleteCoinRecordJob extends Job {

    /**
     * Payload as built by UploadCoinJob; only the "cls_coin" list is read, and each entry holds
     * one row's non-empty columns.
     */
    Map<String, List<Map<String, String>>> data;

    protected DeleteCoinRecordJob(final Map<String, List<Map<String, String>>> data) {
        // A fresh random single-instance id means no two delete jobs are merged; no network is
        // required.
        super(new Params(0).singleInstanceBy(UUID.randomUUID().toString()).persist());
        this.data = data;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        if (data == null || !data.containsKey("cls_coin"))
            return;
        ContentResolver contentResolver = getApplicationContext().getContentResolver();

        List<Map<String, String>> clsCoinList = data.get("cls_coin");
        for (Map<String, String> record : clsCoinList) {
            Uri uri = Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin");
            // One delete call per uploaded record, so three records give three deletes, each
            // removing rows whose u_time equals that record's.
            contentResolver.delete(uri, "u_time = ?", new String[]{record.get("u_time")});
        }
    }

    @Override
    protected int getRetryLimit() {
        return 1;
    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
