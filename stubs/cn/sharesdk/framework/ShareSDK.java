// Stand-in for ShareSDK 3.x (not served by any registry): hands out the platforms the app names
// (Wechat.NAME, WechatMoments.NAME, QQ.NAME; null for any other name, as the SDK does for a platform it
// does not hold), one instance per name.
// Test hooks: setUser(platformName, userId, userInfo) sets who showUser signs in on that platform
// (userId null = nobody, the default); getShareLog() gives every share made (its params plus "platform").
package cn.sharesdk.framework;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSDK {
    static final class User {
        final String userId;
        final HashMap<String, Object> info;

        User(String userId, HashMap<String, Object> info) {
            this.userId = userId;
            this.info = info;
        }
    }

    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();
    private static final Map<String, User> users = new HashMap<String, User>();
    private static final List<HashMap<String, Object>> shareLog = new ArrayList<HashMap<String, Object>>();

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            if (Wechat.NAME.equals(name)) platform = new Wechat();
            else if (WechatMoments.NAME.equals(name)) platform = new WechatMoments();
            else if (QQ.NAME.equals(name)) platform = new QQ();
            else return null;
            platforms.put(name, platform);
        }
        return platform;
    }

    /** Test hook: the user that showUser signs in on platformName; userId null means nobody. */
    public static synchronized void setUser(String platformName, String userId, HashMap<String, Object> userInfo) {
        if (userId == null) {
            users.remove(platformName);
        } else {
            users.put(platformName, new User(userId,
                    userInfo == null ? new HashMap<String, Object>() : new HashMap<String, Object>(userInfo)));
        }
    }

    /** Every share made so far: its params plus the key "platform". */
    public static synchronized List<HashMap<String, Object>> getShareLog() {
        return new ArrayList<HashMap<String, Object>>(shareLog);
    }

    static synchronized User userOf(String platformName) {
        return users.get(platformName);
    }

    static synchronized void recordShare(HashMap<String, Object> record) {
        shareLog.add(record);
    }
}
