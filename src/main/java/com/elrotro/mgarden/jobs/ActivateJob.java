/*
 * Background job that reports app activation to the server and records success in preferences. The
 * queue persists it, waits for network and a 600 ms delay, and keeps one waiting instance under
 * the "ActivateJob" key. onRun sends a GET with no parameters. When the JSON reply has result 1,
 * it stores the "activate" flag as true. A non-successful HTTP reply is only logged, so the job
 * ends without a retry.
 */
package com.elrotro.mgarden.jobs;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.account.ApiClient;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.orhanobut.logger.Logger;

import okhttp3.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * 激活的请求
 */
public class ActivateJob extends Job {


    public ActivateJob() {
        // Priority 500. Because of the fixed single-instance key, a new ActivateJob is not queued
        // beside one that is still waiting.
        super(new Params(500)
                .requireNetwork()
                .delayInMs(600)
                .persist()
                .addTags("ActivateJob")
                .singleInstanceBy("ActivateJob")
                .persist());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Map<String, String> params = new HashMap<>();
        Response response = ApiClient.get("http://api.learning-app.example:80/myt_activity/appAction_appActivate.do", params);
        // A null response ends the run quietly. Only an exception thrown by the request or the
        // parsing reaches the queue's retry handling, which is bounded by getRetryLimit.
        if (response != null) {
            if (response.isSuccessful()) {
                String result = response.body().string();
                Logger.i(result);
                BResponceBean responseBean = JSONObject.parseObject(result, BResponceBean.class);
                // Any result other than 1 leaves the "activate" preference untouched.
                if (responseBean.getResult() == 1) {
                    PreferencesUtils.putBoolean(MGardenApplication.instance, "activate", true);
                }
            } else {
                Logger.i(response.message());
            }
        }
    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
