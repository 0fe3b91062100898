// Stand-in for ShareSDK 3.x (not served by any registry): what a Platform keeps of its signed-in user.
package cn.sharesdk.framework;

public class PlatformDb {
    private volatile String userId = "";

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId == null ? "" : userId;
    }
}
