// Stand-in for ShareSDK 3.x (not served by any registry): the Wechat platform; see cn.sharesdk.framework.Platform.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME);
    }
}
