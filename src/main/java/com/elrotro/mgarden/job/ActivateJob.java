/*
 * Reports app activation to the server in the background through the job queue. onRun posts an
 * empty form synchronously. When the reply's result is 1, it stores a true "activate" flag in
 * shared preferences; any other outcome leaves the flag unset.
 */
package com.elrotro.mgarden.job;

import okhttp3.Response;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.network.HttpHelper;
import com.elrotro.mgarden.utils.SpUtils;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;

public class ActivateJob extends Job {

    public ActivateJob() {
        // Priority 500, needs network, waits 600 ms and survives restarts. The fixed
        // single-instance id keeps a second waiting ActivateJob from being queued alongside the
        // first.
        super(new Params(500).requireNetwork().delayInMs(600L).persist().addTags("ActivateJob").singleInstanceBy("ActivateJob").persist());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws IOException {
        Response httpResponse = HttpHelper.postFormSync("http://www.edu-sync.example:80/myt_activity/appAction_appActivate.do", new HashMap<String, String>());
        // A null response or a non-2xx status ends the run without an exception, so neither case
        // counts as a failed run.
        if (httpResponse != null) {
            if (httpResponse.isSuccessful()) {
                String body = httpResponse.body().string();
                Logger.i(body);
                BResponceBean bResponceBean = JSONObject.parseObject(body, BResponceBean.class);
                if (bResponceBean.getResult() == 1) {
                    SpUtils.putBoolean(MGardenApplication.instance, "activate", true);
                }
            } else {
                Logger.i(httpResponse.message());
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

}
