// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the HMS push API. Nothing is sent:
// getToken answers success (the SDK hands the token itself to a push receiver later; none comes here),
// setTags answers success and keeps the tags, which getTags() gives back.
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;

import java.util.HashMap;
import java.util.Map;

public class HuaweiPush {
    public static final Api<Void> PUSH_API = new Api<Void>("HuaweiPush.PUSH_API");

    private static final Map<String, String> tags = new HashMap<String, String>();

    /** The tags set so far. */
    public static synchronized Map<String, String> getTags() {
        return new HashMap<String, String>(tags);
    }

    public static class HuaweiPushApi {
        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            return new PendingResult<TokenResult>(new TokenResult(new Status(0, "success")));
        }

        public static PendingResult<HandleTagsResult> setTags(HuaweiApiClient client, Map<String, String> newTags) {
            synchronized (HuaweiPush.class) {
                tags.putAll(newTags);
            }
            return new PendingResult<HandleTagsResult>(new HandleTagsResult(new Status(0, "success")));
        }
    }
}
