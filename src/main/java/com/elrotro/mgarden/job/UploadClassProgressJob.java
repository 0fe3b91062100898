/*
 * Uploads unsynced class and chapter progress rows for one user and, once the server accepts them,
 * hands the same payload to DeleteUpdateRecordJob. onRun first confirms that the job's uid still
 * matches the stored one. queryUpdateRecords then reads rows of update_class and update_ch whose
 * is_need_sync is not "0" into the "cls" and "ch" lists. A non-empty payload is posted as JSON
 * with the stored uid and token. An HTTP failure throws so the queue can run the job again, while
 * a rejected result is only logged.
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
import java.util.Map;

public class UploadClassProgressJob extends Job {

    private String uid;

    public UploadClassProgressJob(String uid) {
        // The class@uid single-instance id means repeated progress changes for one user queue at
        // most one waiting job, while different users get separate jobs.
        super(new Params(500).requireNetwork().delayInMs(600L)
                .persist().addTags(uid, UploadClassProgressJob.class.getSimpleName(),
                        UploadClassProgressJob.class.getSimpleName() + "@" + uid)
                .singleInstanceBy(UploadClassProgressJob.class.getSimpleName() + "@" + uid)
                .persist());
        this.uid = uid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws IOException {
        String savedUid = SpUtils.getString(getApplicationContext(), "SP_UID_KEY");
        // If the stored uid has changed since the job was queued, the run ends without any upload.
        if (TextUtils.equals(uid, savedUid)) {

            Map<String, ArrayList<Map<String, String>>> payload = queryUpdateRecords(savedUid);
            int number = 0;
            // Counts the rows in both lists; two class rows and three chapter rows give 5, and a
            // count of 0 skips the request.
            for (ArrayList<Map<String, String>> l : payload.values()) {
                number += l.size();
            }
            if (number > 0) {
                Logger.i("开始同步课程、关卡记录信息！");

                Map<String, String> map = new HashMap<>();
                map.put("uid", SpUtils.getString(getApplicationContext(), "SP_UID_KEY"));
                map.put("token", SpUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
                map.put("data", JSONObject.toJSONString(payload));


                Response responce = HttpHelper.postFormSync("http://www.edu-sync.example:80/myt_das/gradeMarketAction_updateClassProgress.do", map);
                // A non-2xx reply logs its body and throws IOException, which the queue treats as
                // a failed run; getRetryLimit caps the attempts at 3.
                if (!responce.isSuccessful()) {

                    Logger.i("返回：" + responce.body().string());

                    Logger.i("同步课程、关卡记录失败：" + responce.code() + ":" + responce.message());
                    throw new IOException("Unexpected code " + responce);
                }

                String body = responce.body().string();
                BResponceBean bResponceBean = JSONObject.parseObject(body, BResponceBean.class);
                Logger.i("返回：" + body);
                // Only result 1 triggers local cleanup; any other result keeps the rows, so a
                // later run still selects them.
                if (bResponceBean.getResult() == 1) {
                    //remove local progress
                    Logger.i("同步课程、关卡记录成功！");
                    SyncJobManager.getInstance(getApplicationContext()).addJobInBackground(new DeleteUpdateRecordJob(payload));
                } else {
                    Logger.i("同步课程、关卡记录失败：" + bResponceBean.getDescription());
                }

            } else {
                Logger.i("无需要同步的课程、关卡记录信息！");
            }
        }

    }

    /**
     * @param uid which account owns the records
     * @return payload of update
     */
    private Map<String, ArrayList<Map<String, String>>> queryUpdateRecords(String uid) {
        // Both lists are always put in the payload, and stay empty when a query returns no rows or
        // null.
        Map<String, ArrayList<Map<String, String>>> payload = new HashMap<>(2);
        Cursor query = null;
        ContentResolver resolver = getApplicationContext().getContentResolver();
        try {
            // Selects rows that belong to uid and are still flagged for sync, meaning is_need_sync
            // is anything other than "0".
            String selection = "is_need_sync != ? AND uid = ?";
            String[] selectionArgs = new String[]{"0", uid};
            Uri uri = Uri.parse("content://com.elrotro.appstore.lo.provider/update_class");
            query = resolver.query(uri, null, selection, selectionArgs, null);
            ArrayList<Map<String, String>> results = new ArrayList<>();
            payload.put("cls", results);
            if (query != null) {
                String[] cols = query.getColumnNames();
                while (query.moveToNext()) {
                    Map<String, String> record = new HashMap<>(cols.length);
                    results.add(record);
                    for (String c : cols) {
                        String value = query.getString(query.getColumnIndex(c));
                        // Null or empty column values are left out, so a record holds only filled
                        // columns. A row with none still adds an empty map that counts toward the
                        // total.
                        if (!TextUtils.isEmpty(value)) {
                            record.put(c, value);
                        }
                    }
                }
            }
            CursorUtil.close(query);

            query = resolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), null, "is_need_sync != ? AND uid = ?", new String[]{"0", uid}, null);
            ArrayList<Map<String, String>> chUpdateList = new ArrayList<>();
            payload.put("ch", chUpdateList);
            if (query != null) {
                String[] cols = query.getColumnNames();
                while (query.moveToNext()) {
                    Map<String, String> record = new HashMap<>(cols.length);
                    chUpdateList.add(record);
                    for (String c : cols) {
                        String value = query.getString(query.getColumnIndex(c));
                        if (!TextUtils.isEmpty(value)) {
                            record.put(c, value);
                        }
                    }
                }
            }
            CursorUtil.close(query);

        } finally {
            // If a query or read throws, the cursor open at that point is still closed here.
            CursorUtil.close(query);
        }
        return payload;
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
}
