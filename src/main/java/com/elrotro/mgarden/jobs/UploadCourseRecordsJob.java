/*
 * Job that uploads a user's unsynced update_class and update_ch rows and, once the server accepts
 * them, queues ResetSyncFlagJob to clear their is_need_sync flag. onRun checks that the saved uid
 * matches the job's uid. It then builds a map with "cls" and "ch" lists holding every row of that
 * uid whose is_need_sync is not 0, and sends it as JSON with the uid and token. An HTTP failure
 * throws so the queue retries, up to three runs. A reply whose result is not 1 is logged and the
 * flags stay set, so the same rows are selected again by a later upload. ResetSyncFlagJob reads
 * back the keys and column names of this map.
 */
package com.elrotro.mgarden.jobs;

import android.content.ContentResolver;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UploadCourseRecordsJob extends Job {

    private String uid;

    public UploadCourseRecordsJob(String uid) {
        // Priority 500. One waiting instance per user through the class@uid key, and the tags
        // allow lookup by uid, by class name or both.
        super(new Params(500)
                .requireNetwork()
                .delayInMs(600)
                .persist()
                .addTags(uid, UploadCourseRecordsJob.class.getSimpleName(), UploadCourseRecordsJob.class.getSimpleName() + "@" + uid)
                .singleInstanceBy(UploadCourseRecordsJob.class.getSimpleName() + "@" + uid)
                .persist());
        this.uid = uid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        String spUid = PreferencesUtils.getString(getApplicationContext(), "SP_UID_KEY");
        // A different or missing saved uid ends the run as success, so a job left from another
        // account is dropped without uploading.
        if (!TextUtils.equals(uid, spUid)) {
            //用户不一致
            return;
        }
        //开始同步
        Map<String, ArrayList<Map<String, String>>> playRecords = buildCourseRecordMap(spUid);
        // Both lists are always present, so the count is cls size plus ch size. For example, 2
        // class rows and 0 ch rows give 2, and the upload proceeds.
        int recordCount = 0;
        for (ArrayList<Map<String, String>> value : playRecords.values()) {
            recordCount += value.size();
        }
        if (recordCount > 0) {
            Logger.i("开始同步课程、关卡记录信息！");

            //存在需上传的记录
            Map<String, String> params = new HashMap<>();
            params.put("uid", PreferencesUtils.getString(getApplicationContext(), "SP_UID_KEY"));
            params.put("token", PreferencesUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
            // Serialized as {"cls":[...],"ch":[...]}, with each entry a column-to-value map that
            // omits empty values.
            params.put("data", JSONObject.toJSONString(playRecords));

            Response response = ApiClient.get("http://api.learning-app.example:80/myt_das/gradeMarketAction_updateClassProgress.do", params);

            // The error body is read for the log, and then the thrown IOException gives the job
            // back to the queue's retry handling.
            if (!response.isSuccessful()) {
                // Request failed
                Logger.i("返回：" + response.body().string());
                Logger.i("同步课程、关卡记录失败：" + response.code() + ":" + response.message());
                throw new IOException("Unexpected code " + response);
            }
            String resultStr = response.body().string();
            BResponceBean resultB = JSONObject.parseObject(resultStr, BResponceBean.class);

            Logger.i("返回：" + resultStr);
            if (resultB.getResult() == 1) {
                Logger.i("同步课程、关卡记录成功！");
                // The uploaded map, with each row's modification_time, goes to ResetSyncFlagJob.
                // That job only clears rows not modified after this snapshot.
                JobQueueManager.getInstance(getApplicationContext()).addJob(new ResetSyncFlagJob(playRecords));
            } else {
                Logger.i("同步课程、关卡记录失败：" + resultB.getDescription());
            }
        } else {
            Logger.i("无需要同步的课程、关卡记录信息！");
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    /**
     * 构造同步结构
     */
    private Map<String, ArrayList<Map<String, String>>> buildCourseRecordMap(String uid) {

        Cursor cursor = null;

        // Capacity 2 for "cls" and "ch". Each list is put in before its cursor is read, so both
        // keys exist even when a query returns null.
        Map<String, ArrayList<Map<String, String>>> resultData = new HashMap<>(2);
        ArrayList<Map<String, String>> classRecords;

        ContentResolver resolver = getApplicationContext().getContentResolver();
        try {
            // Selects rows of this uid that still wait for sync, meaning is_need_sync is anything
            // other than "0".
            cursor = resolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), null, "is_need_sync != ? AND uid = ?", new String[]{"0", uid}, null);
            classRecords = new ArrayList<>();
            resultData.put("cls", classRecords);
            if (cursor != null) {
                String[] columns = cursor.getColumnNames();
                String value;
                while (cursor.moveToNext()) {
                    Map<String, String> recordMap = new HashMap<>(columns.length);
                    classRecords.add(recordMap);
                    for (String column : columns) {
                        // Values are read as strings, and empty or null columns are left out. A
                        // row missing uid, an id or modification_time therefore gives
                        // ResetSyncFlagJob a null selection argument.
                        value = cursor.getString(cursor.getColumnIndex(column));
                        if (!TextUtils.isEmpty(value)) {
                            recordMap.put(column, value);
                        }
                    }
                }
            }
            // The first cursor is closed here, before the variable is reassigned to the second
            // query.
            AppExecutors.closeQuietly(cursor);

            cursor = resolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), null, "is_need_sync != ? AND uid = ?", new String[]{"0", uid}, null);
            // The classRecords variable is reused for the ch list; the "cls" list already stored
            // in the map is left as it is.
            classRecords = new ArrayList<>();
            resultData.put("ch", classRecords);

            if (cursor != null) {
                String[] columns = cursor.getColumnNames();
                String value;
                while (cursor.moveToNext()) {
                    Map<String, String> recordMap = new HashMap<>(columns.length);
                    classRecords.add(recordMap);
                    for (String column : columns) {
                        value = cursor.getString(cursor.getColumnIndex(column));
                        if (!TextUtils.isEmpty(value)) {
                            recordMap.put(column, value);
                        }
                    }
                }
            }
            AppExecutors.closeQuietly(cursor);
        } finally {
            // Closes whichever cursor is current if a query or a read throws. On normal completion
            // the second cursor is passed to closeQuietly here once more.
            AppExecutors.closeQuietly(cursor);
        }
        return resultData;
    }

}
