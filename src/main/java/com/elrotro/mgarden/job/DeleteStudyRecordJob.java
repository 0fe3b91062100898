package com.elrotro.mgarden.job;

import android.content.ContentResolver;
import android.net.Uri;

import com.birbit.android.jobqueue.i_2;
import com.birbit.android.jobqueue.o;
import com.birbit.android.jobqueue.q;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeleteStudyRecordJob extends i_2 {

    Map<String, List<Map<String, String>>> data;

    protected DeleteStudyRecordJob(final Map<String, List<Map<String, String>>> data) {
        super(new o(0)
                .a(UUID.randomUUID().toString())
                .b());
        this.data = data;
    }

    @Override
    public void f() {

    }

    @Override
    public void g() {
        if (data == null)
            return;
        ContentResolver res = k().getContentResolver();
        for (Map<String, String> m : data.get("cls")) {
            res.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_class"), "play_id = ?", new String[]{m.get("play_id")});
        }
        for (Map<String, String> m : data.get("ch")) {
            res.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_ch"), "play_id = ?", new String[]{m.get("play_id")});
        }
        for (Map<String, String> m : data.get("errs")) {
            res.delete(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_wrong"), "play_id = ?", new String[]{m.get("play_id")});
        }
    }

    @Override
    protected q a(Throwable throwable, int retryable, int retryLimit) {
        return null;
    }

    @Override
    protected int j() {
        return 1;
    }

    @Override
    protected void a(int cancelReason, Throwable throwable) {

    }
}
