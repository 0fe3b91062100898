// Stand-in for the Baidu app update SDK (aiupdatesdk; not served by any registry): nothing is asked of
// any server. updateCheck answers "no update" (null) unless a test's own call set an offer with
// AIUpdateSDK.setUpdateInfo(new UpdateInfo(version, size, changeLog, force)); the answer is posted to
// the main Looper. updateDownload downloads nothing; it is counted (getDownloadRequests()).
package com.baidu.aiupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AIUpdateSDK {
    private static volatile UpdateInfo updateInfo;
    private static volatile int downloadRequests;

    /** Test hook: the update on offer; null (the default) = none. */
    public static void setUpdateInfo(UpdateInfo info) {
        updateInfo = info;
    }

    public static int getDownloadRequests() {
        return downloadRequests;
    }

    public static void updateCheck(Context context, final CheckUpdateCallback callback) {
        final UpdateInfo info = updateInfo;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckUpdateCallback(info);
            }
        });
    }

    public static synchronized void updateDownload(Context context) {
        downloadRequests++;
    }
}
