package com.elrotro.mgarden.job;

import c.ab;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.i_2;
import com.birbit.android.jobqueue.o;
import com.birbit.android.jobqueue.q;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.network.HttpHelper;
import com.elrotro.mgarden.utils.SpUtils;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;

public class ActivateJob extends i_2 {

    public ActivateJob() {
        super(new o(500).a().a(600L).b().a(new String[]{"ActivateJob"}).a("ActivateJob").b());
    }

    @Override
    public void f() {

    }

    @Override
    public void g() throws IOException {
        ab httpResponse = HttpHelper.postFormSync("http://www.edu-sync.example:80/myt_activity/appAction_appActivate.do", new HashMap<String, String>());
        if (httpResponse != null) {
            if (httpResponse.c()) {
                String body = httpResponse.g().f();
                Logger.i(body);
                BResponceBean bResponceBean = JSONObject.parseObject(body, BResponceBean.class);
                if (bResponceBean.getResult() == 1) {
                    SpUtils.putBoolean(MGardenApplication.instance, "activate", true);
                }
            } else {
                Logger.i(httpResponse.d());
            }
        }
    }

    @Override
    protected q a(Throwable throwable, int retryable, int retryLimit) {
        return null;
    }

    @Override
    protected void a(int cancelReason, Throwable throwable) {

    }

    @Override
    protected int j() {
        return 3;
    }

}
