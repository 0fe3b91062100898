/*
 * Wraps one started download. The constructor launches it at once and relays every callback,
 * marking finished on success, error or cancel, so isRunning can combine that flag with the call's
 * own cancel state.
 */
package com.elrotro.mgarden.download;

import com.elrotro.mgarden.utils.netutils.NetClient;

import java.io.File;

import okhttp3.Call;

/**
 * One file download: it starts NetClient.download and keeps the okhttp3.Call that returns, so its
 * owner can ask whether it still runs and cancel it. The callback is passed through unchanged.
 */
public class DownloadTask {
    private final Call call;
    /**
     * Volatile because the callbacks may set it on a different thread from the one calling
     * isRunning.
     */
    private volatile boolean finished;

    public DownloadTask(String url, File file, final NetClient.DownloadCallback callback) {
        call = NetClient.download(url, file, new NetClient.DownloadCallback() {
            @Override
            public void onSuccess(File result) {
                finished = true;
                callback.onSuccess(result);
            }

            @Override
            public void onProgress(float progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onError(String msg) {
                finished = true;
                callback.onError(msg);
            }

            @Override
            public void onCancelled() {
                finished = true;
                callback.onCancelled();
            }
        });
    }

    /** True while the download waits in the queue or transfers; false once it ended or was cancelled. */
    public boolean isRunning() {
        // Turns false at once after cancel(), even before onCancelled arrives, because the call's
        // cancel flag is checked too.
        return !finished && !call.isCanceled();
    }

    /** The callback then gets onCancelled. */
    public void cancel() {
        call.cancel();
    }
}
