// Stand-in for the Baidu app update SDK (aiupdatesdk; not served by any registry): the answer of an
// update check; info is null when there is no update.
package com.baidu.aiupdatesdk;

public interface CheckUpdateCallback {
    void onCheckUpdateCallback(UpdateInfo info);
}
