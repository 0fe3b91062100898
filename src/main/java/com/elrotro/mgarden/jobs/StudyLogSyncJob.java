/*
 * Uploads every class, chapter and wrong-answer record stored in the provider for one user. It
 * runs only while the stored uid and token are present and the uid still equals the one the job
 * was created for, so a job queued before a logout or account switch does nothing. The records are
 * sent as JSON along with the uid and token. If the server replies with result 1, a
 * ClearRecordsJob receives the same map that was uploaded.
 */
package com.elrotro.mgarden.jobs;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.account.ApiClient;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.utils.AppExecutors;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.orhanobut.logger.Logger;

import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 上传关卡统计记录、关卡课程记录、错题记录
 */

public class StudyLogSyncJob extends Job {

    /**
     * The uid captured when the job was queued. It is compared against the stored uid at run time.
     */
    private String userId;

    public StudyLogSyncJob(String userId) {
        // The single-instance key and the last tag are both "StudyLogSyncJob@" followed by the
        // uid. Jobs can also be found through the class-name tag or the plain uid tag. The job is
        // persisted, needs network, and its first run waits 600 ms.
        super(new Params(0).singleInstanceBy(StudyLogSyncJob.class.getSimpleName() + "@" + userId)
                .addTags(StudyLogSyncJob.class.getSimpleName(), userId, StudyLogSyncJob.class.getSimpleName() + "@" + userId)
                .persist().delayInMs(600L).requireNetwork());
        this.userId = userId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        String uid = PreferencesUtils.getString(getApplicationContext(), "SP_UID_KEY");
        String token = PreferencesUtils.getString(getApplicationContext(), "SP_TOKEN_KEY");
        // Returning normally here marks the job done, so a mismatched or logged-out user causes no
        // retry.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token) || !TextUtils.equals(uid, userId)) {
            return;
        }
        Map<String, List<Map<String,String>>> recordMap = collectRecords(uid);
        // collectRecords always fills all three keys, so these size calls are never made on null.
        // When all three lists are empty, no request is sent.
        if (recordMap.get("cls").size() + recordMap.get("ch").size() + recordMap.get("errs").size() > 0) {
            Logger.i("开始同步学习日志！");
            Map<String, String> params = new HashMap<>();
            params.put("uid", PreferencesUtils.getString(getApplicationContext(), "SP_UID_KEY"));
            params.put("token", PreferencesUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
            params.put("data", JSONObject.toJSONString(recordMap));
            Response response = ApiClient.get("http://www.study-sync.example:80/app_das/gradeMarketAction_uploadClassStudyLog.do", params);
            // A non-2xx response is closed and then thrown as an IOException, so the job queue
            // treats the run as failed.
            if (!response.isSuccessful()) {
                Logger.i("同步学习日志失败：" + response.code() + " " + response.message());
                response.close();
                throw new IOException("Unexpected code: "+response.code() +" "+ response.message());
            }
            // 在这里处理业务逻辑
            BResponceBean responseBean = JSONObject.parseObject(response.body().string(), BResponceBean.class);
            // A result other than 1 is only logged, so the records remain in the provider and are
            // uploaded again on the next change notification.
            if (responseBean.getResult() == 1) {
                Logger.i("同步学习日志成功！");
                JobQueueManager.getInstance(getApplicationContext()).addJobInBackground(new ClearRecordsJob(recordMap));
            } else {
                // 失败处理
                Logger.i("同步学习日志失败："+responseBean.getDescription());
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        // Allows at most 3 runs.
        return 3;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    /**
     * Fetches all columns of rec_class for the given uid. The two queries below do the same for
     * rec_ch and rec_wrong.
     */
    private Cursor queryClassRecords (String uid) {
        Uri uri = Uri.parse("content://com.elrotro.appstore.lo.provider/rec_class");
        return getApplicationContext().getContentResolver().query(uri, null, "uid = ?", new String[]{uid}, null);
    }

    private Cursor queryChapterRecords (String uid) {
        Uri uri = Uri.parse("content://com.elrotro.appstore.lo.provider/rec_ch");
        return getApplicationContext().getContentResolver().query(uri, null, "uid = ?", new String[]{uid}, null);
    }

    private Cursor queryWrongRecords (String uid) {
        Uri uri = Uri.parse("content://com.elrotro.appstore.lo.provider/rec_wrong");
        return getApplicationContext().getContentResolver().query(uri, null, "uid = ?", new String[]{uid}, null);
    }

    /**
     * Turns each cursor row into a map from column name to string value and leaves out null or
     * empty values, so keys can differ from row to row. For example, a row with uid "7" and an
     * empty score becomes just {"uid":"7"}. The HashMap capacities are only sizing hints.
     */
    private Map<String, List<Map<String,String>>> collectRecords(String uid) {
        Map<String, List<Map<String,String>>> recordMap = new HashMap<>(3);
        List<Map<String,String>> classRecords = new LinkedList<>();
        List<Map<String,String>> chapterRecords = new LinkedList<>();
        List<Map<String,String>> wrongRecords = new LinkedList<>();
        recordMap.put("cls", classRecords);
        recordMap.put("ch", chapterRecords);
        recordMap.put("errs", wrongRecords);

        Cursor cursor = queryClassRecords(uid);
        if (cursor!=null) {
            String[] colNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String,String> record = new HashMap<>(6);
                classRecords.add(record);
                for (String colName : colNames) {
                    String val = cursor.getString(cursor.getColumnIndex(colName));
                    if (!TextUtils.isEmpty(val))
                        record.put(colName, val);
                }
            }
        }
        // Each cursor is closed before the variable is reused for the next query.
        AppExecutors.closeQuietly(cursor);

        cursor = queryChapterRecords(uid);
        if (cursor!=null) {
            String[] colNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String,String> record = new HashMap<>(12);
                chapterRecords.add(record);
                for (String colName : colNames) {
                    String val = cursor.getString(cursor.getColumnIndex(colName));
                    if (!TextUtils.isEmpty(val))
                        record.put(colName, val);
                }
            }
        }
        AppExecutors.closeQuietly(cursor);

        cursor = queryWrongRecords(uid);
        if (cursor!=null) {
            while (cursor.moveToNext()) {
                String[] colNames = cursor.getColumnNames();
                Map<String,String> record = new HashMap<>(7);
                wrongRecords.add(record);
                for (String colName : colNames) {
                    String val = cursor.getString(cursor.getColumnIndex(colName));
                    if (!TextUtils.isEmpty(val)){
                        record.put(colName, val);
                        // A non-empty u_study_wrong_times is also copied to u_ch_wrong_times, so a
                        // value of "3" appears under both keys in the upload.
                        if ("u_study_wrong_times".equals(colName)) {
                            record.put("u_ch_wrong_times", val);
                        }
                    }
                }
            }
        }
        AppExecutors.closeQuietly(cursor);
        return recordMap;
    }
}
