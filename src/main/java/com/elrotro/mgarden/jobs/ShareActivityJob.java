/*
 * Job that tells the server a share action in an activity succeeded, sending uid, token, orderId
 * and any extra parameters. It does anything only when the uid saved in preferences equals the uid
 * it was created with. A job queued before a logout or an account switch therefore finishes
 * without a request. The queue persists it, needs network, and keeps one waiting instance per uid
 * through the "SyncShareJob#" key. A non-successful reply throws an IOException so the queue can
 * run the job again.
 */
package com.elrotro.mgarden.jobs;

import android.text.TextUtils;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.account.ApiClient;
import com.elrotro.mgarden.utils.PreferencesUtils;

import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ShareActivityJob extends Job {

    private String uid;
    private String orderId;
    private HashMap<String, String> extraParams;

    public ShareActivityJob(String uid, String orderId, HashMap<String, String> extraParams) {
        // Priority 5. Because the single-instance key depends only on uid, a second job for the
        // same user is not queued beside a waiting one, even with a different orderId.
        super(new Params(5)
                .persist()
                .requireNetwork()
                .addTags("SyncShareJob")
                .singleInstanceBy("SyncShareJob#" + uid));
        this.uid = uid;
        this.orderId = orderId;
        this.extraParams = extraParams;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        /*
                    同步送活动的转发次数等
             */
        String spUid = PreferencesUtils.getStringOrDefault(getApplicationContext(), "SP_UID_KEY", "");
        // An empty saved uid means no one is logged in, and a mismatch means another user is. Both
        // end the run as complete, without a request and without a retry.
        if (!TextUtils.isEmpty(spUid) && TextUtils.equals(spUid, uid)) {
            Map<String, String> params = new HashMap<>();
            //登录才有uid  没有登录处理不了  直接过
            params.put("uid", uid);
            params.put("token", PreferencesUtils.getStringOrDefault(getApplicationContext(), "SP_TOKEN_KEY", ""));

            params.put("orderId", orderId);
            if (extraParams != null && !extraParams.isEmpty()) {
                // Extra parameters are added last, so a key such as "uid" or "orderId" in
                // extraParams overrides the value set above.
                params.putAll(extraParams);
            }
            Response httpResult = ApiClient.get("http://api.learning-app.example:80/myt_activity/activityAction_shareActivitySuccess.do", params);
            // The body is never read, so the response is closed at once. isSuccessful then only
            // checks the status code already held by the response object.
            httpResult.close();
            if (!httpResult.isSuccessful()) {
                throw new IOException("Unexpected code " + httpResult);
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected int getRetryLimit() {
        // Bounds how often the queue runs the job when onRun throws, for example on the
        // IOException above.
        return 3;
    }

}
