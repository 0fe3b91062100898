/*
 * Deletes the study rows that UploadStudyLogJob sent from the provider's rec_class, rec_ch and
 * rec_wrong tables after the server accepts them, matching each row by play_id.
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

public class DeleteStudyRecordJob extends Job {

    /**
     * Lists keyed "cls", "ch" and "errs", holding rows read from rec_class, rec_ch and rec_wrong
     * by UploadStudyLogJob.
     */
    Map<String, List<Map<String, String>>> data;

    protected DeleteStudyRecordJob(final Map<String, List<Map<String, String>>> data) {
        // The random single-instance id keeps every instance distinct, so none is dropped as a
        // duplicate; no network is required.
        super(new Params(0)
                .singleInstanceBy(UUID.randomUUID().toString())
                .persist());
        this.data = data;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() {
        // Only a null map is skipped; all three keys must be present, because each loop uses its
        // list directly.
        if (data == null)
            return;
        ContentResolver res = getApplicationContext().getContentResolver();
        // Rows are deleted in this order: class, then chapter, then rec_wrong; each record costs
        // one delete call.
        for (Map<String, String> m : data.get("cls")) {
            res.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_class"), "play_id = ?", new String[]{m.get("play_id")});
        }
        for (Map<String, String> m : data.get("ch")) {
            res.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_ch"), "play_id = ?", new String[]{m.get("play_id")});
        }
        for (Map<String, String> m : data.get("errs")) {
            res.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_wrong"), "play_id = ?", new String[]{m.get("play_id")});
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected int getRetryLimit() {
        return 1;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
