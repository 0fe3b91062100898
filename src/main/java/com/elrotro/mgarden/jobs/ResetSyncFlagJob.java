/*
 * Job that sets is_need_sync to 0 on update_class and update_ch rows after an upload has been
 * accepted. It receives the map that UploadCourseRecordsJob built and sent. That map has lists
 * under "cls" and "ch", and each entry holds a row's columns as strings. Each entry becomes one
 * update, matched by uid and ids, that applies only when the row's modification_time is not later
 * than the uploaded value. A row edited after the snapshot therefore keeps its flag and is
 * selected by the next upload.
 */
package com.elrotro.mgarden.jobs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class ResetSyncFlagJob extends Job {

    /**
     * Persisted with the job. A missing or empty list is skipped, so a map with only one of the
     * keys is accepted.
     */
    Map<String, ArrayList<Map<String, String>>> records;

    protected ResetSyncFlagJob(Map<String, ArrayList<Map<String, String>>> records) {
        // The random single-instance key means resets queued by separate uploads never replace one
        // another.
        super(new Params(0)
                .persist()
                .singleInstanceBy(UUID.randomUUID().toString()));
        this.records = records;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        if (records != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            // One ContentValues object serves every update, because the only column written is
            // is_need_sync.
            values.put("is_need_sync", 0);

            ArrayList<Map<String, String>> classList = records.get("cls");
            if (classList != null && classList.size() > 0) {
                for (Map<String, String> data : classList) {
                    // Example: for an entry with uid 7, u_cls_id 3 and modification_time 100, a
                    // matching row with time 100 is reset, while one since changed to time 120
                    // stays flagged.
                    resolver.update(
                            Uri.parse("content://com.elrotro.appstore.lo.provider/update_class/init"),
                            values,
                            "uid = ? AND u_cls_id = ? AND modification_time <= ?",
                            new String[]{data.get("uid"), data.get("u_cls_id"), data.get("modification_time")});
                }
            }

            ArrayList<Map<String, String>> chList = records.get("ch");
            if (chList != null && chList.size() > 0) {
                for (Map<String, String> map : chList) {
                    // Same rule for update_ch, which also has to match u_ch_id.
                    resolver.update(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch/init"),
                            values,
                            "uid = ? AND u_cls_id = ? AND u_ch_id = ? AND modification_time <= ?",
                            new String[]{map.get("uid"), map.get("u_cls_id"),
                                    map.get("u_ch_id"), map.get("modification_time")});
                }
            }

        }
    }

    @Override
    protected int getRetryLimit() {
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
