package com.elrotro.mgarden.job;

import android.content.ContentResolver;
import android.net.Uri;

import com.birbit.android.jobqueue.i_2;
import com.birbit.android.jobqueue.o;
import com.birbit.android.jobqueue.q;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Deletes uploaded coin records from the content provider.
 */
public class DeleteCoinRecordJob extends i_2 {

    Map<String, List<Map<String, String>>> data;

    protected DeleteCoinRecordJob(final Map<String, List<Map<String, String>>> data) {
        super(new o(0).a(UUID.randomUUID().toString()).b());
        this.data = data;
    }

    @Override
    protected void a(int cancelReason, Throwable throwable) {

    }

    @Override
    public void f() {

    }

    @Override
    public void g() {
        if (data == null || !data.containsKey("cls_coin"))
            return;
        ContentResolver contentResolver = k().getContentResolver();

        List<Map<String, String>> clsCoinList = data.get("cls_coin");
        for (Map<String, String> record : clsCoinList) {
            Uri uri = Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin");
            contentResolver.delete(uri, "u_time = ?", new String[]{record.get("u_time")});
        }
    }

    @Override
    protected int j() {
        return 1;
    }


    @Override
    protected q a(Throwable throwable, int retryable, int retryLimit) {
        return null;
    }

}
