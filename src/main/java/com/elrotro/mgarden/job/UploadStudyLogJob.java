/*
 * Uploads this user's study logs from the provider's rec_class, rec_ch and rec_wrong tables;
 * SyncJobManager queues it when any of them changes. onRun needs a stored uid and token, and the
 * stored uid must equal the one the job was built with. buildStudyLogPayload then reads each
 * table's rows for that uid into the "cls", "ch" and "errs" lists. A non-empty payload is posted
 * as JSON with uid and token. On result 1, DeleteStudyRecordJob removes the sent rows by play_id;
 * an HTTP failure throws for a retry, and other results are only logged.
 */
package com.elrotro.mgarden.job;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import okhttp3.Response;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.network.HttpHelper;
import com.elrotro.mgarden.utils.CursorUtil;
import com.elrotro.mgarden.utils.SpUtils;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @see SyncJobManager
 */
public class UploadStudyLogJob extends Job {

    private String uid;

    public UploadStudyLogJob(String uid) {
        // The class@uid single-instance id merges repeated changes for one user into one waiting
        // job. Priority 0, 600 ms delay, network required, persisted.
        super(new Params(0).singleInstanceBy(UploadStudyLogJob.class.getSimpleName() + "@" + uid)
                .addTags(UploadStudyLogJob.class.getSimpleName(), uid, UploadStudyLogJob.class.getSimpleName() + "@" + uid)
                .persist().delayInMs(600L).requireNetwork());
        this.uid = uid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws IOException {
        // This local uid shadows the field, which is read as this.uid a few lines below.
        String uid = SpUtils.getString(getApplicationContext(), "SP_UID_KEY");
        String token = SpUtils.getString(getApplicationContext(), "SP_TOKEN_KEY");
        // Without both a stored uid and a token, the job ends quietly, with no upload and no
        // retry.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token))
            return;
        if (!TextUtils.equals(uid, this.uid))
            return;

        Map<String, List<Map<String, String>>> payload = buildStudyLogPayload(uid);
        // buildStudyLogPayload always puts all three keys, so none of these gets returns null. For
        // example, 1 class, 0 chapter and 2 rec_wrong rows give 3.
        int number = payload.get("cls").size() + payload.get("ch").size() + payload.get("errs").size();
        if (number > 0) {
            Logger.i("开始同步学习日志！");

            Map<String, String> map = new HashMap<>();
            map.put("uid", SpUtils.getString(getApplicationContext(), "SP_UID_KEY"));
            map.put("token", SpUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
            map.put("data", JSONObject.toJSONString(payload));

            Response response = HttpHelper.postFormSync("http://www.edu-sync.example:80/myt_das/gradeMarketAction_uploadClassStudyLog.do", map);
            // The response is closed before throwing because its body is not read on this path.
            // The IOException marks a failed run, retried up to getRetryLimit's 3.
            if (!response.isSuccessful()) {
                Logger.i("同步学习日志失败：" + response.code() + " " + response.message());
                response.close();
                throw new IOException("Unexpected code: " + response.code() + " " + response.message());
            }
            BResponceBean bResponceBean = JSONObject.parseObject(response.body().string(), BResponceBean.class);
            // Result 1 passes the exact payload to DeleteStudyRecordJob, so the rows that were
            // sent are removed by play_id; other results keep them for a later run.
            if (bResponceBean.getResult() == 1) {
                Logger.i("同步学习日志成功！");
                SyncJobManager.getInstance(getApplicationContext()).addJobInBackground(new DeleteStudyRecordJob(payload));
            } else {
                Logger.i("同步学习日志失败：" + bResponceBean.getDescription());
            }
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }

    /**
     * Each query returns every column of the uid's rows in one table; buildStudyLogPayload closes
     * the cursor.
     */
    private Cursor queryClassRecords(String uid) {
        ContentResolver res = getApplicationContext().getContentResolver();
        return res.query(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_class"), null, "uid = ?", new String[]{uid}, null);
    }

    private Cursor queryChapterRecords(String uid) {
        ContentResolver res = getApplicationContext().getContentResolver();
        return res.query(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_ch"), null, "uid = ?", new String[]{uid}, null);
    }

    private Cursor queryWrongRecords(String uid) {
        ContentResolver res = getApplicationContext().getContentResolver();
        return res.query(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_wrong"), null, "uid = ?", new String[]{uid}, null);
    }

    private Map<String, List<Map<String, String>>> buildStudyLogPayload(String uid) {
        // The lists are created and put before any query, so each key exists even when its cursor
        // is null or empty. The HashMap sizes below are only starting capacities.
        Map<String, List<Map<String, String>>> payload = new HashMap<>(3);
        List<Map<String, String>> classRecords = new LinkedList<>();
        List<Map<String, String>> chapterRecords = new LinkedList<>();
        List<Map<String, String>> wrongRecords = new LinkedList<>();
        payload.put("cls", classRecords);
        payload.put("ch", chapterRecords);
        payload.put("errs", wrongRecords);

        Cursor query = queryClassRecords(uid);
        if (query != null) {
            String[] names = query.getColumnNames();
            while (query.moveToNext()) {
                Map<String, String> map = new HashMap<>(6);
                classRecords.add(map);
                for (String colName : names) {
                    String value = query.getString(query.getColumnIndex(colName));
                    // Null or empty values are dropped, so each record lists only filled columns.
                    if (!TextUtils.isEmpty(value)) {
                        map.put(colName, value);
                    }
                }
            }
        }
        CursorUtil.close(query);

        query = queryChapterRecords(uid);
        if (query != null) {
            String[] names = query.getColumnNames();
            while (query.moveToNext()) {
                Map<String, String> map = new HashMap<>(12);
                chapterRecords.add(map);
                for (String colName : names) {
                    String value = query.getString(query.getColumnIndex(colName));
                    if (!TextUtils.isEmpty(value)) {
                        map.put(colName, value);
                    }
                }
            }
        }
        CursorUtil.close(query);

        query = queryWrongRecords(uid);
        if (query != null) {
            while (query.moveToNext()) {
                // Here the column names are read for every row rather than once per cursor; the
                // result is the same.
                String[] names = query.getColumnNames();
                Map<String, String> map = new HashMap<>(7);
                wrongRecords.add(map);
                for (String colName : names) {
                    String value = query.getString(query.getColumnIndex(colName));
                    if (!TextUtils.isEmpty(value)) {
                        // A non-empty u_study_wrong_times, such as "3", ends up in the record
                        // under both that key and u_ch_wrong_times.
                        map.put(colName, value);
                        // the server also expects the wrong count under this key
                        if ("u_study_wrong_times".equals(colName))
                            map.put("u_ch_wrong_times", value);
                    }
                }
            }
        }
        CursorUtil.close(query);

        return payload;
    }
}
