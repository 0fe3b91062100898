/*
 * Job that uploads the current user's coin rows from the ch_coin table and, after success, queues
 * a cleanup job for the records that were sent. onRun first checks that the logged-in uid still
 * matches. It then calls buildCoinRecordMap, which purges rows with a coin value of 0 or less
 * before reading this uid's remaining rows. The rows are sent as JSON under the single key
 * "cls_coin". An HTTP failure throws so the queue retries, up to three runs. A reply whose result
 * is not 1 is only logged, and the rows stay in the table.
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
import java.util.List;
import java.util.Map;

public class UploadCoinRecordsJob extends Job {

    private String uid;

    /**
     * Protected, so only this package or subclasses create it. The tags let the queue find jobs by
     * uid, by class name or by both, and the class@uid key keeps one waiting upload per user.
     */
    protected UploadCoinRecordsJob(String uid) {
        super(new Params(0)
                .requireNetwork()
                .delayInMs(600)
                .persist()
                .addTags(uid, UploadCoinRecordsJob.class.getSimpleName(), UploadCoinRecordsJob.class.getSimpleName() + "@" + uid)
                .singleInstanceBy(UploadCoinRecordsJob.class.getSimpleName() + "@" + uid)
                .persist());
        this.uid = uid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        String spUid = PreferencesUtils.getString(getApplicationContext(), "SP_UID_KEY");
        // A null or different saved uid ends the run normally, so the queue treats the job as done
        // and does not retry it.
        if (!TextUtils.equals(uid, spUid)) {
            //登录用户不一致，直接退出
            return;
        }
        //开始同步
        Map<String, List<Map<String, String>>> records = buildCoinRecordMap();
        // The map always holds just "cls_coin", so the count equals that list's size, and zero
        // means nothing is sent.
        int recordCount = 0;
        for (List<Map<String, String>> value : records.values()) {
            recordCount += value.size();
        }
        if (recordCount > 0) {
            Logger.i("开始同步麦币记录");
            //存在需上传的记录
            Map<String, String> params = new HashMap<>();
            // uid and token are read again from preferences. The uid equals the field here,
            // because of the check at the top of onRun.
            params.put("uid", PreferencesUtils.getString(getApplicationContext(), "SP_UID_KEY"));
            params.put("token", PreferencesUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
            // Example payload: {"cls_coin":[{"uid":"7","u_ch_coin":"5",...}]}, where each entry
            // has only the columns whose values were non-empty.
            params.put("data", JSONObject.toJSONString(records));
            Response response = ApiClient.get("http://api.learning-app.example:80/myt_wheat/wheatAction_uploadMarketWheat.do", params);
            // On failure the error body is logged and then an IOException is thrown, which hands
            // the job back to the queue's retry handling.
            if (!response.isSuccessful()) {
                Logger.i("返回：" + response.body().string());
                Logger.i("同步麦币记录失败：" + response.code() + ":" + response.message());
                // Request failed
                throw new IOException("Unexpected code " + response);
            }
            String result = response.body().string();
            BResponceBean responseB = JSONObject.parseObject(result, BResponceBean.class);
            Logger.i("返回：" + result);
            if (responseB.getResult() == 1) {
                Logger.i("同步麦币记录成功");
                //清楚记录
                JobQueueManager.getInstance(getApplicationContext()).addJob(new CoinRecordCleanupJob(records));
            } else {
                Logger.i("同步麦币记录：" + responseB.getDescription());
            }
        } else {
            Logger.i("无需要同步的麦币记录");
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

    // 先删除麦币不大于0的记录，再查询该用户剩余记录
    private Cursor queryUnsyncedCoins() {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        // The delete is not limited to this uid, so rows of 0 or less are removed for every user.
        // The caller closes the returned cursor, which may be null.
        resolver.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin"), "u_ch_coin <= ?", new String[]{"0"});
        return resolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin"), null, "uid = ?", new String[]{uid}, null);
    }

    /**
     * 构造麦币同步结构
     */
    private Map<String, List<Map<String, String>>> buildCoinRecordMap() {
        Cursor cursor = null;
        // Capacity 1 for the single key. The list is put in before the query, so "cls_coin" exists
        // even when the cursor is null or empty.
        Map<String, List<Map<String, String>>> resultData = new HashMap<>(1);
        List<Map<String, String>> classRecords;
        classRecords = new ArrayList<>();
        resultData.put("cls_coin", classRecords);
        cursor = queryUnsyncedCoins();
        if (cursor != null) {
            String[] columns = cursor.getColumnNames();
            String value;
            while (cursor.moveToNext()) {
                Map<String, String> recordMap = new HashMap<>(columns.length);
                classRecords.add(recordMap);
                for (String column : columns) {
                    // Every column is read as a string, and empty or null values are left out, so
                    // entries from one cursor can have different key sets.
                    value = cursor.getString(cursor.getColumnIndex(column));
                    if (!TextUtils.isEmpty(value)) {
                        recordMap.put(column, value);
                    }
                }
            }
        }
        AppExecutors.closeQuietly(cursor);
        return resultData;
    }
}
