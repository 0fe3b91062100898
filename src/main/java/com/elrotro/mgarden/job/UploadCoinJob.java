/*
 * Uploads this user's coin records from the provider's ch_coin table and, once the server accepts
 * them, queues DeleteCoinRecordJob with the same payload. onRun checks that the job's uid still
 * equals the stored one. buildCoinPayload first removes rows with no coins, then copies the user's
 * rows into the "cls_coin" list. A non-empty list is posted as JSON with the stored uid and token.
 * HTTP failures throw so the queue can retry, and a rejected result is only logged.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传麦币记录
 */
public class UploadCoinJob extends Job {

    private String uid;

    protected UploadCoinJob(String uid) {
        // Priority 0, needs network, waits 600 ms and persists; the class@uid single-instance id
        // keeps one waiting coin upload per user.
        super(new Params(0).requireNetwork().delayInMs(600L).persist().addTags(uid, UploadCoinJob.class.getSimpleName(),
                UploadCoinJob.class.getSimpleName() + "@" + uid).singleInstanceBy(UploadCoinJob.class.getSimpleName() + "@" + uid).persist());
        this.uid = uid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws IOException {

        String savedUid = SpUtils.getString(getApplicationContext(), "SP_UID_KEY");
        // A job queued for a user who is no longer the stored one finishes without uploading.
        if (TextUtils.equals(uid, savedUid)) {
            Map<String, List<Map<String, String>>> payload = buildCoinPayload();
            int number = 0;
            for (List<Map<String, String>> l : payload.values()) {
                number += l.size();
            }
            if (number > 0) {
                Logger.i("开始同步麦币记录");

                Map<String, String> map = new HashMap<>();

                map.put("uid", SpUtils.getString(getApplicationContext(), "SP_UID_KEY"));
                map.put("token", SpUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
                map.put("data", JSONObject.toJSONString(payload));


                Response responce = HttpHelper.postFormSync("http://www.edu-sync.example:80/myt_wheat/wheatAction_uploadMarketWheat.do", map);
                // A non-2xx reply logs its body and throws IOException, counting as a failed run
                // under the limit of 3.
                if (!responce.isSuccessful()) {

                    Logger.i("返回：" + responce.body().string());

                    Logger.i("同步麦币记录失败：" + responce.code() + ":" + responce.message());
                    throw new IOException("Unexpected code " + responce);
                }

                String body = responce.body().string();
                BResponceBean bResponceBean = JSONObject.parseObject(body, BResponceBean.class);
                Logger.i("返回：" + body);
                // Result 1 queues deletion of the uploaded rows by u_time; any other result leaves
                // them in place.
                if (bResponceBean.getResult() == 1) {
                    //remove uploaded local records
                    Logger.i("同步麦币记录成功");
                    SyncJobManager.getInstance(getApplicationContext()).addJobInBackground(new DeleteCoinRecordJob(payload));
                } else {
                    Logger.i("同步麦币记录：" + bResponceBean.getDescription());
                }
            } else {
                Logger.i("无需要同步的麦币记录");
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
     * Deletes coin records without coins, then loads this user's remaining ones.
     */
    private Cursor queryCoinRecords() {
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        // This delete runs before the query and has no uid filter, so it removes rows of every
        // user whose u_ch_coin is 0 or less.
        String where = "u_ch_coin <= ?";
        String[] args = new String[]{"0"};
        contentResolver.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin"), where, args);
        // Uses the job's uid field, which onRun has already checked against the stored uid.
        return contentResolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin"), null, "uid = ?", new String[]{uid}, null);
    }

    private Map<String, List<Map<String, String>>> buildCoinPayload() {
        Map<String, List<Map<String, String>>> payload = new HashMap<>(1);

        List<Map<String, String>> list = new ArrayList<>();
        // The key is always present, so a null cursor or a cursor with no rows yields an empty
        // list and a count of 0.
        payload.put("cls_coin", list);

        Cursor cursor = queryCoinRecords();
        if (cursor != null) {
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext()) {

                Map<String, String> record = new HashMap<>(names.length);
                list.add(record);

                for (String colName : names) {
                    String value = cursor.getString(cursor.getColumnIndex(colName));
                    // Empty or null values are skipped, so the map holds only the row's filled
                    // columns.
                    if (!TextUtils.isEmpty(value)) {
                        record.put(colName, value);
                    }

                }
            }
        }
        CursorUtil.close(cursor);
        return payload;

    }
}
